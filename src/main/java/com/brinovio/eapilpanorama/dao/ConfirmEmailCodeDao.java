/*
 * Extends ChangeUserNameDao with three request fields that have setters only, so nothing outside
 * the class reads them except through reflection.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 绑定邮箱的请求 (cmd, newEmail, currentEmail); 发送验证码的应答 (code, 确认验证码用的 token)
 */
public class ConfirmEmailCodeDao extends ChangeUserNameDao {

    private String cmd;
    private String newEmail;
    private String currentEmail;

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setNewEmail(String newEmail) {
        this.newEmail = newEmail;
    }

    public void setCurrentEmail(String currentEmail) {
        this.currentEmail = currentEmail;
    }
}
