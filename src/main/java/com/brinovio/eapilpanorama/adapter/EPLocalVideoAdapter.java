/*
 * Builds a RecyclerView of media groups read from the static list EPCursorLoader.getMediaInfos(),
 * where each row holds a title, a select-all checkbox and a GridView driven by an
 * EPGridViewAdapter. A row's grid adapter is rebuilt in three cases: the row's list object differs
 * from the one kept in the grid's tag, the group is flagged hasDelete, or the first group's size
 * no longer matches the cached count. The checkbox listener copies its checked state into every
 * item of its group. deleteCount totals the chosen items across all groups.
 */
package com.brinovio.eapilpanorama.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.dao.LocalVideoInfoDao;
import com.brinovio.eapilpanorama.dao.LocalVideoInfoEntry;
import com.brinovio.eapilpanorama.utility.utils.EPCursorLoader;

import java.util.List;

public class EPLocalVideoAdapter extends RecyclerView.Adapter {

    private Context context = null;

    /**
     * Holds the size of group 0 when a grid adapter was last rebuilt. A different size during
     * onBindViewHolder is taken as the data set having been replaced.
     */
    private int vedioinfo_count = 0;//第一组中视频或图片的个数

    public EPLocalVideoAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.ep_list_local_fisrt_component, null);
        return new ViewHolder(inflate);
    }

    /**
     * Counts the chosen items over every group. For example, groups with chosen flags [true,
     * false] and [true] give 2, and an empty list gives 0.
     */
    public int deleteCount(List<LocalVideoInfoEntry> localVideoList) {
        int chosenCount = 0;
        for (LocalVideoInfoEntry localVideoInfoEntry : localVideoList) {
            for (int i = 0; i < localVideoInfoEntry.getVideoInfos().size(); i++) {
                if (localVideoInfoEntry.getVideoInfos().get(i).isChoosen()) {
                    chosenCount++;
                }
            }
        }
        return chosenCount;
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView TxDateView;

        private GridView GrdVideoView;

        private CheckBox txChoosen;

        ViewHolder(View itemView) {
            super(itemView);
            TxDateView = (TextView) itemView.findViewById(R.id.ep_tx_local_title);
            GrdVideoView = (GridView) itemView.findViewById(R.id.ep_local_video_grd);
            txChoosen = (CheckBox) itemView.findViewById(R.id.ep_tx_choose_all);
        }

        CheckBox getTxChoosen() {
            return txChoosen;
        }

        void setTxChoosen(CheckBox txChoosen) {
            this.txChoosen = txChoosen;
        }

        TextView getTxDateView() {
            return TxDateView;
        }

        void setTxDateView(TextView txDateView) {
            TxDateView = txDateView;
        }

        GridView getGrdVideoView() {
            return GrdVideoView;
        }

        void setGrdVideoView(GridView grdVideoView) {
            GrdVideoView = grdVideoView;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            ViewHolder img_holder = (ViewHolder) holder;
            List<LocalVideoInfoDao> videoInfos = EPCursorLoader.getMediaInfos().get(position).getVideoInfos();//拿到此条里面所有视频或图片的对象数组
            // The grid's tag remembers which list instance its adapter shows, compared by
            // reference. Rebinding a row whose list has not changed therefore keeps the existing
            // adapter unless a delete was flagged.
            if (videoInfos != img_holder.GrdVideoView.getTag() || EPCursorLoader.getMediaInfos().get(position).isHasDelete())//判断此条的list是否有改变或有删除
            {
                EPGridViewAdapter adapter = new EPGridViewAdapter(context);//创建出grid适配器
                img_holder.GrdVideoView.setTag(videoInfos);
                adapter.setVideoInfos(EPCursorLoader.getMediaInfos().get(position).getVideoInfos());
                img_holder.getGrdVideoView().setAdapter(adapter);
                img_holder.getTxChoosen().setOnClickListener(new EPRemoveClikListener(position, adapter));
                // Clearing hasDelete makes a delete trigger only one rebuild.
                EPCursorLoader.getMediaInfos().get(position).setHasDelete(false);
                // Caching group 0's size here means the size check below finds a match on this
                // same bind and does not rebuild a second time.
                vedioinfo_count = EPCursorLoader.getMediaInfos().get(0).getVideoInfos().size();
                adapter.notifyDataSetChanged();
            }
            //第一组的个数变化时说明列表已重新设置了数据,重新创建适配器
            if (EPCursorLoader.getMediaInfos().get(0).getVideoInfos().size() != vedioinfo_count) {
                EPGridViewAdapter adapter = new EPGridViewAdapter(context);//创建出grid适配器
                img_holder.GrdVideoView.setTag(videoInfos);
                adapter.setVideoInfos(EPCursorLoader.getMediaInfos().get(position).getVideoInfos());
                img_holder.getGrdVideoView().setAdapter(adapter);
                img_holder.getTxChoosen().setOnClickListener(new EPRemoveClikListener(position, adapter));
                EPCursorLoader.getMediaInfos().get(position).setHasDelete(false);
                vedioinfo_count = videoInfos.size();
                adapter.notifyDataSetChanged();
            }
            img_holder.getTxDateView().setText(EPCursorLoader.getMediaInfos().get(position).getVideoDate());

            // Outside check mode, the checkbox is reset to unchecked with the choose label, and
            // every item in the grid is unselected. Selections from an earlier check session
            // therefore do not carry over.
            if (!EPCursorLoader.getMediaInfos().get(position).isCheck()) {
                img_holder.txChoosen.setChecked(false);
                img_holder.txChoosen.setText(R.string.choose);
                // Takes the adapter from the grid because neither rebuild block may have run
                // during this bind.
                EPGridViewAdapter adapterV = (EPGridViewAdapter) img_holder.GrdVideoView.getAdapter();
                for (LocalVideoInfoDao dao : adapterV.getLocalVideos()){
                    dao.setChoosen(false);
                }
                adapterV.notifyDataSetChanged();
            }

            // The select-all checkbox is shown only while the group is in check mode.
            if (EPCursorLoader.getMediaInfos().get(position).isCheck()){
                img_holder.txChoosen.setVisibility(View.VISIBLE);
            }else {
                img_holder.txChoosen.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return EPCursorLoader.getMediaInfos().size();
    }


    /**
     * Select-all handler for one group, holding the group's position and the grid adapter created
     * alongside it.
     */
    private class EPRemoveClikListener implements View.OnClickListener {

        private int position = 0;
        private EPGridViewAdapter adapter;

        EPRemoveClikListener(int position, EPGridViewAdapter gridAdapter) {
            this.position = position;
            this.adapter = gridAdapter;
        }


        @Override
        public void onClick(View view) {

            try {
                // A CheckBox toggles its checked state before its click listener runs, so
                // isChecked already gives the new state, and that state is copied to every item.
                CheckBox checkBox = (CheckBox) view;

                for (LocalVideoInfoDao localVideoInfoDao : EPCursorLoader.getMediaInfos().get(position).getVideoInfos()) {
                    localVideoInfoDao.setChoosen(checkBox.isChecked());
                }

                if (checkBox.isChecked()){
                    checkBox.setText(R.string.cancel);
                }else {
                    checkBox.setText(R.string.choose);
                }
                // Redraws only this group's grid, so each cell's overlay follows the new chosen
                // flags.
                adapter.notifyDataSetChanged();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
