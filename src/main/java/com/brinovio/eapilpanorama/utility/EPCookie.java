/*
 * Holds a cookie's name, value and expiry date, set through the setters, and answers the Apache
 * HttpClient Cookie interface with fixed values for everything else. It always reports itself
 * persistent, not secure and version 0, with no domain, path, ports or comment. isExpired returns
 * false for every date, whatever expiryDate holds.
 */
package com.brinovio.eapilpanorama.utility;

import org.apache.http.cookie.Cookie;

import java.util.Date;

/**
 * 保存登录 token 的 Cookie
 */
public class EPCookie implements Cookie {

    private String name;
    private String value;
    private Date expiryDate;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getComment() {
        return null;
    }

    @Override
    public String getCommentURL() {
        return null;
    }

    @Override
    public Date getExpiryDate() {
        return expiryDate;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public String getDomain() {
        return null;
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public int[] getPorts() {
        return null;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public boolean isExpired(Date date) {
        return false;
    }
}
