/*
 * Offers a firmware update in the common layout with fixed texts, a theme-colored "now" first
 * button and a "later" second button. The listener is read at click time, so it can be set after
 * show.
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
 * 新固件提示: 立即升级 (doConfirm) 或以后 (doCancel)
 */
public class EPUpdateDialog extends Dialog implements View.OnClickListener {

    private ClickListenerInterface clickListenerInterface;

    public interface ClickListenerInterface {
        void doConfirm();

        void doCancel();
    }

    public EPUpdateDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ep_dialog_common);
        ((TextView) findViewById(R.id.ep_tx_dialog_message)).setText(R.string.ep_tx_dialog_update_message);
        Button first = (Button) findViewById(R.id.ep_btn_dialog_first);
        Button second = (Button) findViewById(R.id.ep_btn_dialog_second);
        first.setText(R.string.ep_tx_dialog_update_now);
        first.setTextColor(getContext().getResources().getColor(R.color.ep_theme_color, null));
        // The second button keeps the layout's default text color.
        second.setText(R.string.ep_tx_dialog_update_later);
        first.setOnClickListener(this);
        second.setOnClickListener(this);
    }

    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }

    @Override
    public void onClick(View v) {
        // Without a listener, either button dismisses. With one, closing the dialog is the
        // listener's job.
        if (clickListenerInterface == null) {
            dismiss();
        } else if (v.getId() == R.id.ep_btn_dialog_first) {
            clickListenerInterface.doConfirm();
        } else {
            clickListenerInterface.doCancel();
        }
    }
}
