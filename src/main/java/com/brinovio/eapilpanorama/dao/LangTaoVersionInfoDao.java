/*
 * Plain bean for the firmware version reply: setters and getters store and return the strings
 * untouched. Any decoding of the encoded fields is therefore up to the caller, and an unset field
 * reads as null.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 固件版本查询的应答, 各值为 RC4+Base64 编码; re 为 "1" 表示有新版本
 */
public class LangTaoVersionInfoDao {

    private String re;
    private String downurl;
    private String md5;
    private String version;

    public String getRe() {
        return re;
    }

    public void setRe(String re) {
        this.re = re;
    }

    public String getDownurl() {
        return downurl;
    }

    public void setDownurl(String downurl) {
        this.downurl = downurl;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
