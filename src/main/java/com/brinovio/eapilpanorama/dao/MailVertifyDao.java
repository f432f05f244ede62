/*
 * Write-only request body: three setters and no getters, so the values are visible only to
 * reflective readers such as a serializer.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 发送邮箱验证码的请求: 邮箱, cmd ("bind" / "change") 与邮件语言
 */
public class MailVertifyDao {

    private String email;
    private String cmd;
    private String language;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
