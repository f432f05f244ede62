/*
 * Adds a token string to the fields inherited from ResultTypeDao, with a plain getter and setter.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 绑定邮箱的应答: code 与用户的 token
 */
public class ChangeUserNameDao extends ResultTypeDao {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
