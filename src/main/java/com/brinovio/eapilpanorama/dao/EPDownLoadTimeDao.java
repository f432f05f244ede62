/*
 * Holds one download length per gid, and the @Id annotation marks gid as the key.
 */
package com.brinovio.eapilpanorama.dao;

import org.brinovio.master.annotation.sqlite.Id;

/**
 * 每台摄像机的录像下载时长 (秒: 30, 60, 120), 数据库表, 主键 gid
 */
public class EPDownLoadTimeDao {

    @Id
    private String gid;
    /**
     * Any int is accepted; nothing here limits the value to the listed lengths.
     */
    private int time;

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
