/*
 * Write-only body of email and code. VertifyCurrentEmailDao inherits both fields, and email stays
 * null when only the code is set.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 邮箱验证码的确认请求; 找回密码时带上邮箱
 */
public class VertifyCodeDao {

    private String email;
    private String verifycode;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setVerifycode(String verifycode) {
        this.verifycode = verifycode;
    }
}
