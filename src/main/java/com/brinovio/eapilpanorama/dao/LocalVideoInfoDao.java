/*
 * Describes one album file plus the UI flags used while picking files. Identity rests only on
 * videoPath, so lists and hash sets treat two entries with the same path as one item, whatever
 * their other fields hold.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 相册中的一个本地文件: 录像或截图. 同一路径即同一项
 */
public class LocalVideoInfoDao {

    private boolean video;
    private String videoPath;
    /**
     * 录像时长 HH:MM:SS, 图片为 "0"
     */
    private String videoLength;
    /**
     * 所属日期 yyyy/MM/dd
     */
    private String date;
    private long time;
    private boolean choosen;
    /**
     * 相册处于删除 (选择) 状态
     */
    private boolean delStatus;

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVideoLength() {
        return videoLength;
    }

    public void setVideoLength(String videoLength) {
        this.videoLength = videoLength;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isChoosen() {
        return choosen;
    }

    public void setChoosen(boolean choosen) {
        this.choosen = choosen;
    }

    public boolean isDelStatus() {
        return delStatus;
    }

    public void setDelStatus(boolean delStatus) {
        this.delStatus = delStatus;
    }

    @Override
    public boolean equals(Object o) {
        // A null path never equals anything, not even the same instance, so an entry without a
        // path cannot be found by contains or removed by equals.
        return o instanceof LocalVideoInfoDao && videoPath != null && videoPath.equals(((LocalVideoInfoDao) o).videoPath);
    }

    @Override
    public int hashCode() {
        // A null path hashes to 0; any two path-equal entries share the path's hash, which keeps
        // hashing consistent with equals.
        return videoPath == null ? 0 : videoPath.hashCode();
    }
}
