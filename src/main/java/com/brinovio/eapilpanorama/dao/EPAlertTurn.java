/*
 * A request body whose uuid and matrix can only be set; the matrix travels as a string.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 安装方向 (渲染矩阵) 上传的请求体: /user/updateCameraMatrix
 */
public class EPAlertTurn {

    private String uuid;
    private String matrix;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setMatrix(String matrix) {
        this.matrix = matrix;
    }
}
