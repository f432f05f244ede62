/*
 * Collects the Wi-Fi network the phone is on, plus a password, and turns them into a QR code for
 * the camera to scan. onResume shows a notice that cannot be dismissed by back or outside taps
 * when Wi-Fi is off. Otherwise it reads the SSID, strips the quotes Android puts around it, and
 * prefills any password saved for that SSID. The confirm button stores the typed password and
 * queues a high-priority background task. That task saves the pair, builds the QR bitmap off the
 * UI thread, then re-enables the button and opens the QR screen on the UI thread, passing along
 * the devType extra.
 */
package com.brinovio.eapilpanorama.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.component.EPClearEditText;
import com.brinovio.eapilpanorama.core.EPApplication;
import com.brinovio.eapilpanorama.utility.EPCommonMethod;
import com.brinovio.eapilpanorama.utility.EPUtilsClass;
import com.brinovio.eapilpanorama.utility.ShowToast;
import com.brinovio.eapilpanorama.utility.dialog.EPNotifyCommonDialog;
import com.brinovio.eapilpanorama.utility.utils.EPNavHelpUtils;
import com.brinovio.eapilpanorama.utility.utils.EPNoFastClickUtils;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.annotation.view.ViewInject;
import org.brinovio.master.utils.EPPriorityExecutor;
import org.brinovio.master.utils.BrinovioQRCode;

/**
 * 选择wifi,输入密码，生成二维码
 */

public class EPConWiInputSerialActivity extends BrinovioActivity implements View.OnClickListener {

    @ViewInject(id = R.id.ep_btn_wifi_ok)
    Button btn_generate_qr;
    @ViewInject(id = R.id.ep_input_wifi_name)
    TextView tx_current_wifi;
    @ViewInject(id = R.id.ep_input_wifi_password)
    EPClearEditText edit_wifi_pwd;
    @ViewInject(id = R.id.ep_tx_change_wifi, click = "OnCancelClick")
    TextView text_change;
    @ViewInject(id = R.id.ep_tx_chodev_middle)
    TextView tx_middle_title;
    @ViewInject(id = R.id.ep_lr_qr_left, click = "OnCancelClick")
    RelativeLayout btn_back;
    @ViewInject(id = R.id.ep_lr_qr_right, click = "OnCancelClick")
    RelativeLayout btn_cancel;
    @ViewInject(id = R.id.ep_tx_sound_wave, click = "OnCancelClick")
    TextView txSoundWave;

