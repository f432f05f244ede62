/*
 * Mutable view-state holder. mat starts as sixteen zeros, and setMat stores the caller's array
 * itself, so later writes to that array change this state too.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 渲染器的视角状态, 由 native 按字段名读写: mat (4x4), translateZ, lat, lon
 */
public class PlayerMatrixState {

    /**
     * Sixteen floats for the 4x4 matrix; setMat does not check the length.
     */
    private float[] mat = new float[16];
    private float translateZ;
    private float lat;
    private float lon;

    public float[] getMat() {
        return mat;
    }

    public void setMat(float[] mat) {
        this.mat = mat;
    }

    public float getTranslateZ() {
        return translateZ;
    }

    public void setTranslateZ(float translateZ) {
        this.translateZ = translateZ;
    }

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public float getLon() {
        return lon;
    }

    public void setLon(float lon) {
        this.lon = lon;
    }
}
