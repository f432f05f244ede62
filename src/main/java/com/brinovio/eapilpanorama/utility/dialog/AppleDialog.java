/*
 * Shows a message, built from a string resource plus optional extra text, with two buttons in the
 * shared common dialog layout. Button texts come from the constructor. Colors and bold are stored
 * by setters but applied only in onCreate, so they must be set before the first show. The listener
 * is read at click time, and onClick routes by view id.
 */
package com.brinovio.eapilpanorama.utility.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;

/**
 * 确认框: 第一个按钮 (操作) 回调 doCancel, 第二个按钮 (取消) 回调 doConfirm
 */
public class AppleDialog extends Dialog implements View.OnClickListener {

    private final int messageRes, firstRes, secondRes;
    private final String extra;
    /**
     * Color resource ids, where 0 keeps the layout's own text color.
     */
    private int firstColor, secondColor;
    private boolean bold;
    private ClickListenerInterface clickListenerInterface;

    public interface ClickListenerInterface {
        void doConfirm();

        void doCancel();
    }

    /**
     * @param extra 追加在消息后的文字
     */
    public AppleDialog(Context context, int messageRes, int firstRes, int secondRes, String extra) {
        super(context);
        this.messageRes = messageRes;
        this.firstRes = firstRes;
        this.secondRes = secondRes;
        this.extra = extra;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ep_dialog_common);
        TextView message = (TextView) findViewById(R.id.ep_tx_dialog_message);
        Button first = (Button) findViewById(R.id.ep_btn_dialog_first);
        Button second = (Button) findViewById(R.id.ep_btn_dialog_second);
        // A null extra adds nothing, so the message is just the resource text.
        message.setText(getContext().getString(messageRes) + (extra == null ? "" : extra));
        first.setText(firstRes);
        second.setText(secondRes);
        if (firstColor != 0) {
            first.setTextColor(getContext().getResources().getColor(firstColor, null));
        }
        if (secondColor != 0) {
            second.setTextColor(getContext().getResources().getColor(secondColor, null));
        }
        // Bold applies to the first button only.
        if (bold) {
            first.setTypeface(Typeface.DEFAULT_BOLD);
        }
        first.setOnClickListener(this);
        second.setOnClickListener(this);
    }

    public void setFirstColor(int colorRes) {
        firstColor = colorRes;
    }

    public void setSecondColor(int colorRes) {
        secondColor = colorRes;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }

    @Override
    public void onClick(View v) {
        // With no listener, any button just dismisses. With one set, the dialog stays open and the
        // listener decides whether to dismiss it.
        if (clickListenerInterface == null) {
            dismiss();
        } else if (v.getId() == R.id.ep_btn_dialog_first) {
            clickListenerInterface.doCancel();
        } else {
            clickListenerInterface.doConfirm();
        }
    }
}
