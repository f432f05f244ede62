/*
 * Supplies the base group adapter for per-camera groups. A row's title is the group's camera name,
 * and its grid shows the same LangTaoAlarmInfoDaoList's alarms, both passed through unchanged.
 */
package com.brinovio.eapilpanorama.adapter;

import android.content.Context;

import com.brinovio.eapilpanorama.dao.LangTaoAlarmInfoDao;
import com.brinovio.eapilpanorama.dao.LangTaoAlarmInfoDaoList;

import java.util.List;

/**
 * 报警列表按摄像机分组: 每行一台摄像机 (名称与它的报警格子)
 */
public class EPAlarmVideoAdapter extends EPAlarmGroupAdapter<LangTaoAlarmInfoDaoList> {

    public EPAlarmVideoAdapter(Context context, EPAlramGridViewAdapter.GridViewClickCallback callback) {
        super(context, callback);
    }

    @Override
    protected String title(LangTaoAlarmInfoDaoList group) {
        return group.getCameraName();
    }

    @Override
    protected List<LangTaoAlarmInfoDao> infoDaos(LangTaoAlarmInfoDaoList group) {
        return group.getInfoDaos();
    }
}
