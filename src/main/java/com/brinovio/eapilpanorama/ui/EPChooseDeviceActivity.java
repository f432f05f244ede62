package com.brinovio.eapilpanorama.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.utility.EPConstantValue;
import com.brinovio.eapilpanorama.utility.utils.EPNavHelpUtils;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.annotation.view.ViewInject;

/**
 * 添加摄像机: 选择摄像机的型号, 然后输入 wifi
 */
public class EPChooseDeviceActivity extends BrinovioActivity {

    @ViewInject(id = R.id.ep_lr_qr_left, click = "onClick")
    RelativeLayout btn_back;
    @ViewInject(id = R.id.ep_lr_qr_right)
    RelativeLayout btn_cancel;
    @ViewInject(id = R.id.ep_tx_chodev_middle)
    TextView tx_middle_title;
    @ViewInject(id = R.id.ep_btn_choose_epnc1, click = "onClick")
    Button btn_epnc1;
    @ViewInject(id = R.id.ep_btn_choose_epnc2, click = "onClick")
    Button btn_epnc2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_activity_choose_device);
        EPNavHelpUtils.initState(this);
        tx_middle_title.setText(R.string.ep_tx_device_add);
        btn_cancel.setVisibility(View.GONE);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ep_btn_choose_epnc1:
                inputWifi(EPConstantValue.DeviceInfoType.EPNC1);
                break;
            case R.id.ep_btn_choose_epnc2:
                inputWifi(EPConstantValue.DeviceInfoType.EPNC2);
                break;
            case R.id.ep_lr_qr_left:
                finish();
                break;
        }
    }

    private void inputWifi(EPConstantValue.DeviceInfoType type) {
        Intent intent = new Intent(this, EPConWiInputSerialActivity.class);
        intent.putExtra("devType", type.name());
        startActivity(intent);
    }
}
