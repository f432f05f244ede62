/*
 * One alarm as the alarm grid shows it: text fields for its time, ids and paths, a decoded
 * thumbnail bitmap, and a downloaded flag. EPAlramGridViewAdapter displays the bitmap, device
 * name, time and flag. On a click it passes the flag, video path, devId, time and alarmId.
 */
package com.brinovio.eapilpanorama.dao;

import android.graphics.Bitmap;

/**
 * 一条报警: 时间 ("yyyy-MM-dd HH:mm:ss"), 摄像机, 缩略图及其在摄像机上的路径, 视频路径 (下载后为本地路径)
 */
public class LangTaoAlarmInfoDao {

    private String addTime;
    private String alarmId;
    private String devId;
    private String deviceName;
    private String imagePath;
    private String videoPath;
    /**
     * Held in memory rather than as a path. It is null until set, and the cell's ImageView then
     * shows no image.
     */
    private Bitmap bitmap;
    /**
     * False by default; when true, the cell shows its downloaded marker.
     */
    private boolean hasDownload;

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public String getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(String alarmId) {
        this.alarmId = alarmId;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public boolean isHasDownload() {
        return hasDownload;
    }

    public void setHasDownload(boolean hasDownload) {
        this.hasDownload = hasDownload;
    }
}
