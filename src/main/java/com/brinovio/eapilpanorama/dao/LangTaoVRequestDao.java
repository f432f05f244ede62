/*
 * Plain bean for the firmware version query body: four string fields with getters and setters and
 * no checks or conversion. Any field left unset stays null, and values come back exactly as they
 * were stored, in whatever encoding the device supplied.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 固件版本查询的请求体, 各值保持设备给出的编码
 */
public class LangTaoVRequestDao {

    private String appCom;
    private String HDVersion;
    private String releaseTime;
    private String solCom;

    public String getAppCom() {
        return appCom;
    }

    public void setAppCom(String appCom) {
        this.appCom = appCom;
    }

    public String getHDVersion() {
        return HDVersion;
    }

    public void setHDVersion(String HDVersion) {
        this.HDVersion = HDVersion;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    public void setReleaseTime(String releaseTime) {
        this.releaseTime = releaseTime;
    }

    public String getSolCom() {
        return solCom;
    }

    public void setSolCom(String solCom) {
        this.solCom = solCom;
    }
}
