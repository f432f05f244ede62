/*
 * Displays the camera's Wi-Fi name and signal quality, both passed in by the caller as the extras
 * "wifi_name" and "wifi_quality"; nothing is queried here.
 */
package com.brinovio.eapilpanorama.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.annotation.view.ViewInject;

/**
 * 摄像机的 Wi-Fi 信息: 所连网络与信号强度
 */
public class EPWIFISettingActivity extends BrinovioActivity {

    @ViewInject(id = R.id.ep_lr_nav_local_back, click = "onClick")
    private RelativeLayout lr_back;
    @ViewInject(id = R.id.ep_local_nav_title)
    private TextView tx_title;
    @ViewInject(id = R.id.ep_tx_wifi_name)
    private TextView tx_wifi_name;
    @ViewInject(id = R.id.ep_tx_wifi_quality)
    private TextView tx_wifi_quality;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_activity_wifi_setting);
        tx_title.setText(R.string.ep_tx_setting_wifi);
        tx_wifi_name.setText(getIntent().getStringExtra("wifi_name"));
        String quality = getIntent().getStringExtra("wifi_quality");
        // A missing quality shows empty text instead of "null%", while "78" shows as "78%".
        tx_wifi_quality.setText(quality == null ? "" : quality + "%");
    }

    /**
     * Only the back area is routed to this handler, so it finishes without checking the view id.
     */
    public void onClick(View view) {
        finish();
    }
}
