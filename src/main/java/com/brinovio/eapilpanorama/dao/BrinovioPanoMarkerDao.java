/*
 * A plain holder for a marker image's bytes and its dimensions.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 全景拼接的标记图 (RGBA)
 */
public class BrinovioPanoMarkerDao {

    /**
     * For RGBA the expected length is width × height × 4; for example, 640×480 gives 1,228,800
     * bytes. Nothing here enforces that length.
     */
    private byte[] rgbaData;
    private int width;
    private int height;

    public byte[] getRgbaData() {
        return rgbaData;
    }

    public void setRgbaData(byte[] rgbaData) {
        this.rgbaData = rgbaData;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
