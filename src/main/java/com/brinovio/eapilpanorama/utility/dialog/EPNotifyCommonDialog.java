/*
 * Builds the common message dialog from resource ids, with an optional string that replaces the
 * message and an optional second button. Texts and colors are applied in onCreate, so
 * setNotifyMessage must be called before the first show. The listener is read at click time.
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
 * 通用提示框: 一条消息, 一个或两个按钮
 */
public class EPNotifyCommonDialog extends Dialog implements View.OnClickListener {

    private final int messageRes, firstRes, secondRes, firstColor, secondColor;
    private String notifyMessage;
    private ClickListenerInterface clickListenerInterface;

    public interface ClickListenerInterface {
        void doFirst();

        void doSecond();
    }

    /**
     * @param secondRes   -1 时只有一个按钮
     * @param secondColor 0 时不设置颜色
     */
    public EPNotifyCommonDialog(Context context, int messageRes, int firstRes, int secondRes, int firstColor, int secondColor) {
        super(context);
        this.messageRes = messageRes;
        this.firstRes = firstRes;
        this.secondRes = secondRes;
        this.firstColor = firstColor;
        this.secondColor = secondColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ep_dialog_common);
        TextView message = (TextView) findViewById(R.id.ep_tx_dialog_message);
        Button first = (Button) findViewById(R.id.ep_btn_dialog_first);
        Button second = (Button) findViewById(R.id.ep_btn_dialog_second);
        // A null or empty notifyMessage falls back to messageRes.
        if (notifyMessage != null && !notifyMessage.isEmpty()) {
            message.setText(notifyMessage);
        } else {
            message.setText(messageRes);
        }
        first.setText(firstRes);
        // firstColor is resolved without a 0 check, so it must be a valid color resource id.
        first.setTextColor(getContext().getResources().getColor(firstColor, null));
        first.setOnClickListener(this);
        // -1 hides the second button and leaves it without a click listener, so only the first
        // button can fire.
        if (secondRes == -1) {
            second.setVisibility(View.GONE);
        } else {
            second.setText(secondRes);
            if (secondColor != 0) {
                second.setTextColor(getContext().getResources().getColor(secondColor, null));
            }
            second.setOnClickListener(this);
        }
    }

    public void setNotifyMessage(String notifyMessage) {
        this.notifyMessage = notifyMessage;
    }

    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }

    @Override
    public void onClick(View v) {
        // With no listener, any button dismisses. With one, the dialog stays open and the listener
        // must dismiss it.
        if (clickListenerInterface == null) {
            dismiss();
        } else if (v.getId() == R.id.ep_btn_dialog_first) {
            clickListenerInterface.doFirst();
        } else {
            clickListenerInterface.doSecond();
        }
    }
}
