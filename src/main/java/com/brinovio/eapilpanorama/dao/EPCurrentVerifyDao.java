/*
 * A request body with one field that can be set but not read.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 验证当前绑定邮箱的请求
 */
public class EPCurrentVerifyDao {

    private String currentEmail;

    public void setCurrentEmail(String currentEmail) {
        this.currentEmail = currentEmail;
    }
}
