/*
 * Groups alarms under one camera. cameraName becomes the row title in EPAlarmVideoAdapter, and
 * infoDaos fills that row's grid.
 */
package com.brinovio.eapilpanorama.dao;

import java.util.List;

/**
 * 一台摄像机的报警 (按摄像机分组的一行)
 */
public class LangTaoAlarmInfoDaoList {

    private String cameraName;
    private String devId;
    /**
     * Stored by reference, and the grid adapter reads it live, so later edits appear on the next
     * redraw.
     */
    private List<LangTaoAlarmInfoDao> infoDaos;

    public String getCameraName() {
        return cameraName;
    }

    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public List<LangTaoAlarmInfoDao> getInfoDaos() {
        return infoDaos;
    }

    public void setInfoDaos(List<LangTaoAlarmInfoDao> infoDaos) {
        this.infoDaos = infoDaos;
    }
}
