/*
 * Waiting screen shown while a camera joins Wi-Fi and binds to the account. onCreate reads the
 * device type, sets up the wave animation and the broadcast filter, and starts a 90-second
 * countdown. onResume registers the local receiver and starts the animation, and onPause stops
 * both, so broadcasts sent while paused are not handled here. A state-change broadcast cancels the
 * countdown and either opens the naming screen, when the state is 0, or closes the screen.
 * Already-bound and unknown-device broadcasts show a dialog whose confirm returns to device
 * selection. If the countdown runs out first, the screen switches to a failure view with retry and
 * help links.
 */
package com.brinovio.eapilpanorama.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PersistableBundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.utility.EPConstantValue;
import com.brinovio.eapilpanorama.utility.animation.EPCircleWaveView;
import com.brinovio.eapilpanorama.utility.dialog.EPDeviceHasBindedDialog;
import com.brinovio.eapilpanorama.utility.dialog.EPNotifyCommonDialog;
import com.brinovio.eapilpanorama.utility.utils.EPNavHelpUtils;
import com.brinovio.eapilpanorama.utility.utils.EPNoFastClickUtils;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.annotation.view.ViewInject;

/**
 * 连接wifi界面
 */
public class EPConWiWattingActivity extends BrinovioActivity implements EPDeviceHasBindedDialog.ConfirmClickListener {
    @ViewInject(id = R.id.ep_img_conn_wifi_status)
    ImageView img_waitting;
    @ViewInject(click = "OnCancelClick", id = R.id.ep_tx_conn_wifi_help)
    TextView wifiTx;
    @ViewInject(click = "OnCancelClick", id = R.id.ep_btn_conn_wifi_again)
    Button configBtn;
    @ViewInject(id = R.id.ep_tx_conn_wifi_state)
    TextView tx_wifi_state;
    @ViewInject(click = "OnCancelClick", id = R.id.ep_lr_qr_left)
    RelativeLayout btn_back;
    @ViewInject(click = "OnCancelClick", id = R.id.ep_lr_qr_right)
    RelativeLayout btn_cancel;
    @ViewInject(id = R.id.ep_img_wait_logo)
    ImageView imgShowLogo;
    @ViewInject(id = R.id.ep_view_wifi_wave_circle)
    EPCircleWaveView circleWaveView;
    @ViewInject(id = R.id.ep_tx_chodev_middle)
    TextView tx_middle_title;

    /**
     * Null whenever no countdown is running; stopCountDownTimer relies on this so it can be called
     * repeatedly, from both the receiver and onDestroy.
     */
    private CountDownTimer countDownTimer;
    private EPNotifyCommonDialog appleDialog;
    /**
     * Built on the first already-bound broadcast and reused. Its confirm goes to onConfirmClick
     * and cancelling it closes this screen.
     */
    private EPDeviceHasBindedDialog bindedDialog;
    private EPDeviceHasBindedDialog unknowDialog;
    /**
     * Parsed with Enum.valueOf, so the devType extra must be the exact name of a DeviceInfoType
     * constant; a missing or unknown name throws in onCreate.
     */
    private EPConstantValue.DeviceInfoType deviceInfoType;


