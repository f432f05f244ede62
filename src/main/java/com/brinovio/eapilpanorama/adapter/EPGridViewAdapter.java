/*
 * Backs a grid of local videos and images, where each cell shows a thumbnail. Video cells also
 * show a duration label and a shadow strip, and chosen items show a delete-selection overlay. The
 * list handed to setVideoInfos is held by reference, so chosen flags changed elsewhere appear the
 * next time getView runs. Tapping a cell does one of two things: it broadcasts a local
 * "play_local_video" intent carrying the path, title and media kind, or, when the item is in
 * delete status, it flips the item's chosen flag and redraws the grid.
 */
package com.brinovio.eapilpanorama.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.dao.LocalVideoInfoDao;
import com.brinovio.eapilpanorama.extendview.EPVideoImageView;
import com.brinovio.eapilpanorama.utility.EPCommonMethod;
import com.brinovio.eapilpanorama.utility.EPConstantValue;
import com.brinovio.eapilpanorama.utility.EPMeasureRelativeLayout;

import java.util.List;

/**
 * 视频列表及图片列表GridView适配器
 */
public class EPGridViewAdapter extends BaseAdapter {

    /**
     * Kept for the click handler, which reaches the application context from it to get the
     * LocalBroadcastManager.
     */
    private Context context = null;
    private LayoutInflater inflater = null;

    /**
     * Must be set through setVideoInfos before the grid asks for items, because getCount, getView
     * and onClick all index into it directly.
     */
    private List<LocalVideoInfoDao> localVideos;

    public void setVideoInfos(List<LocalVideoInfoDao> videoInfos) {
        this.localVideos = videoInfos;
    }

    public List<LocalVideoInfoDao> getLocalVideos() {
        return localVideos;
    }

    public EPGridViewAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return localVideos.size();
    }

    @Override
    public Object getItem(int position) {
        return localVideos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id names whatever item currently sits at that index.
        return position;
    }

    /**
     * Thumbnail, duration, tag, click listener and delete overlay are bound on every call, so a
     * reused convertView shows the item at its new position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            // The holder caches the four child views in the view's tag, so a recycled cell skips
            // the findViewById lookups.
            convertView = inflater.inflate(R.layout.ep_compon_local_video, null);
            holder = new Holder();
            holder.setVideoLength((TextView) convertView.findViewById(R.id.ep_tx_local_video_time));//视频时长
            holder.setVideoThumb((EPVideoImageView) convertView.findViewById(R.id.ep_img_local_video));
            holder.setVideoDelLayout((EPMeasureRelativeLayout) convertView.findViewById(R.id.ep_lr_del_choose));
            holder.setShadowLayout((RelativeLayout) convertView.findViewById(R.id.epr_local_video_shadow));
            // These two visibility changes run only at inflation and are never changed later in
            // getView, so every cell, recycled or new, keeps the saved-to-album layout hidden and
            // the tag shown.
            convertView.findViewById(R.id.ep_lr_downloaded).setVisibility(View.GONE);//隐藏显示已保存到相册的布局
            convertView.findViewById(R.id.epr_img_local_video_tag).setVisibility(View.VISIBLE);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // The listener keeps the position that this view shows now.
        convertView.setOnClickListener(new ViewClickListener(position));

        // Videos show the shadow strip and their duration text, while images hide the shadow. Both
        // branches call init with the default drawable and then pass the item's path to
        // setVideoPath, with the boolean matching the branch.
        if (localVideos.get(position).isVideo()){
            holder.getShadowLayout().setVisibility(View.VISIBLE);
            holder.getVideoLength().setText(localVideos.get(position).getVideoLength());
            holder.getVideoThumb().init(R.drawable.ep_img_default);
            holder.getVideoThumb().setTag(localVideos.get(position).getVideoPath());
            holder.getVideoThumb().setVideoPath(localVideos.get(position).getVideoPath(), true);
        }else {
            holder.getShadowLayout().setVisibility(View.GONE);
            holder.getVideoThumb().init(R.drawable.ep_img_default);
            holder.getVideoThumb().setVideoPath(localVideos.get(position).getVideoPath(), false);
        }
        // The overlay follows isChoosen. onClick below toggles it one item at a time, and
        // EPLocalVideoAdapter sets it for a whole group.
        if (localVideos.get(position).isChoosen()){
            holder.getVideoDelLayout().setVisibility(View.VISIBLE);
        }else {
            holder.getVideoDelLayout().setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Caches a cell's child views so getView only has to rebind values when a view is reused.
     */
    private class Holder {
        private EPVideoImageView videoThumb;

        private TextView videoLength;

        private EPMeasureRelativeLayout videoDelLayout;

        private RelativeLayout shadowLayout;

        private ImageView imgTag;

        public ImageView getImgTag() {
            return imgTag;
        }

        public void setImgTag(ImageView imgTag) {
            this.imgTag = imgTag;
        }

        public RelativeLayout getShadowLayout() {
            return shadowLayout;
        }

        public void setShadowLayout(RelativeLayout shadowLayout) {
            this.shadowLayout = shadowLayout;
        }

        public EPMeasureRelativeLayout getVideoDelLayout() {
            return videoDelLayout;
        }

        public void setVideoDelLayout(EPMeasureRelativeLayout videoDelLayout) {
            this.videoDelLayout = videoDelLayout;
        }

        public EPVideoImageView getVideoThumb() {
            return videoThumb;
        }

        public void setVideoThumb(EPVideoImageView videoThumb) {
            this.videoThumb = videoThumb;
        }

        public TextView getVideoLength() {
            return videoLength;
        }

        public void setVideoLength(TextView videoLength) {
            this.videoLength = videoLength;
        }
    }

    /**
     * Holds one cell's position from bind time, and onClick looks the item up in the current list
     * at that index.
     */
    private class ViewClickListener implements View.OnClickListener {

        private int position = 0;

        public ViewClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // A position p is in range when size is at least p + 1. For example, a list of size 3
            // accepts positions 0 to 2, and a click held for position 3 after the list shrank is
            // ignored.
            if (localVideos != null && localVideos.size() >= position + 1){
                boolean isDelStauts = localVideos.get(position).isDelStatus();
                if (!isDelStauts){
                    String videoPath = localVideos.get(position).getVideoPath();
                    boolean isVideo = localVideos.get(position).isVideo();
                    // The title is produced by EPCommonMethod.castVideoTime from the path, with
                    // LOCALVIDEO or LOCALIMG chosen by the item's isVideo flag.
                    String videoTitle = EPCommonMethod.castVideoTime(videoPath, isVideo ? EPConstantValue.VideoType.LOCALVIDEO : EPConstantValue.VideoType.LOCALIMG);
                    // A receiver has to listen for the action "play_local_video" and read the
                    // extras videoPath, videoTitle and isVideo under exactly these keys.
                    LocalBroadcastManager localManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
                    Intent intent = new Intent("play_local_video");
                    intent.putExtra("videoPath", videoPath);
                    intent.putExtra("videoTitle", videoTitle);
                    intent.putExtra("isVideo", isVideo);
                    localManager.sendBroadcast(intent);
                }else {
                    // In delete status a tap only toggles the selection. notifyDataSetChanged then
                    // rebinds every cell, so getView shows or hides the overlay to match.
                    localVideos.get(position).setChoosen(!localVideos.get(position).isChoosen());
                    notifyDataSetChanged();
                }
            }

        }
    }

}
