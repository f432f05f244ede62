/*
 * Holds a single token string with a plain getter and setter.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 推送 1: 被登出的 token
 */
public class EPUserLogoutDao {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
