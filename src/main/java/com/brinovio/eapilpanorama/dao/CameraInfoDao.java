/*
 * A row holder for an int id and a camera gid, with plain accessors and no validation.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 摄像机信息 (数据库表)
 */
public class CameraInfoDao {

    private int id;
    private String gid;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }
}
