/*
 * A plain holder for a device uuid and a status code, set and read through accessors that do no
 * checking.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 推送 2/5/6: 设备绑定状态
 */
public class BrinovioDeviceStateDao {

    private String uuid;
    private int code;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