    private LocalBroadcastManager localBroadcastManager;
    private IntentFilter DeviceFilter;
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any state report ends the wait, so the countdown is cancelled before the code is
            // inspected; this keeps the failure view from appearing after a result has arrived.
            if ("EP_MESSAGE_DEVICE_STATE_CHANGE".equals(intent.getAction())) {
                stopCountDownTimer(); //无论成功或者不成功，都取消定时器
                int code = intent.getIntExtra("state", -3);
                boolean bindSucceeded;
                // A missing state extra defaults to -3 and is handled like codes 1 and 2, by
                // returning to the previous screen.
                if (code == 1 || code == 2 || code == -3) {
                    finish(); //跳回前面页面

                } else {
                    // 状态为0时绑定成功，跳到命名页面
                    bindSucceeded = code == 0;
                    // 添加成功后的设备id
                    if (bindSucceeded) {
                        String uuid = intent.getStringExtra("uuid");
                        // The uuid of the newly bound camera is passed to the naming screen.
                        EPNamedCUActivity.intentTo(EPConWiWattingActivity.this, uuid, 0);
                    } else {
                        finish();
                    }
                }
            } else if (intent.getAction().equals("EP_MESSAGE_DEVICE_HAS_BINDED")) {
                // 已经绑定过了
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null == bindedDialog) {
                            bindedDialog = new EPDeviceHasBindedDialog(EPConWiWattingActivity.this, 0);
                            bindedDialog.setConfirmClickListener(EPConWiWattingActivity.this);
                            bindedDialog.setCanceledOnTouchOutside(false);
                            // Touches outside are disabled, so this mainly fires on the back key
                            // and closes the waiting screen.
                            bindedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    finish();
                                }
                            });
                        }
                        bindedDialog.show();
                    }
                });

            } else if (intent.getAction().equals("EP_MESSAGE_DEVICE_UNKNOWN")) {
                // 未知设备

                if (null == unknowDialog) {
                    // The unknown-camera type of the dialog; confirming also goes through
                    // onConfirmClick.
                    unknowDialog = new EPDeviceHasBindedDialog(EPConWiWattingActivity.this, 1);
                    unknowDialog.setConfirmClickListener(EPConWiWattingActivity.this);
                    unknowDialog.setCanceledOnTouchOutside(false);
                    unknowDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            finish();
                        }
                    });
                }
                // Shown again on each unknown-device broadcast; the lazily built instance is
                // reused.
                unknowDialog.show();
            }
        }
    };


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        circleWaveView.stop();
        // Must stay paired with the registration in onResume; leaving either one out would
        // unregister a receiver that was never registered, or leave it registered.
        localBroadcastManager.unregisterReceiver(deviceReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancelled before teardown so a pending onFinish never updates the views of a destroyed
        // screen.
        stopCountDownTimer();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_activity_connect_wifi_waitting);
        deviceInfoType = EPConstantValue.DeviceInfoType.valueOf(getIntent().getStringExtra("devType"));
        EPNavHelpUtils.initState(this);
        circleWaveView.setWaveColor(getResources().getColor(R.color.ep_theme_color));
        // The radius and interval are set before start() is called in onResume.
        circleWaveView.setMaxRadius(100);
        circleWaveView.setWaveInterval(100);
        circleWaveView.setCenterAlign(true);
        tx_middle_title.setText(R.string.ep_tx_device_add);

        btn_cancel.setVisibility(View.GONE);

        // Uses the application context, so the manager is not tied to this activity instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        DeviceFilter = new IntentFilter();
        DeviceFilter.addAction("get_device_nums");
        DeviceFilter.addAction("EP_MESSAGE_DEVICE_STATE_CHANGE");
        DeviceFilter.addAction("EP_MESSAGE_DEVICE_HAS_BINDED");
        DeviceFilter.addAction("EP_MESSAGE_DEVICE_UNKNOWN");
        // 90 seconds becomes 90000 ms in startCountDownTime, ticking once a second.
        startCountDownTime(90); //开启倒计时
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks the waiting illustration for the two known camera types; other types keep the
        // image from the layout.
        switch (deviceInfoType) {
            case EPNC1:
                imgShowLogo.setImageResource(R.drawable.brinovio_pano_help);
                break;
            case EPNC2:
                imgShowLogo.setImageResource(R.drawable.ep_c2_wait_img);
                break;
            default:
                break;
        }



        circleWaveView.start();
        localBroadcastManager.registerReceiver(deviceReceiver, DeviceFilter);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

    }

    public void OnCancelClick(View view) {
        switch (view.getId()) {
            case R.id.ep_btn_conn_wifi_again:
                Intent intent = new Intent(this,EPConWiInputSerialActivity.class);
                // CLEAR_TOP returns to an existing input screen in the back stack, removing this
                // one above it. The enum name is sent back as the devType string that screen
                // forwards.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("devType", deviceInfoType.name());
                startActivity(intent);
                break;
            case R.id.ep_lr_qr_left:
                if (!EPNoFastClickUtils.isFastClick()){
                    // Leaving asks for confirmation: the first button dismisses and closes the
                    // screen, and the second only dismisses. The back key and outside taps cannot
                    // close it.
                    if (null == appleDialog) {
                        appleDialog = new EPNotifyCommonDialog(this, R.string.ep_tx_qr_waitting_message, R.string.quit, R.string.cancel, R.color.red, R.color.ep_color_common_first);
                        appleDialog.setCanceledOnTouchOutside(false);
                        appleDialog.setCancelable(false); //使得点击编辑框之外和返回键无效
                        appleDialog.setClicklistener(new EPNotifyCommonDialog.ClickListenerInterface() {
                            @Override
                            public void doFirst() {
                                if (null != appleDialog && appleDialog.isShowing()) {
                                    appleDialog.dismiss();
                                }
                                finish();

                            }

                            @Override
                            public void doSecond() {
                                if (null != appleDialog && appleDialog.isShowing()) {
                                    appleDialog.dismiss();
                                }
                            }
                        });
                    }
                    appleDialog.show();
                }

                break;
            case R.id.ep_lr_qr_right:
                finish();
                break;
            case R.id.ep_tx_conn_wifi_help:
                //跳QA页面
                Intent wifiIntent = new Intent(this,EPActivityHelpContent.class);
                // Tells the help content screen to show the Wi-Fi connection failure question by
                // its QuestType name.
                wifiIntent.putExtra("questType", EPConstantValue.QuestType.PANOC_WIFI_ERROR.name());
                startActivity(wifiIntent);
                break;
        }
    }

    private void stopCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * 按秒来算的 比如说时间为60S
     *
     * @param time 倒计时秒数
     */
    private void startCountDownTime(long time) {
        time = time * 1000;// 总时长（毫秒）
        countDownTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(final long millisUntilFinished) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String stateText = getResources().getString(R.string.ep_tx_wifi_connectting) + "(" + millisUntilFinished / 1000 + "s)";
                        tx_wifi_state.setText(stateText);
                    }
                });
            }

            @Override
            public void onFinish() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The failure view only appears if no state broadcast stopped the timer
                        // first.
                        img_waitting.setImageResource(R.drawable.ep_wifi_connect_fail_bg);

                        tx_wifi_state.setText(R.string.ep_tx_register_failed);
                        // 显示重新配置的按钮
                        configBtn.setVisibility(View.VISIBLE);
                        wifiTx.setVisibility(View.VISIBLE);
                    }
                });
            }
        };
        countDownTimer.start();
    }

    /**
     * Shared by both dialogs, so it dismisses whichever exists. It then returns to the device
     * chooser, clearing screens above it, and finishes this one.
     */
    @Override
    public void onConfirmClick() {
        if (bindedDialog != null) {
            bindedDialog.dismiss();
        }
        if (unknowDialog != null) {
            unknowDialog.dismiss();
        }
        Intent intent = new Intent(this, EPChooseDeviceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
