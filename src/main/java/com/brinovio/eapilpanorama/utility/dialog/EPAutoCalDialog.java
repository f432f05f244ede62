/*
 * Wraps the auto-calibration layout in a full-width, content-height PopupWindow whose text and
 * buttons depend on the step fixed at construction. Views are inflated and wired in the
 * constructor, so the popup is ready before it is shown. Clicks are forwarded to the listener by
 * step and button id.
 */
package com.brinovio.eapilpanorama.utility.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;

/**
 * 自动校准的步骤浮层: 0 说明 (开始), 1 校准中, 2 完成 (再来一次 / 保存)
 */
public class EPAutoCalDialog extends PopupWindow implements View.OnClickListener {

    private final int step;
    private ClickListenerInterface clickListenerInterface;

    public interface ClickListenerInterface {
        void doKnow();

        void doAgain();

        void doSave();
    }

    public EPAutoCalDialog(Context context, int step) {
        // Inflated with no parent, so the layout root's size attributes are ignored and the
        // MATCH_PARENT by WRAP_CONTENT size given here applies.
        super(LayoutInflater.from(context).inflate(R.layout.ep_popup_auto_cal, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.step = step;
        View view = getContentView();
        TextView message = (TextView) view.findViewById(R.id.ep_tx_auto_cal_message);
        Button first = (Button) view.findViewById(R.id.ep_btn_auto_cal_first);
        Button second = (Button) view.findViewById(R.id.ep_btn_auto_cal_second);
        first.setOnClickListener(this);
        second.setOnClickListener(this);
        switch (step) {
            case 0:
                message.setText(R.string.ep_tx_dialog_auto_cal_intro);
                first.setText(R.string.ep_tx_dialog_auto_cal_start);
                second.setVisibility(View.GONE);
                break;
            case 1:
                message.setText(R.string.ep_tx_dialog_auto_cal_running);
                // Both buttons are hidden, so the running step offers nothing to click.
                first.setVisibility(View.GONE);
                second.setVisibility(View.GONE);
                break;
            // Any step other than 0 or 1, negative values included, shows the finished state.
            default:
                message.setText(R.string.ep_tx_dialog_auto_cal_done);
                first.setText(R.string.ep_tx_dialog_auto_cal_again);
                second.setText(R.string.ep_tx_dialog_auto_cal_save);
                break;
        }
    }

    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }

    @Override
    public void onClick(View v) {
        // Without a listener, clicks are ignored and the popup stays open.
        if (clickListenerInterface == null) {
            return;
        }
        // Step 0 shows only the first button, so any click there means doKnow. Later steps split
        // by id into doAgain and doSave.
        if (step == 0) {
            clickListenerInterface.doKnow();
        } else if (v.getId() == R.id.ep_btn_auto_cal_first) {
            clickListenerInterface.doAgain();
        } else {
            clickListenerInterface.doSave();
        }
    }
}
