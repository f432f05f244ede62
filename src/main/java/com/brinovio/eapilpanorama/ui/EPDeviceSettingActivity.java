package com.brinovio.eapilpanorama.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.annotation.IdRes;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.brinovio.alarmpush.BrinovioAlarmPushTools;
import com.brinovio.core.BrinovioWeakHandler;
import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.core.EPApplication;
import com.brinovio.eapilpanorama.dao.EPAlertTurn;
import com.brinovio.eapilpanorama.dao.EPDownLoadTimeDao;
import com.brinovio.eapilpanorama.dao.EPPlayerMartixDao;
import com.brinovio.eapilpanorama.dao.EPShareCaremaInfo;
import com.brinovio.eapilpanorama.dao.EPShutDownDao;
import com.brinovio.eapilpanorama.dao.EPTypeBean;
import com.brinovio.eapilpanorama.dao.LangTaoDeviceInfoAll;
import com.brinovio.eapilpanorama.dao.LangTaoResultDao;
import com.brinovio.eapilpanorama.dao.LangTaoVRequestDao;
import com.brinovio.eapilpanorama.dao.LangTaoVersionInfoDao;
import com.brinovio.eapilpanorama.dao.PlayerMatrixState;
import com.brinovio.eapilpanorama.dao.ResultTypeDao;
import com.brinovio.eapilpanorama.pickerview.Util;
import com.brinovio.eapilpanorama.services.EPRemoteDeviceInfoService;
import com.brinovio.eapilpanorama.utility.EPCommonMethod;
import com.brinovio.eapilpanorama.utility.EPUtilsClass;
import com.brinovio.eapilpanorama.utility.ShowToast;
import com.brinovio.eapilpanorama.utility.dialog.AppleDialog;
import com.brinovio.eapilpanorama.utility.dialog.EPDeviceLoadingDialog;
import com.brinovio.eapilpanorama.utility.dialog.EPFirmDownLoadDialog;
import com.brinovio.eapilpanorama.utility.dialog.EPFirmUpdateLoadingDialog;
import com.brinovio.eapilpanorama.utility.dialog.EPNotifyCommonDialog;
import com.brinovio.eapilpanorama.utility.network.EPStringRequest;
import com.brinovio.eapilpanorama.utility.utils.EPNoFastClickUtils;
import com.brinovio.lib.BrinovioRenderSDK;
import com.google.gson.Gson;
import com.langtao.gsdk.entry.FirmwareVersionBean;
import com.langtao.gsdk.protocol._TLV_V_VersionProgressResponse;
import com.langtao.gsdk.utils.RC4_Base64_encode_decode;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.annotation.view.ViewInject;
import org.brinovio.master.core.EPActivityManager;
import org.brinovio.master.http.BrinovioGsonRequest;
import org.brinovio.master.http.BrinovioUIDataListener;
import org.brinovio.master.ui.EPToggleButton;

/**
 * Holds the UI and session state for a single camera from onCreate to onDestroy; almost all
 * mutable state lives in fields shared by the click handlers, the service callback, the background
 * parser and DeviceHandler.
 */
public class EPDeviceSettingActivity extends BrinovioActivity
{
    //登出广播过滤器
    private IntentFilter logoutFilter = null;
    /**
     * The annotation binds the view by id and names onClick as its click handler; onClick then
     * switches on the view id to pick the action.
     */
    @ViewInject(id = R.id.epl_device_setting_name,click = "onClick")
    private LinearLayout btn_setName;
    @ViewInject(click = "onClick",id = R.id.epl_device_setting_rel)
    private LinearLayout lr_resl;
    @ViewInject(click = "onClick",id = R.id.epl_device_rotation)
    private LinearLayout lr_device_rotation;
    @ViewInject(click = "onClick",id = R.id.epl_device_download_time)
    private LinearLayout epl_download_time;
    @ViewInject(click = "onClick",id = R.id.epl_device_setting_update)
    private LinearLayout lr_update;
    @ViewInject(click = "onClick",id = R.id.ep_lr_sys_setting_close)
    private RelativeLayout closeButton;
    @ViewInject(click = "onClick",id = R.id.ep_btn_delete_device)
    private Button deleteButton;
    @ViewInject(id = R.id.ep_img_device_setting_version)
    private TextView tx_current_version;
    @ViewInject(id = R.id.ep_img_device_setting_update)
    private TextView tx_version;
    @ViewInject(id = R.id.ep_tx_pano_download_time)
    private TextView tx_download_time;
    @ViewInject(id = R.id.ep_tx_pano_rotation_show)
    private TextView tx_rotation;
    @ViewInject(id = R.id.ep_tx_pano_name_show)
    private TextView tx_pano_name;
    /**
     * No click handler is bound here; its visibility follows the camera wake state, VISIBLE for
     * "wake_up" and GONE otherwise, so calibration is offered only while the camera is awake.
     */
    @ViewInject(id = R.id.epl_device_setting_auto)
    private LinearLayout epl_setting_auto;
    @ViewInject(click = "onClick",id = R.id.epl_storage_card_management)
    private LinearLayout lr_storage_card_management;
    @ViewInject(click = "onClick",id = R.id.epl_device_auto)
    private LinearLayout lr_auto_calbrate;
    @ViewInject(click = "onClick",id = R.id.epl_device_motion)
    private LinearLayout lr_motion;
    @ViewInject(click = "onClick",id = R.id.epl_device_video_share)
    private LinearLayout epl_viedio_share;
    @ViewInject(id = R.id.ep_tx_pano_alarm_tog)
    private TextView tx_alarm;
    @ViewInject(id = R.id.ep_tx_device_video_share_close)
    private TextView tx_share_open;
    @ViewInject(id = R.id.ep_tx_tf_user_content)
    private TextView tx_tf_content;
    /**
     * The toggles get their starting on/off state in onCreate or the GET_ALL_CAMERA_STATUS handler
     * before onToggleChangedListener is attached to them.
     */
    @ViewInject(id = R.id.ep_view_toggle_audio)
    private EPToggleButton tog_audio;
    @ViewInject(id = R.id.ep_view_toggle_night)
    private EPToggleButton tog_night;
    @ViewInject(id = R.id.ep_view_toggle_pano)
    private EPToggleButton tog_pano;
    @ViewInject(id = R.id.ep_view_toggle_timestamp)
    private EPToggleButton tog_timeStamp;
    @ViewInject(id = R.id.ep_view_toggle_video)
    private EPToggleButton tog_video;

    /**
     * Stays null until onServiceConnected runs, so paths that can run before the binding completes
     * check it first.
     */
    private EPRemoteDeviceInfoService deviceInfoService;
    /**
     * Each confirm dialog is built on its first use and then reused; their click listeners are
     * attached once, when they are built.
     */
    private AppleDialog upgradeDialog,delDialog,delTFDialog;
    /**
     * Device snapshot from the "infoAll" intent extra, later replaced by the edited copy that the
     * alarm settings page returns; it is copied into deviceInfoAll only after the motion-detection
     * reply reports a code of 0 or more.
     */
    private LangTaoDeviceInfoAll infoAll;
    /**
     * Used on the main thread and on request listener threads for the version request and the
     * share-count and version replies; background device replies use replyGson instead.
     */
    private Gson gson = new Gson();
    /**
     * Guards replyGson, because EPCastRunnable instances run on executor threads and can overlap;
     * both this lock and replyGson are created in onCreate before the service is bound.
     */
    private Lock gsonLock;
    private Gson replyGson;
    /**
     * When this is null, the rotation selector pre-checks the "up" entry.
     */
    private EPPlayerMartixDao martixDao = null;
    /**
     * Filled from the render SDK in initView, then changed by the rotation selector and pushed
     * back to the SDK, so the renderer and this object stay in step.
     */
    private PlayerMatrixState playerMatrixState = new PlayerMatrixState();
    /**
     * Created in onServiceConnected and used by versionListener to decode the fields of the
     * version reply.
     */
    private RC4_Base64_encode_decode decoder;
    /**
     * Per-gid download-time record loaded or created by initDownloadTime; the download-time
     * selector changes its time and writes it back to the database.
     */
    private EPDownLoadTimeDao downLoadTimeDao;

