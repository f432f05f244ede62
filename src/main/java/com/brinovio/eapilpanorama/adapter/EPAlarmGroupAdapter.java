/*
 * Binds a list of alarm groups to rows. Each row shows the subclass's title for its group above a
 * GridView of that group's alarms, and the same click callback goes to every row's grid. Callers
 * fill the list through getVideoList and must then call notifyDataSetChanged, because the adapter
 * reads that list directly.
 */
package com.brinovio.eapilpanorama.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.dao.LangTaoAlarmInfoDao;

import java.util.ArrayList;
import java.util.List;

/**
 * 报警列表的分组: 每行一组 (标题与它的报警格子); 子类给出组的标题与报警
 */
public abstract class EPAlarmGroupAdapter<T> extends BaseAdapter {

    private final Context context;
    private final EPAlramGridViewAdapter.GridViewClickCallback callback;
    private final List<T> videoList = new ArrayList<>();

    protected EPAlarmGroupAdapter(Context context, EPAlramGridViewAdapter.GridViewClickCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public List<T> getVideoList() {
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
        // The title and the grid adapter are set on every bind, whether or not the row is
        // recycled, so no earlier group's data stays in the row. A fresh grid adapter is built
        // each time from the list the subclass returns for this group.
        T group = videoList.get(position);
        ((TextView) convertView.findViewById(R.id.ep_tx_alarm_group_title)).setText(title(group));
        ((GridView) convertView.findViewById(R.id.ep_grd_alarm)).setAdapter(
                new EPAlramGridViewAdapter(context, infoDaos(group), callback));
        return convertView;
    }

    protected abstract String title(T group);

    protected abstract List<LangTaoAlarmInfoDao> infoDaos(T group);
}
