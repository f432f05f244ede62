/*
 * Write-only body with one field, readable only through reflection.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 重置密码的请求: 新密码的 MD5
 */
public class PasswordDao {

    private String password;

    public void setPassword(String password) {
        this.password = password;
    }
}
