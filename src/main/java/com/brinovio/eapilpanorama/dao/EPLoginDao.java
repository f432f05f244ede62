/*
 * One class serves both sides of login: the request fills username, password and alias, and the
 * reply fills code, token and the profile fields. All eight fields have plain getters and setters.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 登录请求 (username, password 为 MD5, alias 为推送别名) 与应答
 */
public class EPLoginDao {

    /**
     * The response status. Because it is a primitive int, it reads 0 until it is set.
     */
    private int code;
    private String token;
    private String username;
    /**
     * Expected to hold an MD5 digest (16 bytes, or 32 characters if hex-encoded), not the plain
     * text.
     */
    private String password;
    private String alias;
    private String email;
    private String phone;
    private String picUrl;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
