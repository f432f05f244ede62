/*
 * Shows share targets from a list of ShareTypeDao, each drawn as a CheckedTextView with its icon
 * above its name. The adapter acts as the click listener for every item view. onBindViewHolder
 * stores the position in the item view's tag, and onClick hands that tag to the listener set
 * through setOnItemClickListener.
 */
package com.brinovio.eapilpanorama.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.dao.ShareTypeDao;

import java.util.List;

public class ShareTypeRecycleViewAdapter extends RecyclerView.Adapter<ShareTypeRecycleViewAdapter.ViewHolder>
        implements View.OnClickListener{

    private LayoutInflater inflater;
    private Context context;
    private List<ShareTypeDao> list;
    private OnItemClickListener mOnItemClickListener = null;

    public ShareTypeRecycleViewAdapter(Context context, List<ShareTypeDao> list){
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The click listener is attached once per created view, and the position it reports comes
        // from the tag that every bind refreshes.
        View itemView = inflater.inflate(R.layout.item_share_type_layout, null);
        ViewHolder holder = new ViewHolder(itemView);
        holder.ctv_share = (CheckedTextView)itemView.findViewById(R.id.ep_item_btn_share);
        itemView.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ShareTypeDao shareTypeDao = list.get(position);
        Drawable drawable = context.getResources().getDrawable(shareTypeDao.getShare_img());
        drawable.setBounds(R.id.left, R.id.top, R.id.right, R.id.bottom);
        // The WithIntrinsicBounds call sets the drawable's bounds to its intrinsic size, so the
        // icon is shown at its own size.
        holder.ctv_share.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null); //图标显示在文字上方
        holder.ctv_share.setText(shareTypeDao.getShareName());
        // onClick reads this tag back as an Integer.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{

        private CheckedTextView ctv_share;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Clicks that happen before a listener is set are ignored.
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(v, (Integer)v.getTag());
        }
    }
}
