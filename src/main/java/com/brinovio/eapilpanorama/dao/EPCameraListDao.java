/*
 * Holds a response code and the camera list. The list is stored by reference and is null if it was
 * never set.
 */
package com.brinovio.eapilpanorama.dao;

import java.util.List;

/**
 * 摄像机列表应答
 */
public class EPCameraListDao {

    private int code;
    private List<LangTaoCameraInfoDao> cameras;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<LangTaoCameraInfoDao> getCameras() {
        return cameras;
    }

    public void setCameras(List<LangTaoCameraInfoDao> cameras) {
        this.cameras = cameras;
    }
}
