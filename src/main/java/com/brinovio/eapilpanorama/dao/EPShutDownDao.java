/*
 * A request body holding only a uuid, which can be set but not read.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 关闭摄像机时通知服务器的请求体: /camera/shutdown
 */
public class EPShutDownDao {

    private String uuid;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
