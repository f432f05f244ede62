package com.brinovio.eapilpanorama.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.utility.EPConstantValue;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.annotation.view.ViewInject;

/**
 * 帮助问题: 显示所给分类 ("deviceType") 的问题与回答
 */
public class EPHelpQuestActivity extends BrinovioActivity {
    @ViewInject(click = "onClick", id = R.id.ep_lr_nav_local_back)
    private RelativeLayout lr_back;
    @ViewInject(id = R.id.ep_local_nav_title)
    private TextView tx_title;
    @ViewInject(id = R.id.ep_btn_nav_share)
    private ImageButton btn_share;
    @ViewInject(id = R.id.ep_tx_help_quest_content)
    private TextView tx_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_activity_help_quest);
        btn_share.setVisibility(View.GONE);
        switch (EPConstantValue.DeviceType.valueOf(getIntent().getStringExtra("deviceType"))) {
            case PANOC_CONNECT:
                show(R.string.ep_tx_question_device_connect, R.string.ep_tx_answer_panoc_connect);
                break;
            case PANOC_FUNCTION:
                show(R.string.ep_tx_question_device_function, R.string.ep_tx_answer_panoc_function);
                break;
            case PANOC_TF:
                show(R.string.ep_tx_question_device_tf, R.string.ep_tx_answer_panoc_tf);
                break;
            case PANOC_SHARE:
                show(R.string.ep_tx_question_share_code, R.string.ep_tx_answer_panoc_share);
                break;
            default:
                break;
        }
    }

    private void show(int title, int content) {
        tx_title.setText(title);
        tx_content.setText(content);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.ep_lr_nav_local_back) {
            finish();
        }
    }
}
