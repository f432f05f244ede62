/*
 * Groups one day's album files under a date string, together with two UI flags. The list is stored
 * and returned by reference, so changes made through getVideoInfos show up in the entry itself.
 */
package com.brinovio.eapilpanorama.dao;

import java.util.List;

/**
 * 相册中的一天: 日期和当天的文件
 */
public class LocalVideoInfoEntry {

    private String videoDate;
    /**
     * Stays null until setVideoInfos is called; nothing here creates a list.
     */
    private List<LocalVideoInfoDao> videoInfos;
    /**
     * 处于选择状态 (显示"全选")
     */
    private boolean check;
    /**
     * 当天的文件有变化, 列表需重建
     */
    private boolean hasDelete;

    public String getVideoDate() {
        return videoDate;
    }

    public void setVideoDate(String videoDate) {
        this.videoDate = videoDate;
    }

    public List<LocalVideoInfoDao> getVideoInfos() {
        return videoInfos;
    }

    public void setVideoInfos(List<LocalVideoInfoDao> videoInfos) {
        this.videoInfos = videoInfos;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public boolean isHasDelete() {
        return hasDelete;
    }

    public void setHasDelete(boolean hasDelete) {
        this.hasDelete = hasDelete;
    }
}
