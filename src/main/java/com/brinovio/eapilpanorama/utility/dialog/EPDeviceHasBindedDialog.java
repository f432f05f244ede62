/*
 * Explains why a camera could not be added, using the common layout with one theme-colored
 * acknowledge button. The message is chosen from type in onCreate, and the click is passed to an
 * optional listener.
 */
package com.brinovio.eapilpanorama.utility.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;

/**
 * 添加摄像机失败的提示: type 0 摄像机已被别的账号绑定, 1 未知的摄像机
 */
public class EPDeviceHasBindedDialog extends Dialog {

    private final int type;
    private ConfirmClickListener confirmClickListener;

    public interface ConfirmClickListener {
        void onConfirmClick();
    }

    public EPDeviceHasBindedDialog(Context context, int type) {
        super(context);
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ep_dialog_common);
        ((TextView) findViewById(R.id.ep_tx_dialog_message)).setText(type == 0 ? R.string.ep_tx_device_has_binded : R.string.ep_tx_device_unknown);
        findViewById(R.id.ep_btn_dialog_second).setVisibility(View.GONE);
        Button confirm = (Button) findViewById(R.id.ep_btn_dialog_first);
        confirm.setText(R.string.ep_know);
        confirm.setTextColor(getContext().getResources().getColor(R.color.ep_theme_color, null));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other dialogs here, a missing listener makes the button do nothing.
                // The dialog then closes only through the listener or by being cancelled.
                if (confirmClickListener != null) {
                    confirmClickListener.onConfirmClick();
                }
            }
        });
    }

    public void setConfirmClickListener(ConfirmClickListener confirmClickListener) {
        this.confirmClickListener = confirmClickListener;
    }
}