    /**
     * Created on the first resume without Wi-Fi and reused on later ones, so repeated resumes
     * never stack several dialogs.
     */
    private EPNotifyCommonDialog appleDialog;
    /**
     * Only set in onResume while Wi-Fi is connected; stays null if the screen was never resumed
     * with Wi-Fi, which onClick checks before generating a code.
     */
    private String wifi_ssid;
    /**
     * Written on the UI thread in onClick before the task is queued, then read by QRRunnable on
     * the worker thread.
     */
    private String wifi_password;
    private String deviceInfoType;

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
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_activity_connect_wifi);
        EPNavHelpUtils.initState(this);
        btn_generate_qr.setOnClickListener(this);
        btn_cancel.setVisibility(View.GONE);
        tx_middle_title.setText(R.string.ep_tx_device_add);

        // The camera type chosen before; it is forwarded unchanged to the sound-wave and QR screens.
        deviceInfoType = getIntent().getStringExtra("devType");
    }

    /**
     * Runs on every return to the screen, including coming back from the settings page opened by
     * the change-Wi-Fi link, so the SSID and prefilled password are re-read each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        //wifi信息
        if(!EPCommonMethod.isWifiConnected(this)){
            showDialog();
        }else{
            //获取当前连接的wifi名称
            wifi_ssid = getConnectWifiSsid();

            //去掉SSID两端的引号
            if (wifi_ssid.startsWith("\"")) {
                wifi_ssid = wifi_ssid.substring(1);
                if (wifi_ssid.endsWith("\"")) {
                    wifi_ssid = wifi_ssid.substring(0, wifi_ssid.length() - 1).trim();
                }
            }
            //显示wifi名称
            tx_current_wifi.setText(wifi_ssid);

            // 取出本地的wifi密码填充进去
            String savedPassword = EPUtilsClass.getWifiStorage(wifi_ssid);
            // With no saved password the field is left as it is. A saved one replaces whatever the
            // user had typed before leaving the screen.
            if (!savedPassword.isEmpty()){
                edit_wifi_pwd.setText(savedPassword);
            }

        }

    }

    /**
     *  未连通wifi
     */
    private void showDialog() {
        // Both dialog buttons only dismiss it; the user has to fix Wi-Fi outside the dialog, for
        // example through the change-Wi-Fi link.
        if (null == appleDialog) {
            appleDialog = new EPNotifyCommonDialog(this, R.string.ep_tx_wifi_connect, R.string.ep_know, -1, R.color.ep_color_common_first, 0);
            appleDialog.setCanceledOnTouchOutside(false);
            appleDialog.setCancelable(false); //使得点击编辑框之外和返回键无效
            appleDialog.setClicklistener(new EPNotifyCommonDialog.ClickListenerInterface() {
                @Override
                public void doFirst() {
                    if (null != appleDialog && appleDialog.isShowing()) {
                        appleDialog.dismiss();
                    }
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

    /**
     * 去设置手机的wifi
     */
    private void goToWifiSet() {
        // Above API 10 this opens the general Settings screen, and on older devices the wireless
        // settings screen. onResume refreshes the SSID when the user comes back.
        Intent intent;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            intent = new Intent(Settings.ACTION_SETTINGS);
        } else {
            intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        }
        startActivityForResult(intent, 100);
    }

    private void dismissDialog(){
        if(null != appleDialog && appleDialog.isShowing()){
            appleDialog.dismiss();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void OnCancelClick(View view) {
        switch (view.getId()) {
            case R.id.ep_tx_change_wifi:
                goToWifiSet();
                break;
            case R.id.ep_lr_qr_left:
                finish();
                break;
            case R.id.ep_tx_sound_wave:
                // Debounces repeated taps so only one sound-wave pairing screen is started.
                if (!EPNoFastClickUtils.isFastClick()){
                    Intent intent = new Intent(this,EPActivityAddDevSound.class);
                    intent.putExtra("devType",deviceInfoType);
                    startActivity(intent);
                }
                break;
        }
    }


    /**
     * Returns the raw SSID as reported by WifiManager, so it may still carry surrounding quotes;
     * onResume strips them.
     */
    private String getConnectWifiSsid(){
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }

    /**
     * 生成二维码
     */
    private Bitmap generateQRMap(){
        EPUtilsClass.setWifiStorage(wifi_ssid,wifi_password);
        //创建生成二维码图片
      return  BrinovioQRCode.generateQRCode(this,wifi_ssid,wifi_password,EPUtilsClass.getToken());

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ep_btn_wifi_ok:
                //获取wifi名字和密码
                if(!EPNoFastClickUtils.isFastClick()){
                    wifi_password = edit_wifi_pwd.getText().toString().trim();
                    // With no SSID read, a toast is shown instead of generating a code.
                    if(null != wifi_ssid && !wifi_ssid.isEmpty()){
                        // Disabled so a second tap cannot queue another generation while one is
                        // running; QRRunnable turns it back on.
                        btn_generate_qr.setClickable(false);
                        EPApplication.getInstance().getExecutor().execute(new EPPriorityExecutor.EPPriorityRunnable(EPPriorityExecutor.EPRunnablePriority.HIGH,new QRRunnable()));
                    }else{
                        //提示错误
                        ShowToast.makeTextAnim(this, R.string.ep_tx_wifi_input_error, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
                    }
                }
                break;
        }

    }


    /**
     * Worker-side half of QR generation; only the bitmap work happens here, and every view update
     * is posted back to the UI thread.
     */
    private class QRRunnable implements Runnable {
        @Override
        public void run() {
            final Bitmap bitmap = generateQRMap();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Re-enabled whether or not generation succeeded; a null bitmap leaves the
                    // user on this screen to try again.
                    btn_generate_qr.setClickable(true);
                    // 显示二维码
                    if (null != bitmap){
                        EPAddDevQRActivity.intentTo(EPConWiInputSerialActivity.this, bitmap, deviceInfoType);
                    }
                }
            });

        }
    }


}
