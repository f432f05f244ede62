/*
 * Shows a download progress bar with a percentage label. kind "video" selects the video title, and
 * any other kind, null included, selects the firmware title. Progress is clamped and kept in
 * percent, so updates that arrive before onCreate are applied once the views exist. Both public
 * update methods go through the same show.
 */
package com.brinovio.eapilpanorama.utility.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;

/**
 * 下载进度框: "package" 为固件升级包, "video" 为录像
 */
public class EPFirmDownLoadDialog extends Dialog {

    private final String kind;
    private ProgressBar progressBar;
    private TextView percentText;
    private int percent;

    public EPFirmDownLoadDialog(Context context, String kind) {
        super(context);
        this.kind = kind;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ep_dialog_progress);
        ((TextView) findViewById(R.id.ep_tx_dialog_progress_title)).setText("video".equals(kind)
                ? R.string.ep_tx_dialog_video_download : R.string.ep_tx_dialog_firm_download);
        progressBar = (ProgressBar) findViewById(R.id.ep_pb_dialog_progress);
        percentText = (TextView) findViewById(R.id.ep_tx_dialog_progress_percent);
        show(percent);
    }

    /**
     * 固件升级包的进度
     */
    public void updateLoading(int percent) {
        show(percent);
    }

    /**
     * 录像下载的进度
     */
    public void updateLoadingVideo(int percent) {
        show(percent);
    }

    private void show(int percent) {
        // Clamped to 0..100, so 130 becomes 100 and -5 becomes 0.
        this.percent = Math.max(0, Math.min(100, percent));
        // Before onCreate the views are null, so only the stored value changes.
        if (progressBar != null) {
            progressBar.setProgress(this.percent);
            percentText.setText(this.percent + "%");
        }
    }
}
