/*
 * Shows one group's alarms as grid cells and passes a tapped cell's alarm data to the
 * GridViewClickCallback. The list is kept by reference, so getCount and getView see any later
 * changes to it.
 */
package com.brinovio.eapilpanorama.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.dao.LangTaoAlarmInfoDao;

import java.util.List;

/**
 * 报警列表一行中的格子: 缩略图, 摄像机名, 报警时间, 已下载标记; 点击交给 GridViewClickCallback
 */
public class EPAlramGridViewAdapter extends BaseAdapter {

    public interface GridViewClickCallback {
        /**
         * All five values come from one LangTaoAlarmInfoDao: gid is its devId and startTime is its
         * addTime.
         */
        void onGridViewClick(boolean isDownload, String videoPath, String gid, String startTime, String alarmId);
    }

    private final LayoutInflater inflater;
    private final List<LangTaoAlarmInfoDao> infoDaos;
    private final GridViewClickCallback callback;

    public EPAlramGridViewAdapter(Context context, List<LangTaoAlarmInfoDao> infoDaos, GridViewClickCallback callback) {
        this.inflater = LayoutInflater.from(context);
        this.infoDaos = infoDaos;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return infoDaos.size();
    }

    @Override
    public Object getItem(int position) {
        return infoDaos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell keeps its old content and listener, so every view and the click listener
        // are set again below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ep_item_alarm_cell, parent, false);
        }
        final LangTaoAlarmInfoDao infoDao = infoDaos.get(position);
        ((ImageView) convertView.findViewById(R.id.ep_img_alarm_thumb)).setImageBitmap(infoDao.getBitmap());
        ((TextView) convertView.findViewById(R.id.ep_tx_alarm_name)).setText(infoDao.getDeviceName());
        ((TextView) convertView.findViewById(R.id.ep_tx_alarm_time)).setText(infoDao.getAddTime());
        // Uses GONE rather than INVISIBLE, so the marker takes no space when the alarm has not
        // been downloaded.
        convertView.findViewById(R.id.ep_tx_alarm_downloaded).setVisibility(infoDao.isHasDownload() ? View.VISIBLE : View.GONE);
        // The listener captures this position's infoDao and reads its fields at click time, so a
        // download flag set after binding is still reported.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onGridViewClick(infoDao.isHasDownload(), infoDao.getVideoPath(), infoDao.getDevId(),
                        infoDao.getAddTime(), infoDao.getAlarmId());
            }
        });
        return convertView;
    }
}
