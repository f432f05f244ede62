/*
 * One recorded span held as two Calendar instants. The start is fixed at construction while the
 * end can be replaced, and both are stored by reference, so changing a Calendar outside also
 * changes this span.
 */
package com.brinovio.eapilpanorama.dao;

import java.util.Calendar;

/**
 * 一段历史录像 (TF 卡上的开始与结束时间)
 */
public class LangTaoHisDao {

    private Calendar startTime;
    private Calendar endTime;

    public LangTaoHisDao(Calendar startTime, Calendar endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }
}
