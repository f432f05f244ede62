/*
 * Lists the users a camera is shared with, showing one row per entry with the name and a delete
 * label. Tapping delete passes the row's position and name to the EPOnDevDeleteListener given to
 * the constructor, and the adapter itself removes nothing. setData only swaps the list reference
 * and does not notify the view.
 */
package com.brinovio.eapilpanorama.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.dao.EPShareCaremaInfo;

import java.util.List;

/**
 * 分享摄像头列表界面的适配器
 */
public class EPShareCameraAdapter extends BaseAdapter {

    private List<EPShareCaremaInfo.ShareCaremaInfo> lists;

    private EPOnDevDeleteListener listener;

    private LayoutInflater inflater;

    /**
     * Callback for delete taps, where idx is the row position at bind time and userName is the
     * name shown in that row.
     */
    public interface EPOnDevDeleteListener {

        public void onDevDelClickListener(int idx, String userName);
    }

    public EPShareCameraAdapter(Context context, List<EPShareCaremaInfo.ShareCaremaInfo> lists,
                                EPOnDevDeleteListener listener) {
        this.lists = lists;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    public List<EPShareCaremaInfo.ShareCaremaInfo> getInfos() {
        return lists;
    }

    @Override
    public int getCount() {
        return lists.size();
    }

    @Override
    public EPShareCaremaInfo.ShareCaremaInfo getItem(int position) {
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.ep_sharecamare_item, null);
            holder.tx_del = (TextView) convertView.findViewById(R.id.ep_tx_share_del);
            holder.tx_username = (TextView) convertView.findViewById(R.id.ep_tx_share_username);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        EPShareCaremaInfo.ShareCaremaInfo shareCaremaInfo = lists.get(position);
        holder.tx_username.setText(shareCaremaInfo.getName());

        // A new listener is created on each bind and captures this row's position and name, so a
        // recycled row reports the item it currently shows.
        holder.tx_del.setOnClickListener(new DelItemClickListener(position, shareCaremaInfo.getName()));

        return convertView;
    }

    private class ViewHolder {
        TextView tx_del;
        TextView tx_username;
    }

    public void setData(List<EPShareCaremaInfo.ShareCaremaInfo> infos) {
        this.lists = infos;
    }

    private class DelItemClickListener implements View.OnClickListener {

        private int position;
        private String username;

        public DelItemClickListener(int position, String username) {
            this.position = position;
            this.username = username;
        }

        @Override
        public void onClick(View v) {
            // When no listener was supplied, delete taps do nothing.
            if (listener != null) {
                listener.onDevDelClickListener(position, username);
            }
        }
    }
}
