/*
 * Shares a local file, whose path arrives as the "videopath" extra, to one of five fixed targets
 * shown in a four-column grid. onCreate builds the target list and hands it to
 * ShareTypeRecycleViewAdapter, with this activity as the item listener. onItemClick looks up the
 * ShareSDK platform by the name stored in the tapped entry, sets the same path as the image path
 * and starts the share. The result arrives through a PlatformActionListener and is shown as a
 * green toast on success or the default toast on error.
 */
package com.brinovio.eapilpanorama.ui;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.adapter.ShareTypeRecycleViewAdapter;
import com.brinovio.eapilpanorama.dao.ShareTypeDao;
import com.brinovio.eapilpanorama.extendview.EPVideoImageManager;
import com.brinovio.eapilpanorama.utility.ShowToast;
import com.brinovio.eapilpanorama.utility.utils.EPNoFastClickUtils;

import java.util.Arrays;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.annotation.view.ViewInject;

/**
 * 分享本地文件 (extra "videopath"): 选择分享目标, 交给 ShareSDK
 */
public class EPViedioFilectivity extends BrinovioActivity implements ShareTypeRecycleViewAdapter.OnItemClickListener {
    @ViewInject(click = "onClick", id = R.id.ep_lr_nav_local_back)
    private RelativeLayout lr_back;
    @ViewInject(id = R.id.ep_local_nav_title)
    private TextView tx_title;
    @ViewInject(id = R.id.ep_img_share_preview)
    private ImageView img_preview;
    @ViewInject(id = R.id.ep_recycler_share_type)
    private RecyclerView recycler_share;

    private String videoPath;
    /**
     * Adapter positions index straight into this list in onItemClick, so the grid and the platform
     * lookup stay aligned only because the same list feeds both.
     */
    private List<ShareTypeDao> shareTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_activity_video_file);
        tx_title.setText(R.string.ep_tx_share);
        videoPath = getIntent().getStringExtra("videopath");
        // The preview is a small bitmap that EPVideoImageManager produces for the same path.
        img_preview.setImageBitmap(EPVideoImageManager.getInstance().getSamllBitmap(videoPath));
        // The third argument is the name later passed to ShareSDK.getPlatform, so it must match a
        // platform name ShareSDK knows.
        shareTypes = Arrays.asList(
                new ShareTypeDao(R.drawable.ep_img_share_wechat, getString(R.string.ep_tx_share_wechat), "Wechat"),
                new ShareTypeDao(R.drawable.ep_img_share_moments, getString(R.string.ep_tx_share_moments), "WechatMoments"),
                new ShareTypeDao(R.drawable.ep_img_share_qq, getString(R.string.ep_tx_share_qq), "QQ"),
                new ShareTypeDao(R.drawable.ep_img_share_weibo, getString(R.string.ep_tx_share_weibo), "SinaWeibo"),
                new ShareTypeDao(R.drawable.ep_img_share_facebook, getString(R.string.ep_tx_share_facebook), "Facebook"));
        ShareTypeRecycleViewAdapter adapter = new ShareTypeRecycleViewAdapter(this, shareTypes);
        adapter.setOnItemClickListener(this);
        // With four columns, the five entries give one full row and a second row holding a single
        // item.
        recycler_share.setLayoutManager(new GridLayoutManager(this, 4));
        recycler_share.setAdapter(adapter);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.ep_lr_nav_local_back) {
            finish();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Quick repeated taps are dropped, so one tap starts at most one share.
        if (EPNoFastClickUtils.isFastClick()) {
            return;
        }
        Platform platform = ShareSDK.getPlatform(shareTypes.get(position).getPlatform());
        Platform.ShareParams params = new Platform.ShareParams();
        // Only the image path is set, and the same path is passed whatever kind of file it is.
        params.setImagePath(videoPath);
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform) {
                // showResult posts through runOnUiThread, so the toast is built on the main thread
                // whichever thread calls the listener.
                showResult(R.string.ep_tx_share_success, R.drawable.ep_shape_toast_green_bg);
            }

            @Override
            public void onError(Platform platform, Throwable throwable) {
                showResult(R.string.ep_tx_share_failed, R.drawable.ep_shape_toast__bg);
            }
        });
        // share returns without a result; success or failure is reported only through the listener
        // set above.
        platform.share(params);
    }

    private void showResult(final int text, final int background) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShowToast.makeTextAnim(EPViedioFilectivity.this, text, Toast.LENGTH_SHORT, R.style.anim_view, background);
            }
        });
    }
}