    private LocalBroadcastManager localBroadcastManager;
    private LangTaoVersionInfoDao remoteVersionDao;
    private LangTaoVRequestDao versionReqDao;
    /**
     * The device state currently shown; the toggle handlers require it to be non-null and use it
     * to restore a toggle when a command fails.
     */
    private LangTaoDeviceInfoAll deviceInfoAll = null;
    private EPFirmDownLoadDialog downLoadDialog;
    private EPFirmUpdateLoadingDialog loadingDialog,resultDialog,successDialog;
    private EPDeviceLoadingDialog deviceLoadingDialog;
    private EPNotifyCommonDialog wifiCommonDialog;
    private LiveRunnable liveRunnable;
    /**
     * Non-null only while deviceReceiver is registered through LiveRunnable; deviceReceiver clears
     * it after it unregisters itself, and onDestroy checks it before unregistering.
     */
    private IntentFilter deviceStatusFilter = null;
    /**
     * newVersion holds the newest firmware label (dots turned into underscores when it comes from
     * the intent), and matrix is the comma-joined render matrix that is returned to the caller.
     */
    private String uuid,panoName,gid,device_version,newVersion,matrix;
    private ServiceConnection infoConnection;
    private DeviceHandler handler;
    /**
     * Backing list for the bottom wheel selector, cleared and refilled each time a selector opens.
     */
    private ArrayList<EPTypeBean> mList;
    /**
     * pendingCommand is one slot naming the last device command sent; onDeviceResult reads it to
     * decide how to parse the next reply. downloadTimeIndex is 0, 1 or 2 for 30 s, 1 min and 2
     * min.
     */
    private int pendingCommand = 0,downloadTimeIndex;
    /**
     * Value sent with the last device toggle; on a success reply DeviceHandler writes it into
     * deviceInfoAll, for example "on"/"off" for the notices or "true"/"false" for night mode.
     */
    private String newValue = "";
    private LangTaoDeviceInfoAll.EPDetectPerid newPerid = null;
    private String newArea = null;
    /**
     * hasCard gates TF clearing and is set from a non-zero total card size; hasClearCard becomes
     * true after a successful clear and is returned to the caller as "clearTF".
     */
    private boolean hasCard = false,hasClearCard = false;
    /**
     * Card sizes parsed from the size strings after their two-character unit suffix is cut off.
     */
    private float cardUsed,cardTotal;
    /**
     * From the "inner" extra; when true, calibration returns to the caller, otherwise a same-WiFi
     * notice is shown.
     */
    private  boolean isInnerIp = false;
    /**
     * Number of users the camera is shared with, shown as "n/2"; it keeps its last value when the
     * query fails.
     */
    private int shareCount = 0;

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }


    /**
     * Teardown order matters: dialogs are dismissed first so none outlives the window, then the
     * service is unbound, then the local receivers are removed.
     */
    @Override
    protected void onDestroy()
    {
        //关闭下载dialog
        dismissDialog();
        //解绑服务
        unbindLocal();
        //销毁广播
        if(localBroadcastManager != null && logoutReceiver != null)
        {
            // logoutReceiver is set at declaration, so this unregister runs whenever the broadcast
            // manager still exists.
            localBroadcastManager.unregisterReceiver(logoutReceiver);
        }
        // deviceReceiver is unregistered only when deviceStatusFilter shows that LiveRunnable
        // registered it and it has not already removed itself.
        if(localBroadcastManager != null && deviceStatusFilter != null)
        {
            localBroadcastManager.unregisterReceiver(deviceReceiver);
            localBroadcastManager = null;
        }
        // Removes a LiveRunnable that is still pending, so it cannot register deviceReceiver after
        // the activity is gone.
        if(handler != null && liveRunnable != null)
        {
            handler.removeCallbacks(liveRunnable);
        }
        // Drops this activity's own reference to the service callback before the superclass
        // teardown.
        callback = null;
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return super.onTouchEvent(event);
    }

    /**
     * Reads the device identity and state from the intent, fills the views from any snapshot it
     * carries, and then wires the toggles, the logout receiver, the parsing lock, the handler and
     * the service binding.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_activity_device_setting);
        //设备UUID
        uuid = getIntent().getStringExtra("uuid");
        //设备名称
        panoName = getIntent().getStringExtra("name");
        //设备Gid
        gid = getIntent().getStringExtra("gid");
        //设备版本
        device_version = getIntent().getStringExtra("device_version");
        boolean isNew = getIntent().getBooleanExtra("isNew",false);
        newVersion = getIntent().getStringExtra("new_version");
        //时间戳
        boolean isShowTimeStamp = getIntent().getBooleanExtra("show_time",false);
        matrix = getIntent().getStringExtra("matrix");
        isInnerIp = getIntent().getBooleanExtra("inner",false);
        // Dots become underscores, so "1.2.3" is shown as "1_2_3", the same form used for the
        // version text elsewhere on this page.
        if(newVersion != null && !newVersion.isEmpty())
        {
            newVersion = newVersion.replace(".","_");
        }
        // "isNew" true means the device already runs the newest firmware, so the update row is
        // disabled even when a new_version string was passed.
        if(!isNew && newVersion != null && !newVersion.isEmpty())
        {
            tx_version.setText(getResources().getString(R.string.ep_tx_new_grade,newVersion));
            lr_update.setClickable(true);

        }
        else
        {
            tx_version.setText(R.string.ep_tx_pano_device_newest);
            lr_update.setClickable(false);
        }
        if(device_version != null)
        {
            tx_current_version.setText(device_version);
        }
        if(isShowTimeStamp)
        {
            tog_timeStamp.setToggleOn();
        }
        // With a snapshot in the intent the page fills at once; without one, the loading dialog
        // stays up until the GET_ALL_CAMERA_STATUS reply reaches DeviceHandler.
        if(getIntent().getSerializableExtra("infoAll") != null)
        {
            infoAll = (LangTaoDeviceInfoAll) getIntent().getSerializableExtra("infoAll");
            deviceInfoAll = infoAll;
            if(deviceInfoAll != null)
            {
                String used_space = deviceInfoAll.getDESC().getUsed_space();
                String total_space = deviceInfoAll.getDESC().getTotal_space();
                // Drops the last two characters, the unit, before parsing: "512MB" gives 512.0 and
                // "29.7GB" gives 29.7.
                cardUsed = Float.valueOf(used_space.substring(0,used_space.length()-2));
                cardTotal = Float.valueOf(total_space.substring(0,total_space.length()-2));
                // A total of zero is read as "no card": the label says so and TF clearing is
                // blocked through hasCard.
                if(cardTotal==0.0)
                {
                    tx_tf_content.setText(R.string.ep_tf_empty);
                    hasCard = false;
                }
                else
                {
                    // The unit of the used size picks the format, and Math.rint returns a double.
                    // Example: used "512MB" with total "29.7GB" shows "512.0MB/30.0G"; a used size
                    // in KB shows "0MB/30.0G"; anything else is taken as gigabytes.
                    if(used_space.contains("MB"))
                    {
                        tx_tf_content.setText(Math.rint(cardUsed)+"MB/"+Math.rint(cardTotal)+"G");
                    }
                    else if(used_space.contains("KB"))
                    {
                        tx_tf_content.setText("0MB/"+Math.rint(cardTotal)+"G");
                    }
                    else
                    {
                        tx_tf_content.setText(Math.rint(cardUsed)+"G/"+Math.rint(cardTotal)+"G");
                    }
                    hasCard = true;
                }
                // The status fields are applied only when the snapshot's code is not -1; otherwise
                // the toggles keep their default state.
                if(deviceInfoAll.getCODE() != -1)
                {
                    if(deviceInfoAll.getDESC().getCamera_status().equals("wake_up"))
                    {
                        // The service is bound only at the end of onCreate, so the field is still
                        // null here; the service session is started in onServiceConnected instead.
                        if(deviceInfoService != null)
                        {
                            deviceInfoService.start(gid,"admin","admin",0);
                        }
                        tog_pano.setToggleOn();
                        epl_setting_auto.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        tog_pano.setToggleOff();
                        epl_setting_auto.setVisibility(View.GONE);
                    }
                    if(deviceInfoAll.getDESC().getTalking_notice().equals("on"))
                    {
                        tog_audio.setToggleOn();
                    }
                    if(deviceInfoAll.getDESC().getWatching_notice_status().equals("on"))
                    {
                        tog_video.setToggleOn();
                    }
                    if(deviceInfoAll.getDESC().getIct_status().equals("auto"))
                    {
                        tog_night.setToggleOn();
                    }
                    // A missing or empty sensitivity, or a parsed value of 0 or less, shows alarm
                    // off; for example "3" shows on and "0" shows off. Integer.parseInt throws on
                    // text that is not numeric.
                    if(deviceInfoAll.getDESC().getSensitivity() != null && !deviceInfoAll.getDESC().getSensitivity().isEmpty())
                    {
                        if(Integer.parseInt(deviceInfoAll.getDESC().getSensitivity())<=0)
                        {
                            tx_alarm.setText(R.string.ep_alarm_close);
                        }
                        else
                        {
                            tx_alarm.setText(R.string.ep_alram_open);
                        }
                    }
                    else
                    {
                        tx_alarm.setText(R.string.ep_alarm_close);
                    }
                }

            }

        }
        else
        {
            showLoadingDialog();
        }
        // The listeners are attached only after the starting states above are applied; the
        // timestamp toggle is included here but not in the DeviceHandler re-registration.
        tog_night.setOnToggleChanged(onToggleChangedListener);
        tog_pano.setOnToggleChanged(onToggleChangedListener);
        tog_audio.setOnToggleChanged(onToggleChangedListener);
        tog_video.setOnToggleChanged(onToggleChangedListener);
        tog_timeStamp.setOnToggleChanged(onToggleChangedListener);
        //登出广播初始化
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        logoutFilter = new IntentFilter("EP_MESSAGE_LOGOUT");
        localBroadcastManager.registerReceiver(logoutReceiver,logoutFilter);
        // The lock, the reply Gson and the handler must exist before bindLocal, because replies
        // can arrive as soon as the service is connected.
        gsonLock = new ReentrantLock();
        replyGson = new Gson();
        handler = new DeviceHandler(this);
        bindLocal();

    }

    /**
     * initView runs on every resume, so the share count, download time, name and matrix refresh
     * after returning from a child page.
     */
    @Override
    public void onResume()
    {
        initView();
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState)
    {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dispatches clicks by view id; the EPNoFastClickUtils.isFastClick guards drop repeated taps
     * so a child page or result is not started twice.
     */
    public void onClick (View view)
    {
        switch (view.getId())
        {
            // Opens alarm settings with the current snapshot; the edited copy comes back through
            // onActivityResult with RETURN_PERID_AREA and is sent to the device there.
            case R.id.epl_device_motion:
                if (!EPNoFastClickUtils.isFastClick()) {
                //移动侦测
                    Intent intent = new Intent(EPDeviceSettingActivity.this,EPActicityAlarmSetting.class);
                    intent.putExtra("info",deviceInfoAll);
                    intent.putExtra("gid",gid);
                    startActivityForResult(intent,EPResultCode.RETURN_PERID_AREA);
                }
                break;
            case R.id.epl_device_sensibility:
                showSelector(R.id.epl_device_sensibility);
                break;
            // The new name comes back under "dev" through CHANGE_VALUE and updates panoName, which
            // is later returned to the caller.
            case R.id.epl_device_setting_name:
                //修改名称
                if (!EPNoFastClickUtils.isFastClick())
                {
                    Intent intent = new Intent(this, EPNamedCUActivity.class);
                    intent.putExtra("uuid", uuid);
                    intent.putExtra("type", EPResultCode.NAME_CODE);
                    startActivityForResult(intent, EPResultCode.CHANGE_VALUE);
                }
                break;
            // Needs the loaded snapshot for the SSID and WiFi quality; before it loads, the tap
            // does nothing.
            case R.id.epl_device_setting_rel:
                //WIFI设置
                if(deviceInfoAll != null)
                {
                    String wifi_name = deviceInfoAll.getDESC().getSsid();
                    String wifi_quality = deviceInfoAll.getDESC().getWifi_quality();
                    Intent intent_wifi = new Intent(this, EPWIFISettingActivity.class);
                    intent_wifi.putExtra("wifi_name",wifi_name);
                    intent_wifi.putExtra("wifi_quality",wifi_quality);
                    startActivity(intent_wifi);
                }
                break;
            // lr_update is clickable only after a newer version is known. The upgrade itself
            // starts in DeviceClickListener.doCancel, not in doConfirm.
            case R.id.epl_device_setting_update:
                //使用IOTC接口升级
                if (upgradeDialog == null)
                {
                    upgradeDialog = new AppleDialog(this, R.string.ep_tx_upgrade_camera,
                            R.string.ep_tx_upgrade, R.string.ep_tx_cancel, "");
                    upgradeDialog.setFirstColor(R.color.ep_theme_color);
                    upgradeDialog.setCancelable(false);
                    upgradeDialog.setCanceledOnTouchOutside(false);
                    upgradeDialog.setSecondColor(R.color.red);
                    upgradeDialog.setClicklistener(new DeviceClickListener());
                }
                upgradeDialog.show();
                break;
            case R.id.epl_device_rotation:
                //旋转
                showSelector(R.id.epl_device_rotation);
                break;
            // On the inner network the page closes with result type 1 so the caller can run
            // calibration; otherwise a notice is shown whose two buttons only dismiss it.
            case R.id.epl_device_auto:
                if (!EPNoFastClickUtils.isFastClick()) {
                //校准
                if(isInnerIp)
                {
                    Intent intent = new Intent();
                    intent.putExtra("dev",panoName);
                    intent.putExtra("type",1);
                    // The same extras as the close path are sent, so the caller sees the current
                    // name, matrix, card-cleared flag and camera status whichever way the page
                    // closes.
                    intent.putExtra("clearTF",hasClearCard);
                    intent.putExtra("matrix",matrix);
                    if(deviceInfoAll != null && deviceInfoAll.getDESC() != null && deviceInfoAll.getDESC().getCamera_status() != null)
                    {
                        intent.putExtra("isClose",deviceInfoAll.getDESC().getCamera_status());
                    }
                    setResult(RESULT_OK,intent);
                    finish();
                }
                else
                {
                    if(wifiCommonDialog == null)
                    {
                        wifiCommonDialog = new EPNotifyCommonDialog(this,R.string.ep_wifi_must_same,R.string.ep_know,-1,R.color.ep_theme_color,0);
                        wifiCommonDialog.setCancelable(false);
                        wifiCommonDialog.setCanceledOnTouchOutside(false);
                        wifiCommonDialog.setClicklistener(new EPNotifyCommonDialog.ClickListenerInterface() {
                            @Override
                            public void doFirst()
                            {
                                if(wifiCommonDialog != null)
                                {
                                    if(wifiCommonDialog.isShowing())
                                    {
                                        wifiCommonDialog.dismiss();
                                    }
                                }
                            }

                            @Override
                            public void doSecond() {
                                if(wifiCommonDialog != null) {
                                    if(wifiCommonDialog.isShowing())
                                    {
                                        wifiCommonDialog.dismiss();
                                    }
                                }
                            }
                        });
                    }
                    wifiCommonDialog.show();
                }
                }
                break;
            case R.id.epl_device_download_time:
                showSelector(R.id.epl_device_download_time);
                break;
            // Clearing needs a card (hasCard). As with the device-delete dialog, the doCancel
            // callback is the one that performs the action, and pendingCommand is set before
            // deleteTFCard so the reply is parsed as DELETE_TF.
            case R.id.epl_storage_card_management:
                //TF卡管理
                if (!EPNoFastClickUtils.isFastClick()) {
                    if(hasCard)
                    {
                        if(delTFDialog == null)
                        {
                            delTFDialog = new AppleDialog(this, R.string.ep_tx_if_delete_local,
                                    R.string.ep_tx_clearall_tf, R.string.cancel, "");
                            delTFDialog.setCanceledOnTouchOutside(false);
                            delTFDialog.setFirstColor(R.color.red);
                            delTFDialog.setClicklistener(new AppleDialog.ClickListenerInterface() {
                                @Override
                                public void doConfirm() {
                                    if(delTFDialog != null) {
                                        delTFDialog.dismiss();

                                    }
                                }

                                @Override
                                public void doCancel() {
                                    if(delTFDialog != null) {
                                        delTFDialog.dismiss();

                                    }
                                    showLoadingDialog();
                                    if(deviceInfoService != null)
                                    {
                                        pendingCommand = EPResultCode.DELETE_TF;
                                        deviceInfoService.deleteTFCard(gid);
                                    }
                                    else
                                    {
                                        ShowToast.makeTextAnim(EPDeviceSettingActivity.this, R.string.ep_tx_delete_TF_failed,
                                                Toast.LENGTH_SHORT, R.style.anim_view,R.drawable.ep_shape_toast__bg);
                                        deviceLoadingDialog.dismiss();
                                    }
                                }
                            });
                        }
                        delTFDialog.show();
                    }
                    else
                    {
                        ShowToast.makeTextAnim(EPDeviceSettingActivity.this, R.string.ep_tf_empty,
                                2000, R.style.anim_view,R.drawable.ep_shape_toast__bg);
                    }
                }
                break;
            // The share page is started without a request code; share counts refresh through
            // initView when this page resumes.
            case R.id.epl_device_video_share:
                //视频分享
                {
                    Intent intent = new Intent(this, EPActivityVidioShare.class);
                    intent.putExtra("uuid",uuid);
                    startActivity(intent);
                }
                break;
            // Deleting runs in two steps: delCameraCallback unbinds the device through the
            // service, and DeviceHandler then removes it on the server with deleteDeviceByUUID.
            case R.id.ep_btn_delete_device:
                //删除设备
                if(delDialog == null)
                {
                    delDialog = new AppleDialog(this, R.string.ep_tx_if_delete_camera,
                            R.string.ep_tx_delete, R.string.ep_tx_cancel, "");
                    delDialog.setCanceledOnTouchOutside(false);
                    delDialog.setBold(true);
                    delDialog.setFirstColor(R.color.red);
                    delDialog.setClicklistener(delCameraCallback);
                }
                delDialog.show();
                break;
            // Result type 0 tells the caller this is a plain close, as opposed to type 1 for
            // calibration.
            case R.id.ep_lr_sys_setting_close:
                if (!EPNoFastClickUtils.isFastClick())
                {
                //关闭设置页并返回结果
                    Intent intent = new Intent();
                    intent.putExtra("type",0);
                    intent.putExtra("dev",panoName);
                    intent.putExtra("clearTF",hasClearCard);
                    intent.putExtra("matrix",matrix);
                    if(deviceInfoAll != null && deviceInfoAll.getDESC() != null && deviceInfoAll.getDESC().getCamera_status() != null)
                    {
                        intent.putExtra("isClose",deviceInfoAll.getDESC().getCamera_status());
                    }
                    setResult(RESULT_OK,intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The back key sets the same result as the close button; the default back handling in the
     * superclass then finishes the page with that result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            Intent intent = new Intent();
            intent.putExtra("dev",panoName);
            intent.putExtra("type",0);
            intent.putExtra("clearTF",hasClearCard);
            intent.putExtra("matrix",matrix);
            if(deviceInfoAll != null && deviceInfoAll.getDESC() != null && deviceInfoAll.getDESC().getCamera_status() != null)
            {
                intent.putExtra("isClose",deviceInfoAll.getDESC().getCamera_status());
            }
            setResult(RESULT_OK,intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets the pending kind before the request, so the reply in onDeviceResult is parsed as a full
     * status snapshot.
     */
    private void getDeviceAllStatus()
    {
        if (deviceInfoService != null)
        {
            //获取全部状态及信息
            //用于返回校验
            pendingCommand = EPResultCode.GET_ALL_CAMERA_STATUS;
            deviceInfoService.getDeviceInfoAll(gid, "admin", "admin", 0);
        }
    }

    /**
     * Refreshes the items that can change while the page is in the background, then aligns the
     * renderer with the stored matrix string.
     */
    public void initView()
    {
        getShareCount();
        initDownloadTime();
        tx_pano_name.setText(panoName);
        // The render SDK's current state is read first, so fields not overwritten below keep the
        // renderer's values.
        BrinovioRenderSDK.getInstace().getPlayerMatrixState(playerMatrixState);
        if(matrix != null && !matrix.isEmpty())
        {
            // A stored matrix replaces the current one and resets depth and angles; its type 0
            // means camera up, anything else camera down, and the same ball range is set as in the
            // rotation selector.
            playerMatrixState.setMat(EPCommonMethod.getMatrix(matrix));
            playerMatrixState.setTranslateZ(1.9f);
            playerMatrixState.setLat(0.0f);
            playerMatrixState.setLon(0.0f);
            if(EPCommonMethod.getMatrixType(matrix) == 0)
            {
                tx_rotation.setText(R.string.ep_tx_camera_up);
            }
            else
            {
                tx_rotation.setText(R.string.ep_tx_camera_down);
            }
            BrinovioRenderSDK.getInstace().setPlayerMatrixState(playerMatrixState);
            BrinovioRenderSDK.getInstace().renderSetBallPosRange(1.0f,4.0f,3.0f);
        }
    }

    /**
     * Request codes share values with the command codes in EPResultCode, which is harmless because
     * they are only compared inside this switch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case EPResultCode.CHANGE_VALUE:
                if (resultCode == RESULT_OK)
                {
                    panoName = data.getStringExtra("dev");
                    tx_pano_name.setText(panoName);
                }
                break;
            case EPResultCode.RETURN_PERID_AREA://移动侦测
                if(resultCode == RESULT_OK)
                {
                    // The edited snapshot replaces infoAll but not deviceInfoAll; DeviceHandler
                    // promotes it only when the reply code is 0 or more.
                    infoAll = (LangTaoDeviceInfoAll) data.getSerializableExtra("infoAll");
                    pendingCommand = EPResultCode.SET_SENSITIVITY_IDLE2;
                    // push_alarm goes through Boolean.parseBoolean, so any text other than "true"
                    // (any case) sends false; the sensitivity, period and area strings are passed
                    // through as they are.
                    deviceInfoService.setMotionDetection(Boolean.parseBoolean(infoAll.getDESC().getPush_alarm()),
                            infoAll.getDESC().getSensitivity(),
                            infoAll.getDESC().getDetecting_period(),infoAll.getDESC().getDetecting_area(),
                            gid,"admin","admin",0);
                    showLoadingDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Binds the device-info service with BIND_AUTO_CREATE; once it is connected, the decoder is
     * created, the service session is started and the callback is registered, and a snapshot is
     * fetched only when none came with the intent.
     */
    private void bindLocal()
    {
        Intent intent = new Intent(this, EPRemoteDeviceInfoService.class);
        infoConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                //获取服务实例
                deviceInfoService = ((EPRemoteDeviceInfoService.EPRemoteDeviceInfoBinder) service).getService();
                decoder = new RC4_Base64_encode_decode();
                deviceInfoService.start(gid,"admin","admin",0);
                deviceInfoService.setDeviceInfoCallback(callback);
                //获取设备信息
                if(infoAll == null)
                {
                    // infoAll is null only when the intent carried no snapshot, so this fetch is
                    // what fills the page in that case.
                    getDeviceAllStatus();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        bindService(intent,infoConnection,BIND_AUTO_CREATE);
    }

    /**
     * The dialog is created once and reused; outside touches do not close it, and cancelling it
     * with back finishes the whole page.
     */
    private void showLoadingDialog()
    {
        if(deviceLoadingDialog == null)
        {
            deviceLoadingDialog = new EPDeviceLoadingDialog(this);
            deviceLoadingDialog.setCanceledOnTouchOutside(false);
            deviceLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    finish();
                }
            });
        }
        deviceLoadingDialog.show();
    }

    /**
     * Clearing infoConnection makes a second call a no-op, since both logoutReceiver and onDestroy
     * call this and Android throws when a connection that is not bound is unbound.
     */
    private void unbindLocal()
    {
        if(infoConnection != null)
        {
            unbindService(infoConnection);//解绑服务
            infoConnection = null;
        }
    }

    //业务服务回调接口
    private EPRemoteDeviceInfoService.EPDeviceInfoCallback callback = new EPRemoteDeviceInfoService.EPDeviceInfoCallback()
    {
        // Every callback method except onDeviceResult moves its work to the UI thread;
        // onDeviceResult hands non-empty replies to the executor instead.
        @Override
        public void onUpgradeStatus(final int status)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(status == EPResultCode.loadDeviceInfo)
                    {
                        // Status code loadDeviceInfo makes the service load the device's firmware
                        // information, whose reply arrives in onDeviceInfo.
                        deviceInfoService.loadDeviceInfo();
                    }
                }
            });
        }

        @Override
        public void onUpgradeFailed(final int errCode)
        {

            // On failure the keep-alive and the upgrade are stopped, every upgrade dialog is
            // closed, and a new failure-style loading dialog is shown that can be closed by an
            // outside touch.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    //失败处理
                    if (deviceInfoService != null) {
                        deviceInfoService.closeKeepAlive();//关闭保持连接
                        deviceInfoService.stopUpgradeDevice(true);//停止升级
                    }
                    if (successDialog != null) {
                        successDialog.dismiss();
                        successDialog = null;
                    }
                    if (resultDialog != null) {
                        resultDialog.dismiss();
                        resultDialog = null;
                    }
                    if (downLoadDialog != null)
                    {
                        downLoadDialog.dismiss();
                    }
                    loadingDialog = new EPFirmUpdateLoadingDialog(EPDeviceSettingActivity.this, false, false);
                    loadingDialog.setCanceledOnTouchOutside(true);
                    loadingDialog.show();
                }
            });
        }

        @Override
        public void onDeviceInfo(final FirmwareVersionBean sender)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //显示本地当前版本后 获取新版本
                    if(sender != null)
                    {
                        if(versionReqDao == null)
                        {
                            versionReqDao = new LangTaoVRequestDao();
                        }
                        // A version query is built only when the device reports both a hardware
                        // version and a release time; the request body is the Gson JSON of
                        // versionReqDao, and its reply goes to versionListener.
                        if(sender.getHDVersion() != null && !sender.getHDVersion().isEmpty()
                                && sender.getReleaseTime() != null && !sender.getReleaseTime().isEmpty()) {
                            //设备App 版本
                            versionReqDao.setAppCom(sender.getAppCom());
                            //设备当前版本
                            versionReqDao.setHDVersion(sender.getHDVersion());
                            //发布时间
                            versionReqDao.setReleaseTime(sender.getReleaseTime());
                            //sol 组件
                            versionReqDao.setSolCom(sender.getSolCom());
                            //远程版本请求
                            requestNewVersion(gson.toJson(versionReqDao));
                            // Shows the version passed in the intent, not the version reported by
                            // the device.
                            tx_current_version.setText(device_version);
                        }
                    }
                }
            });

        }

        @Override
        public void onUpgradeProgress(final _TLV_V_VersionProgressResponse sender)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (downLoadDialog != null)
                    {
                        //升级进度百分比
                        int progress = Math.round(sender.currentLength * 1.0f / (sender.totalSize * 1.0f) * 100);
                        downLoadDialog.updateLoading(progress);
                        // Only an exact 100 ends the upgrade here: the session is stopped, a
                        // result dialog is shown, the new version is displayed and the update row
                        // is disabled.
                        if (progress == 100)
                        {
                            if (downLoadDialog != null)
                            {
                                downLoadDialog.dismiss();
                                downLoadDialog = null;
                            }
                            if(deviceInfoService != null)
                            {
                                deviceInfoService.closeKeepAlive();
                                deviceInfoService.stopUpgradeDevice(true);
                            }
                            resultDialog = new EPFirmUpdateLoadingDialog(EPDeviceSettingActivity.this, true, false);
                            resultDialog.show();
                            tx_current_version.setText(newVersion);
                            tx_version.setText(R.string.ep_tx_pano_device_newest);
                            lr_update.setClickable(false);
                            if(liveRunnable == null)
                            {
                                liveRunnable = new LiveRunnable();
                            }
                            // LiveRunnable runs after 60000 ms (60 s) and then starts listening
                            // for the device status broadcast that confirms the upgrade.
                            handler.postDelayed(liveRunnable, 60000);
                        }
                    }
                }
            });
        }

        @Override
        public void onDeviceResult(String transResult)
        {
            // The reply is matched to the last command by pendingCommand alone. A non-empty reply
            // is parsed off the UI thread; an empty reply is a failure, so the dialog is closed
            // and the affected toggle is reset from deviceInfoAll.
            switch (pendingCommand)
            {
                case EPResultCode.GET_ALL_CAMERA_STATUS:
                    if(!transResult.isEmpty())
                    {
                        // Parsing is moved to the app executor, and EPCastRunnable hands its
                        // result to DeviceHandler on the main thread.
                        EPApplication.getInstance().getExecutor().execute(new EPCastRunnable(transResult,EPResultCode.GET_ALL_CAMERA_STATUS));
                    }
                    else
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                deviceLoadingDialog.dismiss();
                                ShowToast.makeTextAnim(EPDeviceSettingActivity.this, R.string.ep_tx_get_device_info_failed,
                                        Toast.LENGTH_SHORT, R.style.anim_view,R.drawable.ep_shape_toast__bg);
                            }
                        });
                    }
                    break;
                case EPResultCode.SET_CAMERA_WAKE:
                    if(!transResult.isEmpty())
                    {
                        EPApplication.getInstance().getExecutor().execute(new EPCastRunnable(transResult,EPResultCode.SET_CAMERA_WAKE));
                    }
                    else
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                deviceLoadingDialog.dismiss();
                                if(deviceInfoAll != null) {
                                    // An empty reply to a wake or sleep command restores the pano
                                    // toggle and calibration row from the stored camera status.
                                    if (deviceInfoAll.getDESC().getCamera_status().equals("sleep"))
                                    {
                                        tog_pano.setToggleOff();
                                        epl_setting_auto.setVisibility(View.GONE);
                                    } else
                                    {
                                        tog_pano.setToggleOn();
                                        epl_setting_auto.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                    }
                    break;
                case EPResultCode.SET_AUTO_LIGHT:
                    if(!transResult.isEmpty())
                    {
                        EPApplication.getInstance().getExecutor().execute(new EPCastRunnable(transResult,EPResultCode.SET_AUTO_LIGHT));
                    }
                    else
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                deviceLoadingDialog.dismiss();
                                if(deviceInfoAll != null)
                                {
                                    if(!deviceInfoAll.getDESC().getIct_status().equals("auto") )
                                    {
                                        tog_night.setToggleOff();
                                    }
                                    else
                                    {
                                        tog_night.setToggleOn();
                                    }
                                }
                            }
                        });
                    }
                    break;
                case EPResultCode.SET_VOICE:
                    if(!transResult.isEmpty())
                    {
                        EPApplication.getInstance().getExecutor().execute(new EPCastRunnable(transResult,EPResultCode.SET_VOICE));
                    }
                    else
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                deviceLoadingDialog.dismiss();
                                if(deviceInfoAll != null)
                                {
                                    if(deviceInfoAll.getDESC().getTalking_notice().equals("off"))
                                    {
                                        tog_audio.setToggleOff();
                                    }
                                    else
                                    {
                                        tog_audio.setToggleOn();
                                    }
                                }
                            }
                        });
                    }
                    break;
                case EPResultCode.SET_VIEIDO:
                    if(!transResult.isEmpty())
                    {
                        EPApplication.getInstance().getExecutor().execute(new EPCastRunnable(transResult,EPResultCode.SET_VIEIDO));
                    }
                    else
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                deviceLoadingDialog.dismiss();
                                if(deviceInfoAll != null)
                                {
                                    if(deviceInfoAll.getDESC().getWatching_notice_status().equals("off"))
                                    {
                                        tog_video.setToggleOff();
                                    }
                                    else
                                    {
                                        tog_video.setToggleOn();
                                    }
                                }
                            }
                        });
                    }
                    break;
                case EPResultCode.SET_SENSITIVITY_IDLE2:
                    if(!transResult.isEmpty())
                    {
                        EPApplication.getInstance().getExecutor().execute(new EPCastRunnable(transResult,EPResultCode.SET_SENSITIVITY_IDLE2));
                    }
                    else
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                deviceLoadingDialog.dismiss();
                                if(deviceInfoAll != null)
                                {
                                    if(deviceInfoAll.getDESC().getSensitivity() != null
                                            && !deviceInfoAll.getDESC().getSensitivity().isEmpty())
                                    {
                                        if(Integer.parseInt(deviceInfoAll.getDESC().getSensitivity()) <= 0)
                                        {
                                            tx_alarm.setText(R.string.ep_alarm_close);
                                        }
                                        else
                                        {
                                            tx_alarm.setText(R.string.ep_alram_open);
                                        }
                                    }
                                    else
                                    {
                                        tx_alarm.setText(R.string.ep_alarm_close);
                                    }
                                }
                            }
                        });
                    }
                    break;
                // An empty unbind reply stops the deletion here, so the server-side removal is
                // never requested.
                case EPResultCode.DELETE_CAMERA:
                    if(!transResult.isEmpty())
                    {
                        EPApplication.getInstance().getExecutor().execute(new EPCastRunnable(transResult,EPResultCode.DELETE_CAMERA));
                    }
                    else
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                deviceLoadingDialog.dismiss();
                                ShowToast.makeTextAnim(EPDeviceSettingActivity.this, R.string.ep_tx_delete_camera_failed,
                                        Toast.LENGTH_SHORT, R.style.anim_view,R.drawable.ep_shape_toast__bg);
                            }
                        });
                    }
                    break;
                case EPResultCode.DELETE_TF:
                    if(!transResult.isEmpty())
                    {
                        EPApplication.getInstance().getExecutor().execute(new EPCastRunnable(transResult,EPResultCode.DELETE_TF));
                    }
                    else
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                deviceLoadingDialog.dismiss();
                                ShowToast.makeTextAnim(EPDeviceSettingActivity.this, R.string.ep_tx_delete_TF_failed,
                                        Toast.LENGTH_SHORT, R.style.anim_view,R.drawable.ep_shape_toast__bg);
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Extends the weak handler so a pending message does not keep the activity alive; when
     * getOwner returns null the message is ignored.
     */
    private class DeviceHandler extends BrinovioWeakHandler<EPDeviceSettingActivity>
    {

        DeviceHandler(EPDeviceSettingActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            EPDeviceSettingActivity settingActivity = getOwner();
            if (settingActivity != null)
            {
                //删除设备时保持加载框，等待服务器删除结果
                if(msg.what != EPResultCode.DELETE_CAMERA)
                {
                    if(deviceLoadingDialog != null && deviceLoadingDialog.isShowing())
                        deviceLoadingDialog.dismiss();
                }
                switch (msg.what)
                {
                    // Repeats the snapshot handling of onCreate with the parsed reply, then
                    // re-attaches the listeners for the four device toggles.
                    case EPResultCode.GET_ALL_CAMERA_STATUS://获取全部信息
                        deviceInfoAll = (LangTaoDeviceInfoAll) msg.obj;
                        if(deviceInfoAll != null)
                        {
                            String used_space = deviceInfoAll.getDESC().getUsed_space();
                            String total_space = deviceInfoAll.getDESC().getTotal_space();
                            cardUsed = Float.valueOf(used_space.substring(0,used_space.length()-2));
                            cardTotal = Float.valueOf(total_space.substring(0,total_space.length()-2));
                            if(cardTotal==0.0)
                            {
                                tx_tf_content.setText(R.string.ep_tf_empty);
                                hasCard = false;
                            }
                            else
                            {
                                if(used_space.contains("MB"))
                                {
                                    tx_tf_content.setText(Math.rint(cardUsed)+"MB/"+Math.rint(cardTotal)+"G");
                                }
                                else if(used_space.contains("KB"))
                                {
                                    tx_tf_content.setText("0MB/"+Math.rint(cardTotal)+"G");
                                }
                                else
                                {
                                    tx_tf_content.setText(Math.rint(cardUsed)+"G/"+Math.rint(cardTotal)+"G");
                                }
                                hasCard = true;
                            }
                        }
                        if(deviceInfoAll.getCODE() != -1)
                        {
                            if(deviceInfoAll.getDESC().getCamera_status().equals("wake_up"))
                            {
                                // The service session is restarted for an awake camera unless the
                                // application reports isEnableUpdate for this gid.
                                if(deviceInfoService != null && !EPApplication.getInstance().isEnableUpdate(gid))
                                {
                                    deviceInfoService.start(gid,"admin","admin",0);
                                }
                                tog_pano.setToggleOn();
                                epl_setting_auto.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                tog_pano.setToggleOff();
                                epl_setting_auto.setVisibility(View.GONE);
                            }
                            if(deviceInfoAll.getDESC().getTalking_notice().equals("on"))
                            {
                                tog_audio.setToggleOn();
                            }
                            if(deviceInfoAll.getDESC().getWatching_notice_status().equals("on"))
                            {
                                tog_video.setToggleOn();
                            }
                            if(deviceInfoAll.getDESC().getIct_status().equals("auto"))
                            {
                                tog_night.setToggleOn();
                            }
                            if(deviceInfoAll.getDESC().getSensitivity() != null && !deviceInfoAll.getDESC().getSensitivity().isEmpty())
                            {
                                if(Integer.parseInt(deviceInfoAll.getDESC().getSensitivity())<= 0)
                                {
                                    tx_alarm.setText(R.string.ep_alarm_close);
                                }
                                else
                                {
                                    tx_alarm.setText(R.string.ep_alram_open);
                                }
                            }
                            else
                            {
                                tx_alarm.setText(R.string.ep_alarm_close);
                            }
                        }
                        tog_night.setOnToggleChanged(onToggleChangedListener);
                        tog_pano.setOnToggleChanged(onToggleChangedListener);
                        tog_audio.setOnToggleChanged(onToggleChangedListener);
                        tog_video.setOnToggleChanged(onToggleChangedListener);
                        break;
                    case EPResultCode.SET_CAMERA_WAKE:
                        //工作模式
                        LangTaoResultDao cameraStatusReply = (LangTaoResultDao) msg.obj;
                        // A non-zero code is a failure: the toggle and calibration row go back to
                        // the stored status, and no broadcast is sent.
                        if(cameraStatusReply.getCODE() != 0)
                        {
                            ShowToast.makeTextAnim(EPDeviceSettingActivity.this,R.string.ep__tx_set_viedio_fail,Toast.LENGTH_SHORT,
                                    R.style.anim_view,R.drawable.ep_shape_toast__bg);
                            if(deviceInfoAll != null) {
                                if (deviceInfoAll.getDESC().getCamera_status().equals("sleep"))
                                {
                                    tog_pano.setToggleOff();
                                    epl_setting_auto.setVisibility(View.GONE);
                                }
                                else
                                {
                                    tog_pano.setToggleOn();
                                    epl_setting_auto.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        else
                        {
                            if(localBroadcastManager != null)
                            {
                                // Tells other pages the new camera state with "isWake" set to
                                // "wake_up" or "sleep" before the snapshot is updated.
                                Intent intent = new Intent("EP_SWITCH_CAMERA_STATUS");
                                intent.putExtra("isWake",newValue);
                                localBroadcastManager.sendBroadcast(intent);
                            }
                            if(deviceInfoAll != null)
                            {
                                deviceInfoAll.getDESC().setCamera_status(newValue);
                                if(newValue.equals("wake_up"))
                                {
                                    if(epl_setting_auto.getVisibility() != View.VISIBLE)
                                        epl_setting_auto.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    if(epl_setting_auto.getVisibility() == View.VISIBLE)
                                        epl_setting_auto.setVisibility(View.GONE);
                                }
                            }

                        }
                        break;
                    case EPResultCode.SET_AUTO_LIGHT:
                        //设置ICR 夜间模式
                        LangTaoResultDao nightModeReply = (LangTaoResultDao) msg.obj;
                        if(nightModeReply.getCODE() != 0)
                        {
                            ShowToast.makeTextAnim(EPDeviceSettingActivity.this,R.string.ep_tx_set_night_mode_fail,Toast.LENGTH_SHORT,
                                    R.style.anim_view,R.drawable.ep_shape_toast__bg);
                            if(deviceInfoAll != null)
                            {
                                if(!deviceInfoAll.getDESC().getIct_status().equals("auto"))
                                {

                                    tog_night.setToggleOff();
                                }
                                else
                                {
                                    tog_night.setToggleOn();
                                }
                            }
                        }
                        else
                        {
                            if(deviceInfoAll != null)
                            {
                                // The night toggle sent "true" or "false"; the snapshot stores
                                // "auto" for true and "color" for false, matching the "auto" test
                                // used to show the toggle.
                                deviceInfoAll.getDESC().setIct_status(newValue.equals("true")?"auto":"color");
                            }
                        }
                        break;
                    case EPResultCode.SET_VOICE:
                        //提醒音
                        LangTaoResultDao talkingNoticeReply = (LangTaoResultDao) msg.obj;
                        if(talkingNoticeReply.getCODE() != 0)
                        {
                            ShowToast.makeTextAnim(EPDeviceSettingActivity.this,R.string.ep_tx_set_voice_reminder_fail,Toast.LENGTH_SHORT,
                                    R.style.anim_view,R.drawable.ep_shape_toast__bg);
                            if(deviceInfoAll != null)
                            {
                                if(deviceInfoAll.getDESC().getTalking_notice().equals("off"))
                                {
                                    tog_audio.setToggleOff();
                                }
                                else
                                {
                                    tog_audio.setToggleOn();
                                }
                            }
                        }
                        else
                        {
                            if(deviceInfoAll != null)
                            {
                                deviceInfoAll.getDESC().setTalking_notice(newValue);
                            }

                        }
                        break;
                    case EPResultCode.SET_VIEIDO:
                        //视频
                        LangTaoResultDao watchingNoticeReply = (LangTaoResultDao) msg.obj;
                        if(watchingNoticeReply.getCODE() != 0)
                        {
                            ShowToast.makeTextAnim(EPDeviceSettingActivity.this,R.string.ep_tx_set_look_reminder_fail,Toast.LENGTH_SHORT,
                                    R.style.anim_view,R.drawable.ep_shape_toast__bg);
                            if(deviceInfoAll != null)
                            {
                                if(deviceInfoAll.getDESC().getWatching_notice_status().equals("off"))
                                {
                                    tog_video.setToggleOff();
                                }
                                else
                                {
                                    tog_video.setToggleOn();
                                }
                            }
                        }
                        else
                        {
                            if(deviceInfoAll != null)
                            {
                                deviceInfoAll.getDESC().setWatching_notice_status(newValue);
                            }
                        }
                        break;
                    case EPResultCode.SET_SENSITIVITY_IDLE2:
                        LangTaoResultDao motionDetectionReply = (LangTaoResultDao) msg.obj;
                        // Here a code of 0 or more counts as success, whereas the other commands
                        // treat any non-zero code as failure; success makes the edited infoAll the
                        // shown snapshot.
                        if(motionDetectionReply.getCODE() >= 0)
                        {
                            deviceInfoAll = infoAll;
                        }
                        // The alarm label is recomputed from the snapshot shown, so after a
                        // failure it falls back to the previous sensitivity.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                deviceLoadingDialog.dismiss();
                                if(deviceInfoAll != null)
                                {
                                    if(deviceInfoAll.getDESC().getSensitivity() != null && !deviceInfoAll.getDESC().getSensitivity().isEmpty())
                                    {
                                        if(Integer.parseInt(deviceInfoAll.getDESC().getSensitivity())<=0)
                                        {
                                            tx_alarm.setText(R.string.ep_alarm_close);
                                        }
                                        else
                                        {
                                            tx_alarm.setText(R.string.ep_alram_open);
                                        }
                                    }
                                    else
                                    {
                                        tx_alarm.setText(R.string.ep_alarm_close);
                                    }
                                }
                            }
                        });
                        break;
                    case EPResultCode.DELETE_TF:
                        LangTaoResultDao clearCardReply = (LangTaoResultDao) msg.obj;
                        if(clearCardReply.getCODE() != 0)
                        {
                            ShowToast.makeTextAnim(EPDeviceSettingActivity.this,R.string.ep_tx_delete_TF_failed,Toast.LENGTH_SHORT,
                                    R.style.anim_view,R.drawable.ep_shape_toast__bg);
                        }
                        else
                        {
                            // Marks the card as cleared for the caller; the label uses the
                            // unrounded total, so 29.7 shows "0MB/29.7G" instead of the rounded
                            // form.
                            hasClearCard = true;
                            tx_tf_content.setText("0MB/"+cardTotal+"G");
                            ShowToast.makeTextAnim(EPDeviceSettingActivity.this,R.string.ep_tx_delete_TF_success,Toast.LENGTH_SHORT,R.style.anim_view,R.drawable.ep_shape_toast_green_bg);
                        }
                        break;
                    case EPResultCode.DELETE_CAMERA:
                        LangTaoResultDao unbindReply = (LangTaoResultDao) msg.obj;
                        if(unbindReply.getCODE() != 0)
                        {
                            ShowToast.makeTextAnim(EPDeviceSettingActivity.this,R.string.ep_tx_delete_camera_failed,Toast.LENGTH_SHORT,
                                    R.style.anim_view,R.drawable.ep_shape_toast__bg);
                            if(deviceLoadingDialog != null && deviceLoadingDialog.isShowing())
                                deviceLoadingDialog.dismiss();
                        }
                        else
                        {
                            // The device unbind succeeded, so the camera is now removed on the
                            // server; a failure to build the auth token is reported as a delete
                            // failure and the dialog is closed.
                            try {
                                deleteDeviceByUUID();
                            } catch (NoSuchAlgorithmException e) {
                                ShowToast.makeTextAnim(EPDeviceSettingActivity.this,R.string.ep_tx_delete_camera_failed,Toast.LENGTH_SHORT,
                                        R.style.anim_view,R.drawable.ep_shape_toast__bg);
                                if(deviceLoadingDialog != null && deviceLoadingDialog.isShowing())
                                    deviceLoadingDialog.dismiss();
                            }
                        }
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Parses a camera reply under gsonLock, which is released also when the reply can't be read
     */
    private <T> T fromJsonLocked(String json, Class<T> type)
    {
        // The lock is taken before the try, so the finally block only ever releases a lock this
        // thread holds.
        gsonLock.lock();
        try
        {
            return replyGson.fromJson(json, type);
        }
        finally
        {
            gsonLock.unlock();
        }
    }

    /**
     * callback数据处理线程
     */
    private class EPCastRunnable implements  Runnable
    {
        /**
         * The raw reply text and the command kind it answers, captured when the reply arrives so
         * that a later change to pendingCommand does not affect this parse.
         */
        private String reply;
        private int controlType;

        EPCastRunnable(String reply ,int controlType)
        {
            this.reply = reply;
            this.controlType = controlType;
        }

        @Override
        public void run() {
            // Message.obtain reuses a pooled message; its what and obj are set per kind below and
            // it is sent to the handler at the end of run.
            Message message = Message.obtain();
            switch (controlType)
            {
                case EPResultCode.GET_ALL_CAMERA_STATUS://获取状态信息
                    try
                    {
                        // Status replies under 36 characters are rejected without parsing; they,
                        // and any parse exception, show a failure toast and return without sending
                        // a message.
                        if(reply.length() >= 36) {
                            message.obj = fromJsonLocked(reply, LangTaoDeviceInfoAll.class);
                            message.what = EPResultCode.GET_ALL_CAMERA_STATUS;
                        }
                        else
                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ShowToast.makeTextAnim(EPDeviceSettingActivity.this, R.string.ep_tx_get_device_info_failed,
                                            Toast.LENGTH_SHORT, R.style.anim_view,R.drawable.ep_shape_toast__bg);
                                }
                            });
                            if(deviceLoadingDialog != null && deviceLoadingDialog.isShowing())
                                deviceLoadingDialog.dismiss();
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ShowToast.makeTextAnim(EPDeviceSettingActivity.this, R.string.ep_tx_get_device_info_failed,
                                        Toast.LENGTH_SHORT, R.style.anim_view,R.drawable.ep_shape_toast__bg);
                            }
                        });
                        if(deviceLoadingDialog != null && deviceLoadingDialog.isShowing())
                            deviceLoadingDialog.dismiss();
                        return;
                    }
                    break;
                case EPResultCode.SET_CAMERA_WAKE:
                    // Each setting reply is parsed into the common result type, and the message
                    // code matches the command so DeviceHandler can route it.
                    message.obj = fromJsonLocked(reply, LangTaoResultDao.class);
                    message.what = EPResultCode.SET_CAMERA_WAKE;
                    break;
                case EPResultCode.SET_AUTO_LIGHT:
                    message.obj = fromJsonLocked(reply, LangTaoResultDao.class);
                    message.what = EPResultCode.SET_AUTO_LIGHT;
                    break;
                case EPResultCode.SET_VOICE:
                    message.obj = fromJsonLocked(reply, LangTaoResultDao.class);
                    message.what = EPResultCode.SET_VOICE;
                    break;
                case EPResultCode.SET_VIEIDO:
                    message.obj = fromJsonLocked(reply, LangTaoResultDao.class);
                    message.what = EPResultCode.SET_VIEIDO;
                    break;
                case EPResultCode.SET_SENSITIVITY_IDLE2:
                    message.obj = fromJsonLocked(reply, LangTaoResultDao.class);
                    message.what = EPResultCode.SET_SENSITIVITY_IDLE2;
                    break;
                case EPResultCode.DELETE_TF://清除TF卡
                    message.obj = fromJsonLocked(reply, LangTaoResultDao.class);
                    message.what = EPResultCode.DELETE_TF;
                    break;
                case EPResultCode.DELETE_CAMERA:
                    message.obj = fromJsonLocked(reply, LangTaoResultDao.class);
                    message.what = EPResultCode.DELETE_CAMERA;
                    break;
                default:
                    break;
            }
            // Posts to the main thread, where DeviceHandler updates the views.
            handler.sendMessage(message);
        }
    }

    /**
     * Handles the share-info reply: on code 0 the label shows the size of the user group out of 2,
     * for example "1/2"; on another code it shows the count last stored.
     */
    class ListResponse implements BrinovioUIDataListener<String>
    {
        @Override
        public void onErrorResponse(VolleyError volleyError)
        {

        }

        @Override
        public void onResponse(String result)
        {
            if(result != null)
            {
                EPShareCaremaInfo shareInfo = gson.fromJson(result,EPShareCaremaInfo.class);
                if(shareInfo.getCode() == 0)
                {
                    //成功
                    shareCount = shareInfo.getUsergroup().size();
                    tx_share_open.setText(shareCount+"/2");
                }
                else//失败
                {
                    tx_share_open.setText(shareCount+"/2");
                }
            }

        }
    }

    /**
     * 弹出底部选择器
     */
    private void showSelector(@IdRes int id)
    {
        // The list is reused, so it is cleared before the entries for the selected row are added;
        // the wheel callback indexes the same list.
        if (mList == null)
        {
            mList = new ArrayList<>();
        }
        mList.clear();
        switch (id)
        {
            case R.id.epl_device_rotation:
                //旋转
                EPTypeBean typeBeanUp = new EPTypeBean(0, this.getResources().getString(R.string.ep_tx_camera_up));
                EPTypeBean typeBeanDown = new EPTypeBean(1, this.getResources().getString(R.string.ep_tx_camera_down));
                mList.add(typeBeanUp);
                mList.add(typeBeanDown);
                if (martixDao != null)
                {
                    if (martixDao.isUpforward())
                        mList.get(0).setNowChecked(true);
                }
                else
                {
                    mList.get(0).setNowChecked(true);
                }
                Util.alertBottomWheelOption(this, mList, new Util.OnWheelViewClick() {
                    @Override
                    public void onClick(View view, int postion) {
                        tx_rotation.setText(mList.get(postion).getName());
                        // Down sets entries 5 and 10, the second and third diagonal entries of a
                        // flattened 4x4 matrix, to -1, which mirrors those two axes; up sets them
                        // back to 1. Entry 15 stays 1.
                        if(postion == 1)
                        {
                            if(playerMatrixState != null)
                            {
                                playerMatrixState.setTranslateZ(1.9f);
                                playerMatrixState.setLat(0.0f);
                                playerMatrixState.setLon(0.0f);
                                playerMatrixState.getMat()[5] = -1.0f;
                                playerMatrixState.getMat()[10] = -1.0f;
                                playerMatrixState.getMat()[15] = 1.0f;
                                BrinovioRenderSDK.getInstace().setPlayerMatrixState(playerMatrixState);
                                // Saves the new matrix on the server together with the chosen
                                // type; setAlertTurn also updates the matrix field that is
                                // returned to the caller.
                                setAlertTurn(playerMatrixState,1);
                                tx_rotation.setText(getResources().getString(R.string.ep_tx_camera_down));
                            }
                        }
                        else
                        {
                            playerMatrixState.setTranslateZ(1.9f);
                            playerMatrixState.setLat(0.0f);
                            playerMatrixState.setLon(0.0f);
                            playerMatrixState.getMat()[5] = 1.0f;
                            playerMatrixState.getMat()[10] = 1.0f;
                            playerMatrixState.getMat()[15] = 1.0f;
                            BrinovioRenderSDK.getInstace().setPlayerMatrixState(playerMatrixState);
                            setAlertTurn(playerMatrixState,0);
                            tx_rotation.setText(getResources().getString(R.string.ep_tx_camera_up));
                        }
                        BrinovioRenderSDK.getInstace().renderSetBallPosRange(1.0f,4.0f,3.0f);

                    }
                });
                break;
            case R.id.epl_device_download_time:
                //下载时间
                mList.add(new EPTypeBean(0, "30s"));
                mList.add(new EPTypeBean(1, "1min"));
                mList.add(new EPTypeBean(2, "2min"));
                mList.get(downloadTimeIndex).setNowChecked(true);
                Util.alertBottomWheelOption(this, mList, new Util.OnWheelViewClick() {
                    @Override
                    public void onClick(View view,int postion) {
                        tx_download_time.setText(mList.get(postion).getName());

                        switch (mList.get(postion).getName())
                        {
                            case "30s":
                                downLoadTimeDao.setTime(30);
                                downloadTimeIndex = 0;
                                break;
                            case "1min":
                                downLoadTimeDao.setTime(60);
                                downloadTimeIndex = 1;
                                break;
                            case "2min":
                                downLoadTimeDao.setTime(120);
                                downloadTimeIndex = 2;
                                break;
                        }
                        // The changed time is written back to the database under the current gid.
                        EPUtilsClass.getDb().update(downLoadTimeDao);
                    }
                });
                break;
            default:
                break;
        }
    }

    private void setAlertTurn(final PlayerMatrixState playerMatrixState,int type)
    {
        // Serializes the matrix as every entry followed by a comma, then the type: an identity
        // matrix with type 0 becomes "1.0,0.0,...,1.0,0".
        EPAlertTurn alertTurn = new EPAlertTurn();
        alertTurn.setUuid(uuid);
        Map<String,String> headMap = new HashMap<>();
        try
        {
            // If building the token fails, the request is still sent, but without the
            // Authorization header.
            headMap.put("Authorization",EPUtilsClass.getEncodeToken());
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        float [] mat = playerMatrixState.getMat();
        StringBuilder matrixBuilder = new StringBuilder();
        for(int i = 0 ;i<mat.length ; i++)
        {
            matrixBuilder.append(mat[i]).append(",");
        }
        matrixBuilder.append(type);
        String matrixStr = matrixBuilder.toString();
        // The new string is also kept in matrix, so closing the page hands the caller the rotation
        // just chosen.
        matrix = matrixStr;
        alertTurn.setMatrix(matrixStr);
        String alertTurnStr = EPUtilsClass.ObjectToJson(alertTurn);
        BrinovioGsonRequest<ResultTypeDao> request = new BrinovioGsonRequest<>(Request.Method.POST,
                "https://api.panocam.example:8800/user/updateCameraMatrix",alertTurnStr, ResultTypeDao.class,new AlertTurnResponse(),headMap);
        EPApplication.getInstance().getRequestQueue().add(request);
    }

    private void shutDown()
    {
        // Tells the server the camera was switched off; this runs at toggle time, before the
        // device has replied.
        EPShutDownDao shutDownDao = new EPShutDownDao();
        shutDownDao.setUuid(uuid);
        Map<String,String> headMap = new HashMap<>();
        try
        {
            headMap.put("Authorization",EPUtilsClass.getEncodeToken());
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        String json_shutDown = EPUtilsClass.ObjectToJson(shutDownDao);
        BrinovioGsonRequest<ResultTypeDao> request = new BrinovioGsonRequest<>(Request.Method.POST,
                "https://api.panocam.example:8800/camera/shutdown",json_shutDown, ResultTypeDao.class,new ShutDownResponse(),headMap);
        EPApplication.getInstance().getRequestQueue().add(request);
    }

    private class  AlertTurnResponse implements BrinovioUIDataListener<ResultTypeDao>
    {
        /**
         * Rotation updates only log the HTTP status on error; a success reply is ignored.
         */
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            if(volleyError != null && volleyError.networkResponse != null)
            {
                Log.e("tag","volley---->"+volleyError.networkResponse.statusCode);
            }
        }

        @Override
        public void onResponse(ResultTypeDao typeDao) {

        }
    }

    private class ShutDownResponse implements BrinovioUIDataListener<ResultTypeDao>
    {
        /**
         * Shutdown errors and replies are only logged.
         */
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            if(volleyError != null && volleyError.networkResponse != null)
            {
                Log.e("tag","ErrorCode------>"+volleyError.networkResponse.statusCode);
            }
        }

        @Override
        public void onResponse(ResultTypeDao typeDao) {
            Log.e("tag","shutDaocode--->"+typeDao.getCode());
        }
    }

    /**
     * 设备状态广播
     */
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only status broadcasts for this page's gid count; a true status means the upgraded
            // device is back, so the success dialog replaces any result dialog and the version
            // labels are updated.
            String receivedGid = intent.getStringExtra("gid");//接收GID 为保证 数据同步
           if(receivedGid.equals(gid)) {
               boolean status =intent.getBooleanExtra("status",false);
               if(status)
               {
                   if(resultDialog != null)
                   {
                       resultDialog.dismiss();
                       resultDialog = null;
                   }
                   if (successDialog != null) {
                       successDialog.dismiss();
                       successDialog = null;
                   }
                   successDialog = new EPFirmUpdateLoadingDialog(EPDeviceSettingActivity.this, false, true);
                   successDialog.setCanceledOnTouchOutside(true);
                   successDialog.show();
                   tx_version.setText(R.string.ep_tx_pano_device_newest);
                   tx_current_version.setText(newVersion);
                   lr_update.setClickable(false);
                   if(localBroadcastManager != null)
                   {
                       if(deviceReceiver != null)
                       {
                           // The receiver removes itself after one success and clears the filter,
                           // so onDestroy does not try to unregister it again.
                           localBroadcastManager.unregisterReceiver(deviceReceiver);
                           deviceStatusFilter = null;
                       }
                   }
               }
           }
        }
    };

    /**
     * 开关监听
     */
    private EPToggleButton.OnToggleChanged onToggleChangedListener = new EPToggleButton.OnToggleChanged() {
        // Each device toggle acts only after the snapshot has loaded: it sets pendingCommand,
        // sends the command, records newValue and shows the loading dialog until DeviceHandler or
        // onDeviceResult closes it.
        @Override
        public void onToggle(boolean on, @IdRes int id) {
            switch (id)
            {
                case R.id.ep_view_toggle_pano:
                    //开关相机
                    if(deviceInfoAll != null)
                    {
                        pendingCommand = EPResultCode.SET_CAMERA_WAKE;
                        deviceInfoService.setCameraStatus(on, gid, "admin", "admin", 0);
                        newValue = on?"wake_up":"sleep";
                        //关闭时通知服务器
                        if(!on)
                        {
                            shutDown();
                        }
                        showLoadingDialog();
                    }
                    break;
                case R.id.ep_view_toggle_night:
                    //夜间模式
                    if(deviceInfoAll != null)
                    {
                        pendingCommand = EPResultCode.SET_AUTO_LIGHT;
                        deviceInfoService.setICR(on,gid,"admin","admin",0);
                        newValue = String.valueOf(on);
                        showLoadingDialog();
                    }
                    break;
                case R.id.ep_view_toggle_audio:
                    //提醒音
                    if(deviceInfoAll != null)
                    {
                        pendingCommand = EPResultCode.SET_VOICE;
                        deviceInfoService.setTalkingNotice(on,gid,"admin","admin",0);
                        newValue = on?"on":"off";
                        showLoadingDialog();
                    }
                    break;
                case R.id.ep_view_toggle_video:
                    //视频提醒
                    if(deviceInfoAll != null)
                    {
                        pendingCommand = EPResultCode.SET_VIEIDO;
                        deviceInfoService.setWatchingNotice(on,gid,"admin","admin",0);
                        newValue = on?"on":"off";
                        showLoadingDialog();
                    }
                    break;
                case R.id.ep_view_toggle_timestamp:
                    //显示时间戳
                    EPCommonMethod.setIsShowTimeStamp(EPDeviceSettingActivity.this,gid,on);
                    BrinovioRenderSDK.getInstace().renderSetShowSubtitleState(on);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posted 60 s after the upgrade reaches 100; it registers deviceReceiver and closes the result
     * dialog if it is still showing.
     */
    private class LiveRunnable implements  Runnable
    {
        @Override
        public void run()
        {
            //升级完成后监听设备状态广播
            if(localBroadcastManager == null)
                localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            // The filter is created only once, so its being non-null also tells onDestroy that the
            // receiver was registered.
            if(deviceStatusFilter == null)
            {
                deviceStatusFilter = new IntentFilter("EP_DEVICE_STATUS_NOTIFACTION");
                localBroadcastManager.registerReceiver(deviceReceiver,deviceStatusFilter);
            }
            else
            {
                localBroadcastManager.registerReceiver(deviceReceiver,deviceStatusFilter);
            }
            if(resultDialog != null && resultDialog.isShowing())
                resultDialog.dismiss();
        }
    }

    private void initDownloadTime()
    {
        // Loads the record for this gid; when there is none, a 30-second default is saved first so
        // the selector always has a record to update.
        downLoadTimeDao = EPUtilsClass.getDb().findById(gid, EPDownLoadTimeDao.class);
        if(downLoadTimeDao == null)
        {
            downLoadTimeDao = new EPDownLoadTimeDao();
            downLoadTimeDao.setGid(gid);
            downLoadTimeDao.setTime(30);
            EPUtilsClass.getDb().save(downLoadTimeDao);
        }
        // Only 30, 60 and 120 change the label and index; any other stored time leaves both as
        // they were.
        switch (downLoadTimeDao.getTime())
        {
            case 30:
                tx_download_time.setText("30s");
                downloadTimeIndex = 0;
                break;
            case 60:
                tx_download_time.setText("1min");
                downloadTimeIndex = 1;
                break;
            case 120:
                tx_download_time.setText("2min");
                downloadTimeIndex = 2;
                break;
        }
    }

    //服务器删除设备
    private void deleteDeviceByUUID() throws NoSuchAlgorithmException
    {
        // Token errors are thrown to DeviceHandler, which shows the delete failure; the server
        // reply is handled by ResponseListener.
        Map<String,String> headMap = new HashMap<>();
        headMap.put("Authorization",EPUtilsClass.getEncodeToken());
        BrinovioGsonRequest<ResultTypeDao> request = new BrinovioGsonRequest<>("https://api.panocam.example:8800/camera/remove?cameraid="
                + uuid, ResultTypeDao.class, null, new ResponseListener(), headMap);
        EPApplication.getInstance().getRequestQueue().add(request);
    }

    //关闭所有dialog
    private void dismissDialog()
    {
        // Closes only the dialogs that are showing; it runs from onDestroy and from
        // logoutReceiver.
        if(delDialog != null && delDialog.isShowing())
        {
            delDialog.dismiss();
        }
        if(deviceLoadingDialog != null && deviceLoadingDialog.isShowing())
        {
            deviceLoadingDialog.dismiss();
        }

        if(downLoadDialog != null && downLoadDialog.isShowing())
        {
            downLoadDialog.dismiss();
        }
        if(loadingDialog != null && loadingDialog.isShowing())
        {
            loadingDialog.dismiss();
        }
        if(resultDialog != null && resultDialog.isShowing())
        {
            resultDialog.dismiss();
        }
        if(successDialog != null && successDialog.isShowing())
        {
            successDialog.dismiss();
        }
        if(wifiCommonDialog != null && wifiCommonDialog.isShowing())
        {
            wifiCommonDialog.dismiss();
        }
    }

    /**
     * Request codes and command codes overlap (CHANGE_VALUE and GET_ALL_CAMERA_STATUS are both 1,
     * and RETURN_PERID_AREA and SET_VOICE are both 4), but the two sets are compared in different
     * switches.
     */
    private static class EPResultCode
    {
        static final String VERSION_REQUEST_URL = "https://yitong.goolink.org/g_version_match.php";
        private static final int loadDeviceInfo = 17242;
        //页面请求码
        private static final int CHANGE_VALUE = 1;
        private static final int NAME_CODE = 1;
        private static final int RETURN_PERID_AREA = 4;
        //设备控制
        private static final int GET_ALL_CAMERA_STATUS = 1;
        private static final int SET_CAMERA_WAKE = 2;
        private static final int SET_AUTO_LIGHT = 3;
        private static final int SET_VOICE = 4;
        private static final int SET_VIEIDO = 5;
        private static final int SET_SENSITIVITY_IDLE2 = 6;
        private static final int DELETE_TF = 17;
        private static final int DELETE_CAMERA = 18;
    }

    private class ResponseListener implements BrinovioUIDataListener<ResultTypeDao>
    {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // The loading dialog opened for deletion is closed first; a 401 forces a logout, and
            // any other error shows a network toast using the application context.
            if(deviceLoadingDialog != null && deviceLoadingDialog.isShowing())
                deviceLoadingDialog.dismiss();
            if(volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401)
            {
                EPUtilsClass.forceToLogout();
            }
            else
            {
                ShowToast.makeTextAnim(EPApplication.getInstance(), R.string.ep_tx_error_network,
                        2000, R.style.anim_view,R.drawable.ep_shape_toast__bg);
            }

        }

        @Override
        public void onResponse(ResultTypeDao result)
        {
            if(deviceLoadingDialog != null && deviceLoadingDialog.isShowing())
                deviceLoadingDialog.dismiss();
            // Code 0 completes the deletion: it broadcasts "EP_MESSAGE_LOGOUT", drops the gid from
            // alarm push, closes every page except the main one, and finishes this page.
            switch (result.getCode())
            {
                //删除成功
                case 0:
                    //发送删除广播
                    if (localBroadcastManager != null)
                    {
                        localBroadcastManager.sendBroadcast(new Intent("EP_MESSAGE_LOGOUT"));
                    }
                    BrinovioAlarmPushTools.getInstance().removeGid(gid);
                    //关闭除首页外的页面
                    EPActivityManager.getActivityManager().popAllActivityExceptOne(EPMainActivity.class);
                    ShowToast.makeTextAnim(EPDeviceSettingActivity.this, R.string.ep_tx_delete_camera_success,
                            Toast.LENGTH_SHORT, R.style.anim_view,R.drawable.ep_shape_toast__bg);
                    finish();
                    break;
                default:
                    ShowToast.makeTextAnim(EPDeviceSettingActivity.this, R.string.ep_tx_delete_camera_failed,
                            Toast.LENGTH_SHORT, R.style.anim_view,R.drawable.ep_shape_toast__bg);
                    break;
            }
        }
    }

    //删除摄像头
    private AppleDialog.ClickListenerInterface delCameraCallback = new AppleDialog.ClickListenerInterface()
    {
        // doConfirm only closes the dialog; doCancel is the callback that performs the deletion.
        @Override
        public void doConfirm() {
            if(delDialog != null) {
                delDialog.dismiss();
            }
        }

        @Override
        public void doCancel() {
            if(delDialog != null)
            {
                delDialog.dismiss();
            }
            showLoadingDialog();

            if(deviceInfoService != null)
            {
                // Setting the pending kind before unbindDevice makes the reply follow the
                // DELETE_CAMERA path, which then calls deleteDeviceByUUID.
                pendingCommand = EPResultCode.DELETE_CAMERA;
                deviceInfoService.unbindDevice(gid);
            }
            else
            {
                ShowToast.makeTextAnim(EPDeviceSettingActivity.this, R.string.ep_tx_delete_camera_failed,
                        Toast.LENGTH_SHORT, R.style.anim_view,R.drawable.ep_shape_toast__bg);
                if(deviceLoadingDialog != null && deviceLoadingDialog.isShowing())
                    deviceLoadingDialog.dismiss();
            }
        }
    };

    /**
     * 广播接收器
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        // Runs on the logout broadcast, including the one this page sends after deleting the
        // device; it closes dialogs and unbinds the service, while receiver removal is left to
        // onDestroy.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //关闭下载dialog
            dismissDialog();
            //解绑服务
            unbindLocal();
        }
    };

    /**
     * 获取设备分享数量
     */
     private void getShareCount()
     {
         // Queries the users the camera is shared with; ListResponse updates the label, and a
         // failure to build the token only drops the Authorization header.
         Map<String,String> headMap = new HashMap<>();
         try
         {
             headMap.put("Authorization", EPUtilsClass.getEncodeToken());
         }
         catch (NoSuchAlgorithmException e)
         {
             e.printStackTrace();
         }
         EPStringRequest listRequest = new EPStringRequest(Request.Method.GET,"https://api.panocam.example:8800/user/queryCameraShareInfo?cameraid="+uuid,new ListResponse(),headMap);
         EPApplication.getInstance().getRequestQueue().add(listRequest);
    }

    private class DeviceClickListener implements AppleDialog.ClickListenerInterface
    {

        /**
         * doConfirm just closes the upgrade dialog, while doCancel is the callback that starts the
         * upgrade.
         */
        @Override
        public void doConfirm()
        {
            if(upgradeDialog != null)
            {
                upgradeDialog.dismiss();
            }
        }

        @Override
        public void doCancel()
        {
            if(upgradeDialog != null)
            {
                upgradeDialog.dismiss();
                // The download dialog must exist before upgradeDevice is called, because
                // onUpgradeProgress updates it only when it is non-null.
                downLoadDialog = new EPFirmDownLoadDialog(EPDeviceSettingActivity.this,"package");
                downLoadDialog.show();
                deviceInfoService.upgradeDevice();
            }
        }
    }

    /**
     * 请求最新版本
     */
    private void requestNewVersion(String postStr)
    {
        // Posts the version query to the fixed version URL with no extra headers; the reply goes
        // to versionListener.
        EPStringRequest versionRequest = new EPStringRequest(Request.Method.POST, EPResultCode.VERSION_REQUEST_URL,postStr, versionListener,null);
        EPApplication.getInstance().getRequestQueue().add(versionRequest);
    }

    /**
     * 版本请求回调
     */
    private BrinovioUIDataListener<String> versionListener = new BrinovioUIDataListener<String>() {
        @Override
        public void onErrorResponse(VolleyError volleyError)
        {
            // A 401 forces a logout; other errors leave the update row as it was.
            if(volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401)
            {
                EPUtilsClass.forceToLogout();
            }
        }

        @Override
        public void onResponse(String result) {
            //结果解码
            remoteVersionDao = gson.fromJson(result,LangTaoVersionInfoDao.class);
            remoteVersionDao.setRe(decoder.decode3(remoteVersionDao.getRe()));
            if (remoteVersionDao.getRe().equals("1")) {
                remoteVersionDao.setDownurl(decoder.decode3(remoteVersionDao.getDownurl()));
                remoteVersionDao.setMd5(decoder.decode3(remoteVersionDao.getMd5()));
                remoteVersionDao.setVersion(decoder.decode3(remoteVersionDao.getVersion()));

            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (remoteVersionDao.getRe().equals("1")) {
                        //获取设备最新版本
                        newVersion = remoteVersionDao.getVersion();
                        // Only versions longer than 12 characters are shown, cut to their last 12
                        // characters: a 20-character string keeps characters 8 through 19.
                        if(newVersion != null && !newVersion.isEmpty() && newVersion.length()>12)
                        {
                            newVersion = newVersion.substring(newVersion.length()-12,newVersion.length());
                            tx_version.setText(getResources().getString(R.string.ep_tx_new_grade,newVersion));
                            lr_update.setClickable(true);
                        }
                    } else {
                        // When no newer version is reported, the keep-alive and any upgrade are
                        // stopped through the service.
                        if(deviceInfoService != null)
                        {
                            //关闭保持连接
                            deviceInfoService.closeKeepAlive();
                            //停止升级
                            deviceInfoService.stopUpgradeDevice(true);
                        }
                    }
                }
            });
        }
    };

}
