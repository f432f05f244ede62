/*
 * Shows one fixed firmware-update state in the progress layout, chosen in onCreate from the
 * constructor flags. waiting wins over success: (true, any) shows the updating title with an
 * indeterminate spinner. (false, true) shows success and (false, false) shows failure, both
 * without the spinner. The percent label is hidden in every state, so showing another state needs
 * a new dialog.
 */
package com.brinovio.eapilpanorama.utility.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;

/**
 * 固件升级的结果框: 等待设备安装重启, 升级成功, 或升级失败
 */
public class EPFirmUpdateLoadingDialog extends Dialog {

    private final boolean waiting;
    private final boolean success;

    /**
     * @param waiting 升级包已发出, 等待设备安装
     * @param success 升级成功 (waiting 为 false 时)
     */
    public EPFirmUpdateLoadingDialog(Context context, boolean waiting, boolean success) {
        super(context);
        this.waiting = waiting;
        this.success = success;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ep_dialog_progress);
        ((TextView) findViewById(R.id.ep_tx_dialog_progress_title)).setText(waiting ? R.string.ep_tx_dialog_firm_updating
                : success ? R.string.ep_tx_dialog_firm_success : R.string.ep_tx_dialog_firm_failed);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.ep_pb_dialog_progress);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(waiting ? View.VISIBLE : View.GONE);
        findViewById(R.id.ep_tx_dialog_progress_percent).setVisibility(View.GONE);
    }
}
