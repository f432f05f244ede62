/*
 * Shows the help answer chosen by the "questType" extra, with the share button hidden and the back
 * control closing the screen.
 */
package com.brinovio.eapilpanorama.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.utility.EPConstantValue;
import com.brinovio.eapilpanorama.utility.utils.EPNavHelpUtils;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.annotation.view.ViewInject;

/**
 * 帮助内容: 显示 "questType" 对应问题的解答
 */
public class EPActivityHelpContent extends BrinovioActivity {

    @ViewInject(id = R.id.ep_lr_nav_local_back, click = "onClick")
    RelativeLayout btn_back;
    @ViewInject(id = R.id.ep_local_nav_title)
    TextView tx_title;
    @ViewInject(id = R.id.ep_btn_nav_share)
    ImageButton btn_share;
    @ViewInject(id = R.id.ep_tx_help_content)
    TextView tx_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_activity_help_content);
        EPNavHelpUtils.initState(this);
        tx_title.setText(R.string.ep_tx_help_content);
        btn_share.setVisibility(View.GONE);
        // valueOf throws if the extra is null or names no QuestType constant. Any other constant
        // leaves the text view as the layout set it.
        switch (EPConstantValue.QuestType.valueOf(getIntent().getStringExtra("questType"))) {
            case PANOC_ADD_QR_VOICE:
                tx_content.setText(R.string.ep_tx_help_add_qr_voice);
                break;
            case PANOC_WIFI_ERROR:
                tx_content.setText(R.string.ep_tx_help_wifi_error);
                break;
        }
    }

    public void onClick(View view) {
        // Only the back control is registered with this handler.
        finish();
    }
}
