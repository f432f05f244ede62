/*
 * Shows a bare ProgressBar in an untitled dialog.
 */
package com.brinovio.eapilpanorama.utility.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * 等待框: 请求进行中时显示的转圈
 */
public class EPDeviceLoadingDialog extends Dialog {

    public EPDeviceLoadingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the spinner visible, with no dialog frame
        // around it.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(new ProgressBar(getContext()));
    }
}
