/*
 * Supplies the base group adapter for per-day groups. The row title is the group's alarmDate
 * string exactly as stored, with no reformatting, and the grid shows the alarms held in the same
 * LangTaoAlarmInfoTimeDaoList.
 */
package com.brinovio.eapilpanorama.adapter;

import android.content.Context;

import com.brinovio.eapilpanorama.dao.LangTaoAlarmInfoDao;
import com.brinovio.eapilpanorama.dao.LangTaoAlarmInfoTimeDaoList;

import java.util.List;

/**
 * 报警列表按日期分组: 每行一天 ("yyyy-MM-dd" 与当天的报警格子)
 */
public class EPAlarmVideoByTimeAdapter extends EPAlarmGroupAdapter<LangTaoAlarmInfoTimeDaoList> {

    public EPAlarmVideoByTimeAdapter(Context context, EPAlramGridViewAdapter.GridViewClickCallback callback) {
        super(context, callback);
    }

    @Override
    protected String title(LangTaoAlarmInfoTimeDaoList group) {
        return group.getAlarmDate();
    }

    @Override
    protected List<LangTaoAlarmInfoDao> infoDaos(LangTaoAlarmInfoTimeDaoList group) {
        return group.getInfoDaos();
    }
}
