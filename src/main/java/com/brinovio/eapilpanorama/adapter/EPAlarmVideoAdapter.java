package com.brinovio.eapilpanorama.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.dao.LangTaoAlarmInfoDaoList;

import java.util.ArrayList;
import java.util.List;

/**
 * 报警列表按摄像机分组: 每行一台摄像机 (名称与它的报警格子)
 */
public class EPAlarmVideoAdapter extends BaseAdapter {

    private final Context context;
    private final EPAlramGridViewAdapter.GridViewClickCallback callback;
    private final List<LangTaoAlarmInfoDaoList> videoList = new ArrayList<>();

    public EPAlarmVideoAdapter(Context context, EPAlramGridViewAdapter.GridViewClickCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public List<LangTaoAlarmInfoDaoList> getVideoList() {
        return videoList;
    }

    @Override
    public int getCount() {
        return videoList.size();
    }

    @Override
    public Object getItem(int position) {
        return videoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ep_item_alarm_group, parent, false);
        }
        LangTaoAlarmInfoDaoList daoList = videoList.get(position);
        ((TextView) convertView.findViewById(R.id.ep_tx_alarm_group_title)).setText(daoList.getCameraName());
        ((GridView) convertView.findViewById(R.id.ep_grd_alarm)).setAdapter(
                new EPAlramGridViewAdapter(context, daoList.getInfoDaos(), callback));
        return convertView;
    }
}
