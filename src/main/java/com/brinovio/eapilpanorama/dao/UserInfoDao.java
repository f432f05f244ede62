/*
 * Mutable record of the signed-in user, with one getter and one setter per column. Nothing
 * validates or transforms the values, so whatever is stored comes back as is, including a null
 * phone or email.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 登录用户信息 (数据库表)
 */
public class UserInfoDao {

    /**
     * A primitive, so a user whose id was never set reads as 0 rather than null.
     */
    private int id;
    private String username;
    private String password;
    private String phone;
    private String picUrl;
    private String email;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
