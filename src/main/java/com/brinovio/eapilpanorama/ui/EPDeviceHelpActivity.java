/*
 * Help menu screen: onCreate sets the help title and hides the share button. Its click handler
 * either closes the screen or opens the general help page for the panoramic camera type.
 */
package com.brinovio.eapilpanorama.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.utility.EPConstantValue;
import com.brinovio.eapilpanorama.utility.utils.EPNavHelpUtils;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.annotation.view.ViewInject;

public class EPDeviceHelpActivity extends BrinovioActivity {

    @ViewInject(click = "onClick", id = R.id.ep_lr_nav_local_back)
    private RelativeLayout lr_back;
    @ViewInject(id = R.id.ep_local_nav_title)
    private TextView tx_title;
    @ViewInject(id = R.id.ep_btn_nav_share)
    private ImageButton btn_share;
    @ViewInject(click = "onClick", id = R.id.ep_lr_panoc_help)
    private LinearLayout btn_panoc_help;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_activity_device_help);
        EPNavHelpUtils.initState(this);
        tx_title.setText(getResources().getString(R.string.ep_tx_help_info));
        btn_share.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            //返回上一页
            case R.id.ep_lr_nav_local_back:
                finish();
                break;
            //查看全景相机帮助
            case R.id.ep_lr_panoc_help:
                Intent intent = new Intent(this, EPHelpBaseActivity.class);
                // The device type is sent as the name of the PANOC constant, so the help page
                // receives a plain string it can match against DeviceType.
                intent.putExtra("deviceType", EPConstantValue.DeviceType.PANOC.name());
                startActivity(intent);
                break;

        }
    }
}
