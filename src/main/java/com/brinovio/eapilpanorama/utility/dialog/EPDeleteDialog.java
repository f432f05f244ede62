/*
 * Shows a given message with a single theme-colored button in the common dialog layout, hiding the
 * layout's second button. The message and button text are fixed at construction. The listener is
 * read at click time, so it may be set before or after show.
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
 * 只有一个按钮的提示框
 */
public class EPDeleteDialog extends Dialog {

    private final String message;
    private final String buttonText;
    private ClickListenerInterface clickListenerInterface;

    public interface ClickListenerInterface {
        void doConfirm();
    }

    public EPDeleteDialog(Context context, String message, String buttonText) {
        super(context);
        this.message = message;
        this.buttonText = buttonText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ep_dialog_common);
        ((TextView) findViewById(R.id.ep_tx_dialog_message)).setText(message);
        Button button = (Button) findViewById(R.id.ep_btn_dialog_first);
        button.setText(buttonText);
        // A null theme resolves the color resource without any theme attributes.
        button.setTextColor(getContext().getResources().getColor(R.color.ep_theme_color, null));
        findViewById(R.id.ep_btn_dialog_second).setVisibility(View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, the click dismisses. With one, dismissing is left to the
                // doConfirm implementation.
                if (clickListenerInterface == null) {
                    dismiss();
                } else {
                    clickListenerInterface.doConfirm();
                }
            }
        });
    }

    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }
}
