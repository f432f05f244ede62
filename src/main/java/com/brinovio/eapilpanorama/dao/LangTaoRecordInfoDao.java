/*
 * A plain holder for one download job's five fields. It is Serializable, so a job can be written
 * as a single object.
 */
package com.brinovio.eapilpanorama.dao;

import java.io.Serializable;

/**
 * 历史录像下载任务: 时间轴的终点时间, 下载点 (时间轴上的分钟), 设备, 模板与保存的文件
 */
public class LangTaoRecordInfoDao implements Serializable {

    private long beignDate;
    private String gid;
    private String template;
    /**
     * If beignDate is in milliseconds, an offset of m minutes spans m × 60,000 ms; for example, 90
     * minutes is 5,400,000 ms.
     */
    private int offset;
    private String filename;

    public long getBeignDate() {
        return beignDate;
    }

    public void setBeignDate(long beignDate) {
        this.beignDate = beignDate;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
