/*
 * Shows a remote panoramic camera's live and recorded video. Once EPRemoteSearchService is bound,
 * stream formats and audio/video frames arrive through liveCallback. They are pushed, on a private
 * HandlerThread, into a SimplePlayer whose decoded YUV frames go to the render SDK. The timeline
 * view and local broadcasts move playback between live (currentIndex equal to EP_HIS_LONG) and
 * history (any smaller index), and a one-minute timer keeps the history search window moving
 * forward. Talkback, snapshots, clip download, resolution switching, firmware upgrade and
 * auto-calibration all go through the same bound service, so most actions are skipped until
 * onServiceConnected has set it.
 */
package com.brinovio.eapilpanorama.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.brinovio.core.EPMediaUtils;
import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.callback.EPLiveVideoCallback;
import com.brinovio.eapilpanorama.core.CGI;
import com.brinovio.eapilpanorama.core.EPApplication;
import com.brinovio.eapilpanorama.dao.EPCutImageDao;
import com.brinovio.eapilpanorama.dao.BrinovioPanoMarkerDao;
import com.brinovio.eapilpanorama.dao.LangTaoDeviceInfoAll;
import com.brinovio.eapilpanorama.dao.LangTaoHisDao;
import com.brinovio.eapilpanorama.dao.LangTaoRecordInfoDao;
import com.brinovio.eapilpanorama.dao.LangTaoResultDao;
import com.brinovio.eapilpanorama.dao.LangTaoVRequestDao;
import com.brinovio.eapilpanorama.dao.LangTaoVersionInfoDao;
import com.brinovio.eapilpanorama.dao.PlayerMatrixState;
import com.brinovio.eapilpanorama.extendview.EPModeWindowView;
import com.brinovio.eapilpanorama.extendview.EPResWindowView;
import com.brinovio.eapilpanorama.extendview.EPVideoImageManager;
import com.brinovio.eapilpanorama.media.IRenderView;
import com.brinovio.eapilpanorama.media.IjkVideoView;
import com.brinovio.eapilpanorama.services.EPRemoteSearchService;
import com.brinovio.eapilpanorama.services.EPVideoRecordService;
import com.brinovio.eapilpanorama.utility.EPCommonMethod;
import com.brinovio.eapilpanorama.utility.EPConstantValue;
import com.brinovio.eapilpanorama.utility.EPImageRunnable;
import com.brinovio.eapilpanorama.utility.EPTouchClickListener;
import com.brinovio.eapilpanorama.utility.EPUtilsClass;
import com.brinovio.eapilpanorama.utility.EPVideoProgress;
import com.brinovio.eapilpanorama.utility.ShowToast;
import com.brinovio.eapilpanorama.utility.dialog.AppleDialog;
import com.brinovio.eapilpanorama.utility.dialog.EPAutoCalDialog;
import com.brinovio.eapilpanorama.utility.dialog.EPDeleteDialog;
import com.brinovio.eapilpanorama.utility.dialog.EPFirmDownLoadDialog;
import com.brinovio.eapilpanorama.utility.dialog.EPFirmUpdateLoadingDialog;
import com.brinovio.eapilpanorama.utility.dialog.EPNotifyCommonDialog;
import com.brinovio.eapilpanorama.utility.dialog.EPUpdateDialog;
import com.brinovio.eapilpanorama.utility.network.EPStringRequest;
import com.brinovio.eapilpanorama.utility.utils.EPCursorLoader;
import com.brinovio.eapilpanorama.utility.utils.EPDateUtils;
import com.brinovio.eapilpanorama.utility.utils.EPNavHelpUtils;
import com.brinovio.eapilpanorama.utility.utils.EPNoFastClickUtils;
import com.brinovio.lib.BrinovioRenderSDK;
import com.google.gson.Gson;
import com.langtao.gsdk.entry.FirmwareVersionBean;
import com.langtao.gsdk.protocol._TLV_V_VersionProgressResponse;
import com.langtao.gsdk.utils.RC4_Base64_encode_decode;
import com.simpleplayer.SimplePlayer;
import com.wang.avi.AVLoadingIndicatorView;

import glnk.client.GlnkStreamFormat;
import glnk.client.GlnkSwitchRespFormat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.annotation.view.ViewInject;
import org.brinovio.master.http.BrinovioUIDataListener;
import org.brinovio.master.utils.Utils;

/**
 * One instance acts as touch listener, player callback, render SDK callback and listener for both
 * popup windows, so all of these callbacks share the fields below. Work that touches views is
 * moved to the UI thread with runOnUiThread. Work that touches the renderer or feeds the player is
 * posted to postHandler, which keeps it off the UI thread.
 */
public class EPRemotePlayActivity extends BrinovioActivity implements View.OnTouchListener, SimplePlayer.SimplePlayerCallback,
        EPTouchClickListener, BrinovioRenderSDK.BrinovioSDKCallback,
        EPModeWindowView.OnModeWindowClickInterface, EPResWindowView.OnModeWindowClickInterface {
    @ViewInject(id = R.id.ep_view_remote_play)
    private IjkVideoView mVideoView;
    @ViewInject(id = R.id.ep_remote_progress_bar)
    private EPVideoProgress videoProgress;
    @ViewInject(click = "OnPlayClick", id = R.id.ep_lr_local_nav_back)
    private RelativeLayout backButton;
    @ViewInject(click = "OnPlayClick", id = R.id.ep_lr_remote_setting)
    private RelativeLayout setButton;
    /**
     * Surface holder saved by onSurfaceCreated, so prepareStart can reattach the same surface to
     * the renderer when playback restarts after the result screen without a new surface being
     * created.
     */
    private IRenderView.ISurfaceHolder holder = null;
    // top bar
    @ViewInject(id = R.id.epr_remote_top_bar)
    private RelativeLayout lr_remote_title;
    @ViewInject(id = R.id.epr_layout_remote_bottom)
    private RelativeLayout lr_remote_bottom;
    @ViewInject(click = "OnPlayClick", id = R.id.ep_remote_nav_title)
    private TextView remote_title;
    // share
    @ViewInject(click = "OnPlayClick", id = R.id.ep_img_remote_file_rotate_share)
    private ImageButton img_remote_share;
    @ViewInject(id = R.id.epr_remote_bottom_container)
    private View epl_bottom;
    // download
    @ViewInject(click = "OnPlayClick", id = R.id.epl_remote_file_download)
    private LinearLayout downloadButton;
    @ViewInject(id = R.id.ep_img_remote_file_rotate)
    private ImageView img_rotate_btn;
    @ViewInject(id = R.id.ep_img_remote_talk)
    private CheckBox chkTalk;
    @ViewInject(id = R.id.ep_remote_file_download)
    private CheckBox chkDownlad;
    /**
     * True when filePath points at a downloaded clip rather than a snapshot. It selects the
     * thumbnail loader in initCutImg and whether the result screen is opened with the template.
     */
    private boolean isRecordVideo = false;
    /**
     * Written and read only inside the backward scan of startRecord, which runs on an executor
     * thread, to decide whether an offset with video was found.
     */
    private boolean hasVideo;
    // cut image
    @ViewInject(click = "OnPlayClick", id = R.id.epl_remote_cut_container)
    private LinearLayout cutButton;
    @ViewInject(id = R.id.ep_img_remote_cut)
    private ImageView cutImageView;
    @ViewInject(click = "OnPlayClick", id = R.id.epl_remote_cut_img_container)
    private LinearLayout eplCutView;
    // roating
    @ViewInject(click = "OnPlayClick", id = R.id.epl_remote_file_roate_container)
    private LinearLayout roateButton;
    // talking
    @ViewInject(click = "OnPlayClick", id = R.id.epl_remote_talk_container)
    private LinearLayout talkButton;
    @ViewInject(id = R.id.ep_in_talk_panel)
    private RelativeLayout talkingView;
    @ViewInject(id = R.id.ep_tx_talk_time)
    private TextView talking_text;
    @ViewInject(click = "OnPlayClick", id = R.id.ep_chk_voice)
    private CheckBox voiceView;

    @ViewInject(click = "OnPlayClick", id = R.id.ep_chk_back_real)
    private TextView chkBackReal;
    @ViewInject(id = R.id.list_loading_video_avc)
    private AVLoadingIndicatorView loadingAnimation;
    @ViewInject(id = R.id.ep_lr_loading_video)
    private RelativeLayout loadingVideoView;

    @ViewInject(id = R.id.ep_lr_open_device)
    private RelativeLayout epl_open_device;
    @ViewInject(click = "OnPlayClick", id = R.id.ep_btn_open_device)
    private Button btn_open_device;

    /**
     * Reused holder for the renderer's view matrix. initMatrix reads the current state into it,
     * overwrites depth, latitude, longitude and matrix, then writes it back.
     */
    private PlayerMatrixState playerMatrixState = new PlayerMatrixState();
    @ViewInject(click = "OnPlayClick", id = R.id.ep_tx_res_fisrt)
    private TextView resolutionView;
    @ViewInject(id = R.id.ep_tx_remote_now_day)
    private TextView nowDayTx;
    /**
     * Timeline position of what is playing. A value equal to EP_HIS_LONG (2160 by default, as
     * restored in prepareDestory) means live; smaller values are history positions passed to
     * playRemoteHis and used by the progress view.
     */
    private int currentIndex = EPConstantValue.EP_HIS_LONG;
    /**
     * Timeline position saved before leaving for the result screen or starting a download, so
     * goToPlayHis can resume there. A value equal to EP_HIS_LONG resumes live instead of history.
     */
    private int recordIndex = EPConstantValue.EP_HIS_LONG;
    /**
     * Counts history seeks since the last return to live, so zero means live. The first seek shows
     * the loading view, and the reconnect dialog uses it to choose between restarting live and
     * replaying history at currentIndex.
     */
    private int seekTimes = 0;
    private String videoTitle = "";
    private String localShareCode = "";
    private String gid, uuid, matrix;
    private RC4_Base64_encode_decode decoder;
    private LangTaoVRequestDao versionReqDao;
    private EPDeleteDialog stopDialog;
    /**
     * Set from a seek broadcast that asks for older history. The next onHisVideoCallback then
     * widens the timeline, shifts currentIndex and replays history at the shifted position, then
     * clears it.
     */
    private boolean isPullHisAdd = false;
    private String newVersion;
    private Gson gson;
    private LangTaoDeviceInfoAll infoAll;
    /**
     * Gates onYuvData so decoded frames reach the renderer only between onResume and onPause.
     */
    private boolean allowPush = false;
    private String currentDeviceVersion;
    private String template;
    private ServiceConnection liveConnection = null;
    private SimplePlayer simplePlayer;
    private HandlerThread handlerThread = null;
    private String filePath;
    private Handler postHandler;
    /**
     * Makes searchRemote build the history window only once per playback session. It is reset when
     * returning from the result screen, so the next stream format rebuilds the window.
     */
    private boolean isStartPullHis = false;

    /**
     * curDeviceRes is the resolution the user asked for and oldDeviceRes the last one the device
     * confirmed or the stream size showed. On a failed change the label reverts to oldDeviceRes;
     * on success oldDeviceRes takes the requested value.
     */
    private EPConstantValue.DeviceRes oldDeviceRes, curDeviceRes;
    private EPRemoteSearchService remoteSearchService;
    private LocalBroadcastManager localBroadcastManager;
    private String currentIp;

    /**
     * The extras are read back in init. devType must be the name of an
     * EPConstantValue.DeviceInfoType constant because init passes it to valueOf. A non-empty
     * shareCode switches the screen to the shared-camera layout, which has no bottom bar or
     * settings.
     */
    public static void intentTo(Context context, String videoTitle, String template, String uuid, String gid,
                                String shareCode, String matrix, String devType) {
        Intent intent = new Intent(context, EPRemotePlayActivity.class);
        intent.putExtra("videoTitle", videoTitle);
        intent.putExtra("template", template);
        intent.putExtra("uuid", uuid);
        intent.putExtra("gid", gid);
        intent.putExtra("sharecode", shareCode);
        intent.putExtra("matrix", matrix);
        intent.putExtra("devType", devType);
        context.startActivity(intent);
    }

    /**
     * The bottom actions stay disabled from init until onGotFirstYUV reports the first decoded
     * picture, so snapshot, talk, download and mode selection only work once video is showing.
     */
    private void enableBottomClick(boolean isEnable) {
        cutButton.setClickable(isEnable);
        talkButton.setClickable(isEnable);
        downloadButton.setClickable(isEnable);
        roateButton.setClickable(isEnable);
    }

    /**
     * Runs once from onCreate after startHandlerThread, because initCutImg posts to postHandler
     * and does nothing when it is null. The intent's devType is converted with valueOf, which
     * throws if it is missing or not a constant name. Receivers registered here are removed in
     * prepareDestory. prepareStart(false) at the end binds the service, which then starts the
     * stream.
     */
    private void init() {
        gson = new Gson();
        simplePlayer = new SimplePlayer(this);
        eplCutView.setClickable(false);
        enableBottomClick(false);
        // listener video start
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("EP_INTENT_PULL_HISTORY");
        intentFilter.addAction("EP_VIDEO_RECORD_FAILED");
        intentFilter.addAction("EP_VIDEO_RECORD_RATE");
        //destroy
        IntentFilter destoryFilter = new IntentFilter("EP_MESSAGE_LOGOUT");
        destoryFilter.addAction("EP_MESSAGE_REMOVE_FROM_SHARE");
        destoryFilter.addAction("EP_MESSAGE_JUMP_TO_OTHERAPP");
        destoryFilter.addAction("EP_MESSAGE_STOP_SHARE");
        destoryFilter.addAction("EP_SWITCH_CAMERA_STATUS");

        localBroadcastManager.registerReceiver(hisBroadcastReceiver, intentFilter);
        localBroadcastManager.registerReceiver(destoryReceiver, destoryFilter);
        //get Template
        nowDevType = EPConstantValue.DeviceInfoType.valueOf(getIntent().getStringExtra("devType"));
        template = getIntent().getStringExtra("template");
        gid = getIntent().getStringExtra("gid");
        uuid = getIntent().getStringExtra("uuid");
        localShareCode = getIntent().getStringExtra("sharecode");
        matrix = getIntent().getStringExtra("matrix");
        // Both start Low and resolutionView stays unclickable, so the first stream format callback
        // sets the real label before the user can change it.
        curDeviceRes = EPConstantValue.DeviceRes.Low;
        oldDeviceRes = EPConstantValue.DeviceRes.Low;
        resolutionView.setClickable(false);
        // A share code marks a viewer of a shared camera: the bottom bar, settings and timeline
        // are hidden and only the share button remains. Without one the owner layout is shown.
        if (localShareCode != null && !localShareCode.isEmpty()) {
            switchBottomShare(false);
        } else {
            switchBottomShare(true);
        }
        if (getIntent().getStringExtra("videoTitle") != null && getIntent().getStringExtra("videoTitle").length() > 0) {
            videoTitle = getIntent().getStringExtra("videoTitle");
            remote_title.setText(videoTitle);
        }
        // If the date formatting throws, the label falls back to an empty string instead of
        // failing init.
        String nowDay = "";
        try {
            nowDay = EPDateUtils.transferFormatTwo(System.currentTimeMillis());
        } catch (Exception ignored) {
        }
        nowDayTx.setText(nowDay.trim());
        videoProgress.setShowTxView(nowDayTx);
        initCutImg();
        prepareStart(false);
    }

    //--------------------------Talking------------------
    private boolean isRequestTalkPermission = false;

    /**
     * The permission check runs only until permission has been granted once. When
     * requestRecordPermission returns false, talk is resumed later by onRequestPermissionsResult,
     * whose request code 2 branch sets isRequestTalkPermission and calls this again.
     */
    private void initTalk() {
        if (!isRequestTalkPermission) {
            if (EPCommonMethod.requestRecordPermission(this)) {
                beginTalk();
            }
        } else {
            beginTalk();
        }
    }

    private boolean isRequestRecordPermission = false;

    /**
     * Same permission pattern as initTalk for clip download; the request code 1 branch of
     * onRequestPermissionsResult sets the flag and calls this again.
     */
    private void beginRecord() {
        if (!isRequestRecordPermission) {
            if (EPCommonMethod.requestWritePermission(this)) {
                startRecord();
            }
        } else {
            startRecord();
        }
    }

    private boolean isRequestCutPermission = false;

    /**
     * Same permission pattern for snapshots; the request code 4 branch of
     * onRequestPermissionsResult sets the flag and calls this again.
     */
    private void beginCutImage() {
        if (!isRequestCutPermission) {
            if (EPCommonMethod.requestCutPermission(this)) {
                startCutImage();
            }
        } else {
            startCutImage();
        }
    }

    /**
     * Shows the connecting text and asks the service for a talk channel. The answer arrives in
     * onTalkingChannelCreated, which starts microphone capture. Without a bound service nothing
     * happens and the talk button stays disabled.
     */
    private void beginTalk() {
        if (remoteSearchService != null) {
            initTalkingView(true);
            remoteSearchService.startTalk();
        }
    }

    /**
     * Lets incoming frames be queued to the player. The camera-status broadcast clears it, and
     * only the next onAVStreamFormat sets it again, so frames that arrive between the switch and
     * the new format are dropped.
     */
    private boolean isPush = true;

    /**
     * Receives the service's stream, history, device and upgrade events, which may arrive off the
     * UI thread. View changes are wrapped in runOnUiThread, and stream setup and frame pushes are
     * posted to postHandler, so the player is fed from one thread.
     */
    private EPLiveVideoCallback liveCallback = new EPLiveVideoCallback() {

        @Override
        public void onConnected(int mode, String ip, int port) {
            // The camera's address is used by the settings screen, which receives a LAN flag
            // derived from it, and by doSave, which stores a calibrated template on the camera
            // through CGI.
            currentIp = ip;
        }

        @Override
        public void onDisconnected(final int errcode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An open talk session is closed first so the microphone does not keep
                    // capturing over a dead link.
                    if (isTalk) {
                        stopTalk();
                    }
                    // Error code -20 raises no dialog; every other code shows the disconnect
                    // dialog. The dialog is built once and only shown again if it is not already
                    // visible.
                    if (errcode != -20) {
                        if (diconnectDialog == null) {
                            diconnectDialog = new AppleDialog(EPRemotePlayActivity.this,
                                    R.string.ep_connect_net_error, R.string.ep_tx_recon, R.string.ep_tx_cancel, "");
                            diconnectDialog.setCanceledOnTouchOutside(false);
                            diconnectDialog.setCancelable(false);
                            diconnectDialog.setClicklistener(new AppleDialog.ClickListenerInterface() {
                                @Override
                                public void doConfirm() {
                                    if (diconnectDialog != null && diconnectDialog.isShowing()) {
                                        diconnectDialog.dismiss();
                                        mBackPressed = true;
                                        finish();
                                    }
                                }

                                @Override
                                public void doCancel() {
                                    if (diconnectDialog != null && diconnectDialog.isShowing()) {
                                        diconnectDialog.dismiss();
                                    }
                                    // With no history seek pending, live is restarted; isStarted
                                    // is cleared first because startPlay does nothing while it is
                                    // set. After a seek, history playback is requested again at
                                    // currentIndex.
                                    if (seekTimes <= 0) {
                                        // 重连
                                        isStarted = false;
                                        startPlay();
                                    } else {
                                        if (remoteSearchService != null) {
                                            remoteSearchService.playRemoteHis(gid, "admin", "admin", 0, currentIndex);
                                        }
                                    }
                                }
                            });
                        }
                        if (diconnectDialog != null && !diconnectDialog.isShowing()) {
                            diconnectDialog.show();
                        }
                    }
                }
            });
        }

        @Override
        public void onAVStreamFormat(final GlnkStreamFormat format) {
            // Each new format restarts the player on the handler thread: stop, a new data source
            // built from the format fields, callback registration, play, then restoreMode
            // reapplies the saved view. isPush is set so frames queued after this reach the new
            // source.
            if (handlerThread != null && postHandler != null) {
                postHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        isPush = true;
                        simplePlayer.stop();
                        simplePlayer.setDataSource(EPMediaUtils.castParamsToPath(format.getDataType(),
                                format.getVideofmt(), format.getVideoFramerate(), format.getVideoWidth(),
                                format.getVideoHeight(), format.getVideoIFrameInterval(),
                                format.getAudiofmt(), format.getAudioChannels(), format.getAudioSampleRate(),
                                format.getAudioBitsPerSample()));
                        simplePlayer.registerCallback(EPRemotePlayActivity.this);
                        simplePlayer.play();
                        restoreMode();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Starts the first history search of the session; searchRemote
                                // itself returns early once isStartPullHis is set.
                                searchRemote();
                                // The label follows the stream size: 1920x1080 shows High,
                                // 2592x1520 shows Chao and any other size shows Low. That value
                                // becomes the confirmed oldDeviceRes, so a later resolution
                                // request is compared against what is actually playing.
                                if (format.getVideoHeight() == 1080 && format.getVideoWidth() == 1920) {
                                    setResloution(EPConstantValue.DeviceRes.High);
                                    oldDeviceRes = EPConstantValue.DeviceRes.High;
                                } else if (format.getVideoWidth() == 2592 && format.getVideoHeight() == 1520) {
                                    setResloution(EPConstantValue.DeviceRes.Chao);
                                    oldDeviceRes = EPConstantValue.DeviceRes.Chao;
                                } else {
                                    setResloution(EPConstantValue.DeviceRes.Low);
                                    oldDeviceRes = EPConstantValue.DeviceRes.Low;

                                }
                            }
                        });
                    }
                });
            }
        }

        @Override
        public void onVideoData(final byte[] data, int frameIndex, final int timestamp, final boolean isIFrame) {
            // Frames are dropped once the user is leaving, while isPush is off, or after the
            // handler thread has stopped. Each push runs on the handler thread in arrival order.
            if (!mBackPressed && isPush && postHandler != null) {
                postHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The last push flag is raised while a resolution switch is pending, and
                        // for the first frame after a seek finishes; isSeekOver is cleared here,
                        // so after a seek it is raised only once.
                        if (!isSeekOver && !isSwitchRes) {
                            if (simplePlayer != null) {
                                simplePlayer.pushLangTaoAVData(true, data, data.length, timestamp, isIFrame, false);
                            }
                        } else {
                            if (simplePlayer != null) {
                                simplePlayer.pushLangTaoAVData(true, data, data.length, timestamp, isIFrame, true);
                            }
                            isSeekOver = false;
                        }

                    }
                });
            }
        }

        @Override
        public void onAudioData(final byte[] data, final int timestamp) {
            // Audio follows the same gating as video but raises the last push flag only while a
            // resolution switch is pending, not after a seek.
            if (!mBackPressed && isPush && postHandler != null) {
                postHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (simplePlayer != null) {
                            simplePlayer.pushLangTaoAVData(false, data, data.length,
                                    timestamp, false, isSwitchRes);
                        }
                    }
                });
            }
        }

        @Override
        public void onHisVideoCallback(final List<LangTaoHisDao> videos, final List<LangTaoHisDao> motionVideos) {
            // A pull for older history adds one window in front: currentIndex shifts by the old
            // length so it keeps pointing at the same moment, then EP_HIS_LONG and EP_HIS_TIME
            // double. Example: with 2160 and 36, index 1000 becomes 3160 while the length becomes
            // 4320 and the span 72 hours. These are static and are reset in prepareDestory.
            if (isPullHisAdd) {
                currentIndex += EPConstantValue.EP_HIS_LONG;
                EPConstantValue.EP_HIS_LONG += EPConstantValue.EP_HIS_LONG;
                EPConstantValue.EP_HIS_TIME += EPConstantValue.EP_HIS_TIME;

            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // After widening, the timeline gets its new maximum, history playback resumes
                    // at the shifted index, and the minute timer, which the seek broadcast stopped
                    // before the pull, starts again.
                    if (isPullHisAdd) {
                        videoProgress.setMaxScale(EPConstantValue.EP_HIS_LONG);
                        if (remoteSearchService != null) {
                            remoteSearchService.playRemoteHis(gid, "admin", "admin", 0, currentIndex);
                        }
                        startTimer();
                        isPullHisAdd = false;
                    }
                    if (postHandler != null) {
                        postHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Drawing the bars and finding the newest clip end run on the
                                // handler thread. lastTime becomes the later end of the last
                                // normal and last motion clip and is where the next timer search
                                // starts; hadHis decides whether download is offered.
                                videoProgress.initEPHorizontalScrollView(rowTime, videos, motionVideos);
                                if (videos != null && videos.size() > 0 && motionVideos != null && motionVideos.size() > 0) {
                                    Calendar normal = videos.get(videos.size() - 1).getEndTime();
                                    Calendar motion = motionVideos.get(motionVideos.size() - 1).getEndTime();
                                    lastTime = motion.before(normal) ? normal : motion;
                                    hadHis = true;
                                } else if (motionVideos != null && motionVideos.size() > 0) {
                                    lastTime = motionVideos.get(motionVideos.size() - 1).getEndTime();
                                    hadHis = true;
                                } else if (videos != null && videos.size() > 0) {
                                    lastTime = videos.get(videos.size() - 1).getEndTime();
                                    hadHis = true;
                                } else {
                                    hadHis = false;
                                }
                                // Only a history position strictly inside the timeline is redrawn,
                                // and then the back-to-live button is refreshed on the UI thread.
                                // A live index is left alone.
                                if (currentIndex > 0 && currentIndex < EPConstantValue.EP_HIS_LONG) {
                                    videoProgress.notifyLocation(currentIndex);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            changeChkBackState();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void onCameraCloseStatus(final boolean isOpened) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A closed camera shows the stopped-share dialog to a share viewer and the
                    // open-device panel to the owner, disabling settings and the controls. An open
                    // camera starts the minute timer, marks playback as started and requests full
                    // device info.
                    if (!isOpened) {
                        if (localShareCode != null && !localShareCode.isEmpty()) {
                            getStopDialog();
                        } else {
                            loadingAnimation.setVisibility(View.GONE);
                            epl_open_device.setVisibility(View.VISIBLE);
                            setButton.setClickable(false);
                            switchBottomStatus(false);
                            isStarted = false;
                            isClose = true;
                        }
                    } else {
                        startTimer();
                        isStarted = true;
                        getDeviceAllStatus();
                        isClose = false;
                    }
                }
            });
        }

        @Override
        public void onOpenCamerStatus(final LangTaoResultDao status) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A zero CODE is handled as a successful open: the panel hides, settings and
                    // controls return, the timeline jumps to live and startPlay begins the stream.
                    // Any other code keeps the open button visible.
                    if (status.getCODE() == 0) {
                        loadingAnimation.setVisibility(View.VISIBLE);
                        epl_open_device.setVisibility(View.GONE);
                        setButton.setClickable(true);
                        videoProgress.notifyLocation(EPConstantValue.EP_HIS_LONG);
                        switchBottomStatus(true);
                        startPlay();
                    } else {
                        loadingAnimation.setVisibility(View.GONE);
                        epl_open_device.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        public void onSetResResult(final Boolean isSuccess) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This is the answer to setConfiguration. Failure reverts the label to
                    // oldDeviceRes. Success confirms curDeviceRes and, on the calibration page,
                    // shows the first calibration step, because calibration forces High before it
                    // starts.
                    resolutionView.setClickable(true);
                    if (!isSuccess) {
                        setResloution(oldDeviceRes);
                        ShowToast.makeTextAnim(EPRemotePlayActivity.this, R.string.ep_tx_set_resolution_failed, Toast.LENGTH_SHORT,
                                R.style.anim_view, R.drawable.ep_shape_toast__bg);
                    } else {
                        if (isAutoPage) {
                            showAutoStep(0);
                        }
                        oldDeviceRes = curDeviceRes;
                    }
                }
            });

        }

        @Override
        public void onSeekCtlResult(int result, final int command) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only seek command 7 is acted on. It marks the seek as finished, so the next
                    // video frame is pushed with the last flag raised, hides the date label and
                    // allows timeline scrolling again.
                    if (command == 7) {
                        isSeekOver = true;
                        nowDayTx.setVisibility(View.GONE);
                        videoProgress.enableScroll(true);
                    }
                }
            });
        }

        @Override
        public void onSwitchRespCallback(final GlnkSwitchRespFormat switchRespFormat) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This is the answer to switchResolution. A 640x480 stream confirms a Low
                    // request and reverts any other request. A different size means the larger
                    // stream is playing, and its exact size is then set with setConfiguration;
                    // resolutionView stays unclickable until onSetResResult answers. Example: Low
                    // to Chao switches streams first, then sets 2592*1520 here.
                    isSwitchRes = false;
                    if (switchRespFormat != null) {
                        if ((switchRespFormat.GetVideoWidth() == 640) && (switchRespFormat.GetVideoHeight() == 480)) {
                            if (curDeviceRes != EPConstantValue.DeviceRes.Low) {
                                setResloution(oldDeviceRes);
                                ShowToast.makeTextAnim(EPRemotePlayActivity.this, R.string.ep_tx_set_resolution_failed, Toast.LENGTH_SHORT,
                                        R.style.anim_view, R.drawable.ep_shape_toast__bg);
                            } else {
                                oldDeviceRes = curDeviceRes;
                            }
                            resolutionView.setClickable(true);
                        } else {
                            if (curDeviceRes == EPConstantValue.DeviceRes.Chao) {
                                if (remoteSearchService != null) {
                                    remoteSearchService.setConfiguration(gid, "2592*1520");
                                }
                            } else {
                                if (remoteSearchService != null) {
                                    remoteSearchService.setConfiguration(gid, "1920*1080");
                                }
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onTalkingChannelCreated(final boolean isSuccess, final int audiofmt, final int audioChannels, final int audioSampleRate, final int audioBitsPerSample) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On success, microphone capture restarts with the reported format mapped
                    // through EP_WAVE_FORMAT, the channel count and the sample rate; encoded
                    // chunks then flow out through onAudioEncodedData. Either way the panel shows
                    // the result and hides one second later, and the talk button is usable again.
                    isTalk = isSuccess;
                    talkingView.setVisibility(View.VISIBLE);
                    if (isTalk) {
                        talking_text.setText(R.string.ep_tx_connect_talk_success);
                        if (simplePlayer.isAudioCapture()) {
                            simplePlayer.stopAudioCapture();
                        }
                        simplePlayer.startAudioCapture(EPConstantValue.EP_WAVE_FORMAT.getValue(audiofmt).ordinal(), audioSampleRate, audioChannels);
                    } else {
                        talking_text.setText(R.string.ep_tx_connect_talk_failed);
                    }
                    uninitTalkingView(true);
                    talkButton.setClickable(true);
                }
            });
        }

        @Override
        public void onUpgradeStatus(final int code) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the code held in EPResultCode.loadDeviceInfo is acted on. It asks the
                    // service for device info, which comes back in onDeviceInfo and may start a
                    // version check.
                    if (code == EPResultCode.loadDeviceInfo) {
                        if (remoteSearchService != null) {
                            remoteSearchService.loadDeviceInfo();
                        }
                    }
                }
            });
        }

        @Override
        public void onUpgradeFailed(int code) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failed upgrade disables updates for this gid, stops keep-alive and the
                    // upgrade on the service, closes both dialogs, shows a toast and leaves the
                    // screen.
                    EPApplication.getInstance().disableUpdate(gid);
                    if (remoteSearchService != null) {
                        remoteSearchService.cancelKeepAlive();
                        remoteSearchService.stopUpgradeDevice(true);
                    }
                    if (resultDialog != null) {
                        resultDialog.dismiss();
                        resultDialog = null;
                    }
                    if (downLoadDialog != null) {
                        downLoadDialog.dismiss();
                    }
                    ShowToast.makeTextAnim(EPRemotePlayActivity.this, R.string.ep_tx_pano_device_update_failed, Toast.LENGTH_SHORT,
                            R.style.anim_view, R.drawable.ep_shape_toast__bg);
                    mBackPressed = true;
                    finish();
                }
            });

        }

        @Override
        public void onDeviceInfo(FirmwareVersionBean firmwareVersion) {
            // A version check is sent only when hardware version and release time are both
            // present, the camera is owned (no share code), isUpgurade is still set and the camera
            // is open. Seeks, returning to live, opening the camera and the sleep result from
            // settings all clear isUpgurade.
            if (firmwareVersion != null) {
                if (versionReqDao == null) {
                    versionReqDao = new LangTaoVRequestDao();
                }
                if ((firmwareVersion.getHDVersion() != null && !firmwareVersion.getHDVersion().isEmpty()) &&
                        (firmwareVersion.getReleaseTime() != null && !firmwareVersion.getReleaseTime().isEmpty())) {
                    versionReqDao.setAppCom(firmwareVersion.getAppCom());
                    versionReqDao.setHDVersion(firmwareVersion.getHDVersion());
                    versionReqDao.setReleaseTime(firmwareVersion.getReleaseTime());
                    versionReqDao.setSolCom(firmwareVersion.getSolCom());
                    if ((localShareCode == null || localShareCode.isEmpty()) && isUpgurade && !isClose) {
                        requestNewVersion(EPUtilsClass.ObjectToJson(versionReqDao));
                    }
                    // The version passed to settings is the decoded hardware version and decoded
                    // release time joined by an underscore. decoder is created in
                    // onServiceConnected along with starting the session.
                    currentDeviceVersion = decoder.decode3(versionReqDao.getHDVersion()) + "_" + decoder.decode3(firmwareVersion.getReleaseTime());
                }
            }
        }

        @Override
        public void onUpgradeProgress(final _TLV_V_VersionProgressResponse progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (downFirmLoadDialog != null) {
                        // The percentage is currentLength divided by totalSize times 100, rounded;
                        // 512 of 2048 gives 25. Reaching exactly 100 closes the download dialog,
                        // stops keep-alive and the upgrade, and shows a loading dialog.
                        int percent = Math.round((progress.currentLength * 1.0f) / (progress.totalSize * 1.0f) * 100.f);
                        downFirmLoadDialog.updateLoading(percent);
                        if (percent == 100) {
                            if (downFirmLoadDialog != null && downFirmLoadDialog.isShowing()) {
                                downFirmLoadDialog.dismiss();
                                downFirmLoadDialog = null;
                            }
                            if (resultDialog != null && resultDialog.isShowing()) {
                                resultDialog.dismiss();
                                resultDialog = null;
                            }
                            if (remoteSearchService != null) {
                                remoteSearchService.cancelKeepAlive();
                                remoteSearchService.stopUpgradeDevice(true);
                            }
                            resultDialog = new EPFirmUpdateLoadingDialog(EPRemotePlayActivity.this, true, false);
                            resultDialog.setCanceledOnTouchOutside(false);
                            resultDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    resultDialog.dismiss();
                                }
                            });
                            if (!isFinishing()) {
                                resultDialog.show();
                            }
                            // Ninety seconds after the download completes, deviceReceiver is
                            // registered so the device's status broadcast can close the screen
                            // once it reports success.
                            if (postHandler != null) {
                                postHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (localBroadcastManager != null && deviceReceiver != null) {
                                            localBroadcastManager.registerReceiver(deviceReceiver, new IntentFilter("EP_DEVICE_STATUS_NOTIFACTION"));
                                        }
                                    }
                                }, 90 * 1000);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onDeviceResult(String transResult) {
            // Only state 1, set by getDeviceAllStatus, is handled. Non-empty text is parsed on the
            // shared executor by EPCastRunnable; empty text shows a failure toast.
            switch (currentState) {
                case 1:
                    if (!transResult.isEmpty()) {
                        EPApplication.getInstance().getExecutor().execute(new EPCastRunnable(transResult, 1));
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ShowToast.makeTextAnim(EPRemotePlayActivity.this, R.string.ep_tx_get_device_info_failed, Toast.LENGTH_SHORT,
                                        R.style.anim_view, R.drawable.ep_shape_toast__bg);
                            }
                        });
                    }
                    break;
            }
        }
    };


    /**
     * The same overlay serves talk and calibration: true shows the connecting-talk text, false the
     * calibrating text.
     */
    private void initTalkingView(boolean isCalc) {
        talkingView.setVisibility(View.VISIBLE);
        if (isCalc) {
            talking_text.setText(R.string.ep_connectting_talking);
        } else {
            talking_text.setText(R.string.ep_tx_calibrating);
        }
    }

    /**
     * The delayed hide is posted to postHandler and then moved to the UI thread, so the result
     * text stays visible for one second. This path needs the handler thread to be running.
     */
    private void uninitTalkingView(boolean isDelay) {
        if (isDelay) {
            postHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            talkingView.setVisibility(View.GONE);
                        }
                    });
                }
            }, 1000);
        } else {
            talkingView.setVisibility(View.GONE);
        }
    }


    /**
     * Tells onDeviceResult what the reply belongs to; 1 means full device info was requested.
     */
    private int currentState = 0;
    /**
     * Passed to the settings screen. It becomes false when the server offers a version longer than
     * 12 characters.
     */
    private boolean isNew = true;

    /**
     * Only updates the label text; nothing is sent to the device.
     */
    private void setResloution(EPConstantValue.DeviceRes res) {
        switch (res) {
            case High:
                resolutionView.setText(getResources().getString(R.string.ep_tx_resolution_high));
                break;
            case Low:
                resolutionView.setText(getResources().getString(R.string.ep_tx_resolution_normal));
                break;
            case Chao:
                resolutionView.setText(getResources().getString(R.string.ep_tx_resolution_highest));
                break;
        }
    }

    /**
     * Moves the device from oldDeviceRes to curDeviceRes. Between Low and High or Chao the stream
     * is switched with switchResolution, answered in onSwitchRespCallback. Between High and Chao
     * only the main stream size is set with setConfiguration, answered in onSetResResult. A
     * same-to-same request sends nothing. The label shows the request at once, and resolutionView
     * stays unclickable until an answer arrives.
     */
    private void updateDeviceInfo() {
        if (remoteSearchService != null) {
            resolutionView.setClickable(false);
            switch (curDeviceRes) {
                case High:
                    switch (oldDeviceRes) {
                        case Low://本地切换
                            if (remoteSearchService != null) {
                                // isSwitchRes is set before the request so frames arriving during
                                // the switch are pushed with the last flag raised;
                                // onSwitchRespCallback clears it.
                                isSwitchRes = true;
                                remoteSearchService.switchResolution(true);
                            }
                            break;
                        case Chao:
                            if (remoteSearchService != null) {
                                remoteSearchService.setConfiguration(gid, "1920*1080");
                            }
                            break;
                        case High:
                            break;
                    }
                    break;
                case Low:
                    switch (oldDeviceRes) {
                        case High:
                        case Chao:
                            if (remoteSearchService != null) {
                                isSwitchRes = true;
                                remoteSearchService.switchResolution(false);
                            }
                            break;
                        case Low:
                            break;
                    }
                    break;
                case Chao:
                    switch (oldDeviceRes) {
                        case High:
                            if (remoteSearchService != null) {
                                remoteSearchService.setConfiguration(gid, "2592*1520");
                            }
                            break;
                        case Low:
                            if (remoteSearchService != null) {
                                isSwitchRes = true;
                                remoteSearchService.switchResolution(true);
                            }
                            break;
                        case Chao:
                            break;
                    }
                    break;
            }
            setResloution(curDeviceRes);
        }
    }


    /**
     * True while a clip download runs, so downloadFile ignores repeat taps. It is cleared by
     * stopRecord or when no video is found to record.
     */
    private boolean isRecord = false;


    private Bitmap finalBitmap;
    /**
     * Whether the top and bottom bars are currently shown; each ScreenTouch flips it.
     */
    private boolean isShowBar = true;
    private boolean isTalk = false;

    /**
     * Posts the device's version JSON through the app's shared Volley queue; the answer arrives in
     * versionListener.
     */
    private void requestNewVersion(String versionJson) {
        EPStringRequest request = new EPStringRequest(Request.Method.POST, EPResultCode.VERSION_REQUEST_URL, versionJson, versionListener, null);
        EPApplication.getInstance().getRequestQueue().add(request);
    }

    private BrinovioUIDataListener<String> versionListener = new BrinovioUIDataListener<String>() {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // A 401 status forces a logout. Any other error, including one without a network
            // response, only shows a network toast.
            if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401) {
                EPUtilsClass.forceToLogout();
            } else {
                ShowToast.makeTextAnim(EPRemotePlayActivity.this, R.string.ep_tx_error_network, 2000,
                        R.style.anim_view, R.drawable.ep_shape_toast__bg);
            }
        }

        @Override
        public void onResponse(String response) {
            // The reply's fields come back encoded and are decoded with decoder. re equal to "1"
            // is treated as an available update: the version keeps its last 12 characters, so a
            // 20-character version keeps characters 8 to 19, and isNew becomes false.
            LangTaoVersionInfoDao remoteVersionDao = (LangTaoVersionInfoDao) EPUtilsClass.StringToObject(response, LangTaoVersionInfoDao.class);
            remoteVersionDao.setRe(decoder.decode3(remoteVersionDao.getRe()));
            if (remoteVersionDao.getRe().equals("1")) {
                remoteVersionDao.setDownurl(decoder.decode3(remoteVersionDao.getDownurl()));
                remoteVersionDao.setMd5(decoder.decode3(remoteVersionDao.getMd5()));
                remoteVersionDao.setVersion(decoder.decode3(remoteVersionDao.getVersion()));
                newVersion = remoteVersionDao.getVersion();
                if (newVersion != null && !newVersion.isEmpty() && newVersion.length() > 12) {
                    newVersion = newVersion.substring(newVersion.length() - 12, newVersion.length());
                    isNew = false;
                }
            }
            // The update prompt is built once. Confirming shows a fresh download dialog and starts
            // upgradeDevice, whose progress comes back through onUpgradeProgress. Declining, or
            // any reply without an update, stops keep-alive and the upgrade on the service.
            if (remoteVersionDao.getRe().equals("1")) {
                if (updateNotifyDialog == null) {
                    updateNotifyDialog = new EPUpdateDialog(EPRemotePlayActivity.this);
                    updateNotifyDialog.setCanceledOnTouchOutside(false);
                    updateNotifyDialog.setCancelable(false);
                    updateNotifyDialog.setClicklistener(new EPUpdateDialog.ClickListenerInterface() {
                        @Override
                        public void doConfirm() {
                            if (updateNotifyDialog != null && updateNotifyDialog.isShowing()) {
                                updateNotifyDialog.dismiss();
                            }
                            if (downFirmLoadDialog != null) {
                                if (downFirmLoadDialog.isShowing()) {
                                    downFirmLoadDialog.dismiss();
                                }
                                downFirmLoadDialog = null;
                            }
                            downFirmLoadDialog = new EPFirmDownLoadDialog(EPRemotePlayActivity.this, "package");
                            downFirmLoadDialog.setCanceledOnTouchOutside(false);
                            downFirmLoadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                }
                            });
                            if (!isFinishing()) {
                                downFirmLoadDialog.show();
                            }
                            remoteSearchService.upgradeDevice();
                        }

                        @Override
                        public void doCancel() {
                            if (updateNotifyDialog != null && updateNotifyDialog.isShowing()) {
                                updateNotifyDialog.dismiss();
                            }
                            if (remoteSearchService != null) {
                                remoteSearchService.cancelKeepAlive();
                                remoteSearchService.stopUpgradeDevice(true);
                            }
                        }
                    });
                }
                if (!isFinishing()) {
                    updateNotifyDialog.show();
                }
            } else {
                if (remoteSearchService != null) {
                    remoteSearchService.cancelKeepAlive();
                    remoteSearchService.stopUpgradeDevice(true);
                }
            }
        }
    };
    /**
     * Set whenever the screen is being left on purpose. onStop then unbinds and stops the player,
     * stopRecord skips resuming playback, and frame callbacks stop queuing work.
     */
    private boolean mBackPressed = false;
    /**
     * Set by seek result 7 and cleared by the next video frame, which is pushed with the last flag
     * raised.
     */
    private boolean isSeekOver = false;

    @Override
    protected void onDestroy() {
        // prepareDestory runs before the superclass teardown, so the handler thread quits and
        // receivers are removed while the views and service binding still exist.
        prepareDestory();
        super.onDestroy();
    }

    /**
     * Shared by every instance. searchRemote sets its time zone before building the first window,
     * and the timer and searchRemoteAdd reuse that zone when formatting later windows.
     */
    private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());// 设置日期格式

    /**
     * Newer end of the search window. It starts at the moment of the first search, moves forward
     * one minute per timer tick, and is also the base time given to the recording service.
     */
    private Calendar beginTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The handler thread must start before init, because init posts thumbnail loading to it.
        // Registering with the render SDK lets its callbacks reach this instance until
        // prepareDestory removes the listener.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_activity_remote_play);
        EPNavHelpUtils.initState(this);
        startHandlerThread();
        init();
        BrinovioRenderSDK.getInstace().addListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The null check covers calls that arrive before views are injected or after they are gone.
     */
    private void showLoading() {
        if (loadingVideoView != null) {
            loadingVideoView.setVisibility(View.VISIBLE);
            loadingAnimation.setVisibility(View.VISIBLE);
        }

    }

    private void hideLoading() {
        if (loadingVideoView != null) {
            loadingVideoView.setVisibility(View.GONE);
            loadingAnimation.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key counts as an intended exit, so onStop tears down playback as it does for
        // the back button.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            mBackPressed = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Guards startPlay. It is cleared wherever live must restart, because startPlay does nothing
     * while it is true.
     */
    private boolean isStarted = false;

    @Override
    protected void onStop() {
        // After a jump to another app nothing is stopped, so the stream continues on return.
        // Otherwise the service is unbound, calibration ended and the player stopped only when
        // leaving on purpose; other stops, such as opening settings, keep them running.
        if (hasJumpToOtherApp) {
            super.onStop();
        } else {
            if (mBackPressed) {
                unbindLocal();
                castAutoCalibrate(false);
                if (simplePlayer != null) {
                    simplePlayer.stop();
                }
            }
            super.onStop();
        }
    }

    /**
     * Stops live and the player before the result screen opens; returning through request code 3
     * restarts them without rebinding.
     */
    private void preStop() {
        remoteSearchService.stopLive();
        if (simplePlayer != null) {
            simplePlayer.stop();
        }
    }

    public void OnPlayClick(View v) {
        switch (v.getId()) {
            case R.id.ep_btn_open_device:
                // The open request goes to the device and its answer arrives in onOpenCamerStatus.
                // Clearing isUpgurade keeps a version check from starting afterwards.
                if (remoteSearchService != null) {
                    epl_open_device.setVisibility(View.GONE);
                    loadingAnimation.setVisibility(View.VISIBLE);
                    isUpgurade = false;
                    remoteSearchService.setCameraStatus(gid, "admin", "admin", 0);
                }
                break;
            case R.id.ep_chk_back_real:
                if (!EPNoFastClickUtils.isFastClick()) {
                    goBackToReal();
                }
                break;
            case R.id.epl_remote_cut_img_container:
                // Talk is ended and the stream stopped before showing the last snapshot or clip on
                // the result screen under request code 3. recordIndex saves where playback was so
                // onActivityResult can resume there. Only a clip is opened with the template.
                if (isTalk) {
                    stopTalk();
                }
                preStop();
                String fileTitle = EPCommonMethod.castVideoTime(filePath, isRecordVideo ? EPConstantValue.VideoType.REMOTEVIDEO : EPConstantValue.VideoType.REMOTEIMG);
                recordIndex = currentIndex;
                if (isRecordVideo) {
                    EPLocalPlayActivity.intentToResult(this, filePath, fileTitle, template, isRecordVideo, 3);
                } else {
                    EPLocalPlayActivity.intentToResult(this, filePath, fileTitle, "", isRecordVideo, 3);
                }
                break;
            case R.id.epl_remote_cut_container:
                beginCutImage();
                break;
            case R.id.epl_remote_talk_container:
                // Talk is allowed only while live, that is when currentIndex is at or above
                // EP_HIS_LONG. Starting unmutes the stream and disables the button until the
                // channel answers or permission is denied.
                if (currentIndex >= EPConstantValue.EP_HIS_LONG) {
                    if (isTalk) {
                        stopTalk();
                    } else {
                        if (remoteSearchService != null) {
                            remoteSearchService.setStreamMute(false);
                            voiceView.setChecked(false);
                        }
                        talkButton.setClickable(false);
                        chkTalk.setChecked(true);
                        initTalk();
                    }
                }
                break;
            case R.id.epl_remote_file_download:
                // Download is offered only when the last history callback found clips; an open
                // talk session is ended first.
                if (hadHis) {
                    if (isTalk) {
                        stopTalk();
                    }
                    downloadFile();
                } else {
                    ShowToast.makeTextAnim(this, R.string.ep_tx_no_tf, 2000,
                            R.style.anim_view, R.drawable.ep_shape_toast__bg);
                }
                break;
            case R.id.epl_remote_file_roate_container:
                if (!EPNoFastClickUtils.isFastClick()) {
                    showPopuwindow();
                }
                break;
            case R.id.ep_lr_local_nav_back:
                if (!EPNoFastClickUtils.isFastClick()) {
                    // During auto-calibration that has not finished, leaving needs confirmation;
                    // otherwise the screen closes at once with mBackPressed set.
                    if (isAutoPage && !hasFinishedAuto) {
                        if (notifyCommonDialog == null) {
                            notifyCommonDialog = new EPNotifyCommonDialog(this, R.string.ep_tx_autocal_quit, R.string.exit, R.string.cancel, R.color.red, R.color.ep_color_common_first);
                            notifyCommonDialog.setCancelable(false);
                            notifyCommonDialog.setCanceledOnTouchOutside(false);
                            notifyCommonDialog.setClicklistener(new EPNotifyCommonDialog.ClickListenerInterface() {
                                @Override
                                public void doFirst() {
                                    if (notifyCommonDialog != null && notifyCommonDialog.isShowing()) {
                                        notifyCommonDialog.dismiss();
                                    }
                                    mBackPressed = true;
                                    finish();
                                }

                                @Override
                                public void doSecond() {
                                    if (notifyCommonDialog != null && notifyCommonDialog.isShowing()) {
                                        notifyCommonDialog.dismiss();
                                    }
                                }
                            });
                        }
                        notifyCommonDialog.show();
                    } else {
                        mBackPressed = true;
                        finish();
                    }
                }
                break;
            case R.id.ep_lr_remote_setting:
                if (!EPNoFastClickUtils.isFastClick()) {
                    // Settings receive the current version, parsed device info, timestamp flag,
                    // update state and whether the camera's address is a LAN address. The result
                    // comes back to onActivityResult as request code 2.
                    boolean isLanIp = EPCommonMethod.isInnerIp(currentIp);
                    Intent intent = new Intent(this, EPDeviceSettingActivity.class);
                    intent.putExtra("uuid", uuid);
                    intent.putExtra("name", videoTitle);
                    intent.putExtra("gid", gid);
                    intent.putExtra("device_version", currentDeviceVersion);
                    intent.putExtra("infoAll", infoAll);
                    intent.putExtra("show_time", isShowStamp);
                    intent.putExtra("isNew", isNew);
                    intent.putExtra("new_version", newVersion);
                    intent.putExtra("matrix", matrix);
                    intent.putExtra("inner", isLanIp);
                    startActivityForResult(intent, 2);
                }
                break;
            case R.id.ep_tx_res_fisrt:
                if (!EPNoFastClickUtils.isFastClick()) {
                    showResPop();
                }
                break;
            case R.id.ep_chk_voice:
                // The checkbox state is remembered in isMute so stopTalk can restore it after talk
                // forced the sound on.
                if (remoteSearchService != null) {
                    remoteSearchService.setStreamMute(voiceView.isChecked());
                }
                isMute = voiceView.isChecked();
                break;
            case R.id.ep_img_remote_file_rotate_share:
                if (!EPNoFastClickUtils.isFastClick()) {
                    showPopuwindow();
                }
                break;
            default:
                break;
        }
    }

    private EPModeWindowView modeWindow;
    private EPResWindowView resWindowView;

    /**
     * View mode kept for restoreMode after each stream restart: 0 VR, 1 ball, 2 wide, 3 planet.
     */
    private int currentMode = 1;

    /**
     * The window is built once. While it shows, the share button is hidden for share viewers and
     * the bottom bar for owners; onCancelClick shows them again.
     */
    private void showPopuwindow() {
        if (modeWindow == null) {
            modeWindow = new EPModeWindowView(this);

        }
        if (localShareCode != null && !localShareCode.isEmpty()) {
            img_remote_share.setVisibility(View.GONE);
        } else {
            lr_remote_bottom.setVisibility(View.GONE);
        }
        modeWindow.showAtLocation(findViewById(R.id.epr_remote_play_container), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on views using this listener are passed to the Activity's own touch handling.
        return super.onTouchEvent(event);
    }

    private void downloadFile() {
        // A running download is not restarted; otherwise permission is checked and then
        // startRecord runs.
        if (!isRecord) {
            beginRecord();
        }

    }

    /**
     * Whether the last history callback found any clip; gates the download button.
     */
    private boolean hadHis = false;
    /**
     * Allows the automatic version check in onDeviceInfo; cleared by seeks, returning to live,
     * opening the camera and the sleep result from settings.
     */
    private boolean isUpgurade = true;
    /**
     * True while the camera is closed. It starts true and is cleared when the close-status
     * callback reports the camera open.
     */
    private boolean isClose = true;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2 is the settings screen and request 3 the result screen.
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // Settings may rename the device or change its view matrix; initMatrix applies
                    // the new matrix and reloads the timestamp flag.
                    videoTitle = data.getStringExtra("dev").trim();
                    remote_title.setText(videoTitle);
                    int type = data.getIntExtra("type", 0);
                    boolean hasClearTf = data.getBooleanExtra("clearTF", false);
                    matrix = data.getStringExtra("matrix");
                    initMatrix(matrix);
                    // Type 0 is a normal return from settings; any other type starts
                    // auto-calibration.
                    if (type == 0) {
                        String status = data.getStringExtra("isClose");
                        // A sleep status hides all playback controls, shows the open panel and
                        // stops live, talk and the player on the handler thread so the render work
                        // in progress finishes first.
                        if (status != null && status.equals("sleep")) {
                            loadingVideoView.setVisibility(View.VISIBLE);
                            loadingAnimation.setVisibility(View.GONE);
                            epl_open_device.setVisibility(View.VISIBLE);
                            videoProgress.setVisibility(View.GONE);
                            epl_bottom.setVisibility(View.GONE);
                            resolutionView.setVisibility(View.GONE);
                            voiceView.setVisibility(View.GONE);
                            nowDayTx.setVisibility(View.GONE);
                            chkBackReal.setVisibility(View.GONE);
                            resolutionView.setVisibility(View.GONE);
                            setButton.setClickable(false);
                            isUpgurade = false;
                            if (postHandler != null) {
                                postHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (remoteSearchService != null) {
                                            remoteSearchService.stopLive();
                                            remoteSearchService.stopTalk();
                                            isStarted = false;
                                        }
                                        if (simplePlayer != null) {
                                            simplePlayer.stop();
                                        }
                                    }
                                });
                            }

                        } else {
                            // Otherwise full device info is requested again.
                            getDeviceAllStatus();
                        }
                        if (hasClearTf) {
                            // delete tf
                            if (remoteSearchService != null) {
                                // After the card is cleared in settings, the service's history
                                // list and the timeline bars are reset.
                                remoteSearchService.clearLocalHisVideo();
                            }
                            videoProgress.resetHisVideoBar();
                        }
                    } else {
                        // Calibration runs on the live High stream: history returns to live, and
                        // another resolution is changed to High first, with the first calibration
                        // step shown later from onSetResResult. When High is already requested the
                        // step shows at once.
                        isAutoPage = true;
                        lr_remote_bottom.setVisibility(View.GONE);
                        setButton.setVisibility(View.GONE);
                        if (currentIndex < EPConstantValue.EP_HIS_LONG) {
                            goBackToReal();
                        }
                        if (curDeviceRes != EPConstantValue.DeviceRes.High) {
                            curDeviceRes = EPConstantValue.DeviceRes.High;
                            updateDeviceInfo();
                        } else {
                            showAutoStep(0);
                        }
                    }
                }
                break;
            case 3:
                // Back from the result screen: the history search may run again, the renderer is
                // reset without rebinding, and playback resumes at recordIndex.
                isStartPullHis = false;
                if (mVideoView != null) {
                    prepareStart(true);
                }
                goToPlayHis(true);
                break;
        }
    }

    /**
     * response screen touch
     */
    @Override
    public void ScreenTouch(boolean isTouch) {
        // Each tap toggles the bars. On the calibration page only the top bar moves, because the
        // bottom bar is already hidden.
        if (isShowBar) {
            EPCommonMethod.animateHide(lr_remote_title);
            if (!isAutoPage) {
                if (localShareCode != null && !localShareCode.isEmpty()) {
                    EPCommonMethod.animateBottomHidden(img_remote_share);
                } else {
                    EPCommonMethod.animateBottomHidden(lr_remote_bottom);
                }
            }
            isShowBar = false;
        } else {
            EPCommonMethod.animateShow(lr_remote_title);
            if (!isAutoPage) {
                if (localShareCode != null && !localShareCode.isEmpty()) {
                    EPCommonMethod.animateBottomShow(img_remote_share);
                } else {
                    EPCommonMethod.animateBottomShow(lr_remote_bottom);
                }
            }
            isShowBar = true;
        }
    }

    @Override
    public void onSurfaceDestory() {
    }

    @Override
    public void onSurfaceChanged(final int width, final int height) {
        // Skipped after a jump to another app. Otherwise the new size goes to the renderer on the
        // handler thread, which does the other render setup.
        if (!hasJumpToOtherApp) {
            if (handlerThread != null && postHandler != null) {
                postHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BrinovioRenderSDK.getInstace().renderSetSurfaceViewSize(width, height);
                    }
                });
            }
        }
    }

    @Override
    public void onSurfaceCreated(final IRenderView.ISurfaceHolder holder) {
        // On the handler thread the new surface is attached to the renderer, the lens template
        // set, and the holder saved for prepareStart. Nothing is done after a jump to another app.
        if (!hasJumpToOtherApp) {
            if (handlerThread != null && postHandler != null) {
                postHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (holder != null) {
                            if (holder.getSurfaceHolder() != null && holder.getSurfaceHolder().getSurface() != null) {
                                BrinovioRenderSDK.getInstace().renderSetSurfaceView(holder.getSurfaceHolder().getSurface());
                            }
                            BrinovioRenderSDK.getInstace().setTemplate(template);
                            EPRemotePlayActivity.this.holder = holder;
                        }
                    }
                });
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The timeline view relays itself out for the new orientation before the default handling
        // runs.
        videoProgress.onConfigurationChanged();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveFileSuccess() {

    }

    private AutoCalClickListener calClickListener;


    @Override
    public void onMarkerCallback(BrinovioPanoMarkerDao markerDao) {

    }

    private EPAutoCalDialog autoCalDialog;
    private boolean isAutoTest = false;

    /**
     * Template from a successful calibration, waiting for doSave to store it on the camera.
     */
    private String localTemplate;

    @Override
    public void onAutoCallFailed() {
        // The overlay hides and calibration is marked finished, so castAutoCalibrate(false) only
        // stops copying frames instead of terminating the SDK process; the result step then shows.
        uninitTalkingView(false);
        hasFinishedAuto = true;
        if (handlerThread != null && postHandler != null) {
            postHandler.post(new Runnable() {
                @Override
                public void run() {
                    castAutoCalibrate(false);
                }
            });
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAutoStep(2);
            }
        });
    }

    @Override
    public void onAutoCalSuccess(final String template) {
        // Ignored unless calibration was started here. The new template is applied to the renderer
        // at once on the handler thread and kept in localTemplate until the user saves it.
        if (isAutoTest) {
            uninitTalkingView(false);
            hasFinishedAuto = true;
            if (handlerThread != null && postHandler != null) {
                postHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        castAutoCalibrate(false);
                        localTemplate = template;
                        BrinovioRenderSDK.getInstace().setTemplate(template);
                    }
                });
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAutoStep(2);
                }
            });
        }
    }

    private void showAutoStep(int step) {
        // Step 0 is shown first, and its acknowledgement (doKnow) moves to step 1 while
        // calibration runs; step 2 shows after it ends. Each call replaces the dialog, and step 1
        // clears hasFinishedAuto so leaving needs confirmation.
        if (step == 1) {
            hasFinishedAuto = false;
        }
        if (autoCalDialog != null && autoCalDialog.isShowing()) {
            autoCalDialog.dismiss();
        }
        autoCalDialog = new EPAutoCalDialog(this, step);
        if (calClickListener == null) {
            calClickListener = new AutoCalClickListener();
        }
        autoCalDialog.setClicklistener(calClickListener);
        autoCalDialog.showAtLocation(mVideoView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

    }

    private void castAutoCalibrate(boolean isAutoCal) {
        // true starts the SDK calibration and lets onYuvData copy each frame to it. false stops
        // the copying and terminates the SDK process only if it has not already finished; it does
        // nothing if no calibration was started.
        if (isAutoCal) {
            BrinovioRenderSDK.getInstace().renderAutoBeginProcess();
            BrinovioRenderSDK.getInstace().setHasFinishAutoCal(false);
            isAutoTest = true;
        } else {
            if (isAutoTest) {
                isAutoTest = false;
                if (!hasFinishedAuto) {
                    BrinovioRenderSDK.getInstace().autoCalibrateTeminateProcess();
                }
            }
        }
    }

    private boolean hasFinishedAuto = false;
    private boolean isAutoPage = false;

    @Override
    public void onModeClick(EPModeWindowView.MODE_ENUM mode) {
        // Each mode sets the renderer projection, currentMode for restoreMode, the orientation
        // sensor (only VR turns it on) and both mode icons.
        switch (mode) {
            case NORMAL_MODE:
                BrinovioRenderSDK.getInstace().renderSetBallPosRange(1.0f, 4.0f, 3.0f);
                BrinovioRenderSDK.getInstace().renderBallType();
                currentMode = 1;
                mVideoView.disableSensor();
                img_rotate_btn.setBackgroundResource(R.drawable.one_screen);
                img_remote_share.setBackgroundResource(R.drawable.big_one_icon);
                break;
            case WIDE_MODE:
                BrinovioRenderSDK.getInstace().renderWideScreen();
                currentMode = 2;
                mVideoView.disableSensor();
                img_rotate_btn.setBackgroundResource(R.drawable.wide_mode_icon);
                img_remote_share.setBackgroundResource(R.drawable.big_widescreen_icon);
                break;
            case PLANET_MODE:
                BrinovioRenderSDK.getInstace().renderSmallPlant();
                currentMode = 3;
                mVideoView.disableSensor();
                img_rotate_btn.setBackgroundResource(R.drawable.planet_mode_icon);
                img_remote_share.setBackgroundResource(R.drawable.big_planet_icon);
                break;
            case VR_MODE:
                BrinovioRenderSDK.getInstace().renderVR();
                currentMode = 0;
                mVideoView.setSensorEnable();
                img_rotate_btn.setBackgroundResource(R.drawable.vr_mode_icon);
                img_remote_share.setBackgroundResource(R.drawable.big_vr_icon);
                break;
        }
    }

    @Override
    public void onCancelClick() {
        // Closing the mode window shows the share button for share viewers and the bottom bar for
        // owners again.
        if (modeWindow != null && modeWindow.isShowing()) {
            modeWindow.dismiss();
        }
        if (localShareCode != null && !localShareCode.isEmpty()) {
            img_remote_share.setVisibility(View.VISIBLE);
        } else {
            lr_remote_bottom.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResClick(EPResWindowView.RES_ENUM resolution) {
        // Choosing the resolution already confirmed does nothing; any other choice becomes
        // curDeviceRes and goes to updateDeviceInfo.
        switch (resolution) {
            case RES_HIGH:
                if (oldDeviceRes != EPConstantValue.DeviceRes.High) {
                    curDeviceRes = EPConstantValue.DeviceRes.High;
                    updateDeviceInfo();
                }
                break;
            case RES_LOW:
                if (oldDeviceRes != EPConstantValue.DeviceRes.Low) {
                    curDeviceRes = EPConstantValue.DeviceRes.Low;
                    updateDeviceInfo();
                }
                break;
            case RES_HIGEST:
                if (oldDeviceRes != EPConstantValue.DeviceRes.Chao) {
                    curDeviceRes = EPConstantValue.DeviceRes.Chao;
                    updateDeviceInfo();
                }
                break;
        }
    }

    @Override
    public void onResCancelClick() {
        dismissResPop();
    }

    @Override
    public void onYuvData(byte[] yuv, int streamNo, int width, int height) {
        // Called by the player for each decoded frame. Frames are rendered only while resumed, and
        // also copied to the calibrator while calibration runs.
        if (allowPush) {
            BrinovioRenderSDK.getInstace().renderTranslateYUVData(yuv, width, height);
            if (isAutoTest) {
                BrinovioRenderSDK.getInstace().autoCalibrateTransData(yuv, width, height);
            }
        }
    }

    @Override
    public void onPlayStateChanged(int state) {

    }

    @Override
    public void onDurationChanged(long ms) {
    }

    @Override
    public void onSeekableChanged(boolean seekable) {

    }

    @Override
    public void onPositionChanged(long ms) {

    }

    @Override
    public void onGotFirstYUV() {
        // The first decoded picture ends loading, hides the date label and unlocks the bottom
        // actions, timeline scrolling and resolution choice.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enableBottomClick(true);
                nowDayTx.setVisibility(View.GONE);
                videoProgress.enableScroll(true);
                resolutionView.setClickable(true);
                hideLoading();
            }
        });
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onConnectStateChanged(boolean connected) {

    }

    @Override
    public void onError(int code) {
        Log.e("BrinovioSimplePlayer", "error id : " + code);
    }

    @Override
    public void onRecPositionChanged(long ms) {

    }

    @Override
    public void onAudioEncodedData(byte[] data, int audioFmt, int size) {
        // Encoded microphone chunks from startAudioCapture are sent to the device only while talk
        // is on.
        if (isTalk) {
            if (remoteSearchService != null) {
                remoteSearchService.sendAudioData(data, audioFmt, size);
            }
        }
    }

    /**
     * Parses device-info JSON on the shared executor. Text shorter than 36 characters is treated
     * as a failure and shows a toast; longer text fills infoAll, which is passed to settings.
     */
    private class EPCastRunnable implements Runnable {
        private String transResult;
        private int controlType;

        EPCastRunnable(String transResult, int controlType) {
            this.transResult = transResult;
            this.controlType = controlType;
        }

        @Override
        public void run() {
            switch (controlType) {
                case 1:
                    if (transResult.length() < 36) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ShowToast.makeTextAnim(EPRemotePlayActivity.this, R.string.ep_tx_get_device_info_failed, Toast.LENGTH_SHORT,
                                        R.style.anim_view, R.drawable.ep_shape_toast__bg);
                            }
                        });
                    } else {
                        infoAll = gson.fromJson(transResult, LangTaoDeviceInfoAll.class);
                    }
                    break;
            }
        }
    }

    private boolean isShowStamp = false;


    /**
     * Status code and version endpoint used by the upgrade and version-check paths.
     */
    private static class EPResultCode {
        private static final int loadDeviceInfo = 17242;
        static final String VERSION_REQUEST_URL = "https://version.example/g_version_match.php";
    }

    /**
     * Starts true, matching the mute forced in onServiceConnected; updated only from the mute
     * checkbox.
     */
    private boolean isMute = true;

    /**
     * One background looper per screen for render setup, frame pushes, thumbnail loading and
     * delayed UI hides. Its callback handles EPImageRunnable results: what 1 carries a saved
     * snapshot to show, cache and add to the gallery, what 2 means saving failed and only
     * re-enables the snapshot button.
     */
    private void startHandlerThread() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread(EPRemotePlayActivity.class.getName());
            handlerThread.start();
            postHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    if (message.what == 1) {
                        final EPCutImageDao dao = (EPCutImageDao) message.obj;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cutImageView.setImageBitmap(dao.getBitmap());
                                isRecordVideo = false;
                                filePath = dao.getFilePath();
                                EPUtilsClass.setCachedImg(filePath, false);
                                eplCutView.setClickable(true);
                                cutButton.setClickable(true);
                                EPCursorLoader.getInstance().updateGallery(filePath);
                            }
                        });

                    } else if (message.what == 2) {
                        // 保存失败
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cutButton.setClickable(true);
                            }
                        });
                    }
                    // Returning false lets the handler fall through to its own message handling.
                    return false;
                }
            });
        }
    }


    /**
     * quit drops posts still queued, including pending frame pushes. postHandler is cleared so
     * later callbacks skip posting instead of using a dead looper.
     */
    private void stopHandlerThread() {
        if (handlerThread != null) {
            handlerThread.getLooper().quit();
            handlerThread = null;
            postHandler = null;
        }
    }

    private void startCutImage() {
        // The button stays disabled until EPImageRunnable reports back through postHandler. The
        // toast is shown when the job is queued.
        cutButton.setClickable(false);
        EPApplication.getInstance().getExecutor().execute(new EPImageRunnable(postHandler));
        ShowToast.makeTextAnim(EPApplication.getInstance(), R.string.ep_cut_img_success, Toast.LENGTH_SHORT,
                R.style.anim_view, R.drawable.ep_shape_toast_green_bg);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request codes: 2 talk, 4 snapshot, 1 download. A grant sets the matching flag and
        // retries the action; only a denied talk resets its button and checkbox, because the talk
        // tap disabled them.
        if (requestCode == 2 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isRequestTalkPermission = true;
                initTalk();
            } else {
                talkButton.setClickable(true);
                chkTalk.setChecked(false);
            }
        }
        if (requestCode == 4 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isRequestCutPermission = true;
                beginCutImage();
            }
        }
        if (requestCode == 1 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isRequestRecordPermission = true;
                beginRecord();
            }
        }
    }


    private AppleDialog diconnectDialog;
    private EPFirmDownLoadDialog downLoadDialog;
    private EPFirmDownLoadDialog downFirmLoadDialog;
    private EPNotifyCommonDialog notifyCommonDialog;
    private EPFirmUpdateLoadingDialog resultDialog;
    private EPUpdateDialog updateNotifyDialog;
    /**
     * The default is replaced in init from the intent; EPNC2 sets the resolution window's
     * constructor flag.
     */
    private EPConstantValue.DeviceInfoType nowDevType = EPConstantValue.DeviceInfoType.EPNC1;

    /**
     * Releases what the screen set up: dialogs, service binding, handler thread, render listener,
     * timer and receivers. It also restores the static timeline length 2160 and span 36 that
     * history pulls double, and sends the stop broadcast that also cancels a running recording.
     */
    private void prepareDestory() {
        if (downLoadDialog != null && downLoadDialog.isShowing()) {
            downLoadDialog.dismiss();
        }
        if (resultDialog != null && resultDialog.isShowing()) {
            resultDialog.dismiss();
        }
        if (autoCalDialog != null && autoCalDialog.isShowing()) {
            autoCalDialog.dismiss();
        }
        if (diconnectDialog != null && diconnectDialog.isShowing()) {
            diconnectDialog.dismiss();
        }
        if (modeWindow != null && modeWindow.isShowing()) {
            modeWindow.dismiss();
        }
        dismissResPop();
        unbindLocal();
        EPConstantValue.EP_HIS_LONG = 2160;
        EPConstantValue.EP_HIS_TIME = 36;

        if (localBroadcastManager != null) {
            localBroadcastManager.sendBroadcast(new Intent("EP_VIDEO_RECORD_DESTORY"));
        }
        if (isTalk) {
            if (simplePlayer != null && simplePlayer.isAudioCapture()) {
                simplePlayer.stopAudioCapture();
            }
            isTalk = false;
        }
        if (finalBitmap != null && !finalBitmap.isRecycled()) {
            finalBitmap.recycle();
            finalBitmap = null;
        }
        stopHandlerThread();
        BrinovioRenderSDK.getInstace().removeListener(this);
        // stop animation
        EPCommonMethod.cleanAnimation();
        if (null != videoProgress) {
            videoProgress.dispose();
        }
        stopTimer();
        if (localBroadcastManager != null && destoryReceiver != null) {
            localBroadcastManager.unregisterReceiver(destoryReceiver);
        }
        if (localBroadcastManager != null && deviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(deviceReceiver);
        }
        if (localBroadcastManager != null && hisBroadcastReceiver != null) {
            localBroadcastManager.unregisterReceiver(hisBroadcastReceiver);
        }

    }

    /**
     * Reattaches a saved surface and resets the renderer to the ball view. hasBind false, used at
     * first start, also binds the service; true is used after the result screen, where the binding
     * was kept.
     */
    private void prepareStart(boolean hasBind) {
        if (holder != null && holder.getSurfaceHolder() != null
                && holder.getSurfaceHolder().getSurface() != null) {
            BrinovioRenderSDK.getInstace().renderSetSurfaceView(holder.getSurfaceHolder().getSurface());
        }
        BrinovioRenderSDK.getInstace().resetPlayerState();
        BrinovioRenderSDK.getInstace().renderBallType();
        mVideoView.setTouchClickListener(this);
        BrinovioRenderSDK.getInstace().renderSetBallPosRange(1.0f, 4.0f, 3.0f);
        if (!hasBind) {
            bindLocal();
        }
    }

    /**
     * Reapplies currentMode after each stream format change, so the user's view choice survives
     * player restarts.
     */
    private void restoreMode() {
        switch (currentMode) {
            case 0:
                BrinovioRenderSDK.getInstace().renderVR();
                break;
            case 1:
                BrinovioRenderSDK.getInstace().renderSetBallPosRange(1.0f, 4.0f, 3.0f);
                BrinovioRenderSDK.getInstace().renderBallType();
                break;
            case 2:
                BrinovioRenderSDK.getInstace().renderWideScreen();
                break;
            case 3:
                BrinovioRenderSDK.getInstace().renderSmallPlant();
                break;
        }
    }

    /**
     * Capture stops at once; then on the UI thread talk ends on the device and the user's mute
     * choice returns, since starting talk had unmuted the stream.
     */
    private void stopTalk() {
        isTalk = false;
        if (simplePlayer != null && simplePlayer.isAudioCapture()) {
            simplePlayer.stopAudioCapture();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (remoteSearchService != null) {
                    remoteSearchService.stopTalk();
                }
                if (remoteSearchService != null) {
                    remoteSearchService.setStreamMute(isMute);
                }
                if (voiceView != null) {
                    voiceView.setChecked(isMute);
                }
                chkTalk.setChecked(false);
            }
        });
        uninitTalkingView(false);
    }

    /**
     * Clears the jump flag and reloads the view orientation. A stored matrix string is parsed;
     * without one the identity matrix is used, both at depth 1.9 with latitude and longitude 0.
     * Runs on every resume, so each resume resets the view.
     */
    private void initMatrix(String matrix) {
        hasJumpToOtherApp = false;
        BrinovioRenderSDK.getInstace().getPlayerMatrixState(playerMatrixState);
        if (matrix != null && !matrix.isEmpty()) {
            float[] playerMatrix = EPCommonMethod.getMatrix(matrix);
            playerMatrixState.setTranslateZ(1.9F);
            playerMatrixState.setLat(0.0F);
            playerMatrixState.setLon(0.0F);
            playerMatrixState.setMat(playerMatrix);
        } else {
            playerMatrixState.setTranslateZ(1.9F);
            playerMatrixState.setLat(0.0F);
            playerMatrixState.setLon(0.0F);
            playerMatrixState.setMat(new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f});
        }
        BrinovioRenderSDK.getInstace().setPlayerMatrixState(playerMatrixState);
        BrinovioRenderSDK.getInstace().renderSetBallPosRange(1.0f, 4.0f, 3.0f);
        isShowStamp = EPCommonMethod.getIsShowTimeStamp(this, gid);
        BrinovioRenderSDK.getInstace().renderSetShowSubtitleState(isShowStamp);
    }

    /**
     * Restores the thumbnail of the last snapshot or clip on the handler thread. For a snapshot it
     * loads the sibling mini file: photo.jpg gives photo_mini.jpg. A path with no dot, or only a
     * leading one, loads nothing, and a missing file leaves the preview empty.
     */
    private void initCutImg() {
        if (postHandler != null) {
            postHandler.post(new Runnable() {
                @Override
                public void run() {
                    isRecordVideo = EPUtilsClass.getIsCacheVideo();
                    if (!isRecordVideo) {
                        final String cachedPath = EPUtilsClass.getCachedImg();
                        int index = cachedPath.lastIndexOf(".");
                        if (index > 0) {
                            String prefix = cachedPath.substring(0, index);
                            String miniPath = prefix + "_mini.jpg";
                            if (!miniPath.isEmpty()) {
                                File file = new File(miniPath);
                                if (file.exists()) {
                                    final Bitmap bmp = BitmapFactory.decodeFile(miniPath);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (bmp != null) {
                                                filePath = cachedPath;
                                                if (cutImageView != null) {
                                                    cutImageView.setImageBitmap(bmp);
                                                }
                                                if (eplCutView != null) {
                                                    eplCutView.setClickable(true);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }

                    } else {
                        // For a clip the thumbnail comes from the video manager; filePath is set
                        // even when no bitmap could be made.
                        final String cachedPath = EPUtilsClass.getCachedImg();
                        final Bitmap bmp = EPVideoImageManager.getInstance().getThumbBitmap(cachedPath);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                filePath = cachedPath;
                                if (bmp != null && cutImageView != null) {
                                    cutImageView.setImageBitmap(bmp);
                                }
                                if (eplCutView != null) {
                                    eplCutView.setClickable(true);
                                }
                            }
                        });

                    }
                }
            });
        }

    }

    /**
     * In history the back-to-live button replaces the resolution button and closes its popup; at
     * live the resolution button returns.
     */
    private void changeChkBackState() {
        if (chkBackReal != null) {
            if (currentIndex < EPConstantValue.EP_HIS_LONG) {
                dismissResPop();
                chkBackReal.setVisibility(View.VISIBLE);
                resolutionView.setVisibility(View.GONE);
            } else {
                chkBackReal.setVisibility(View.GONE);
                resolutionView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Owner layout toggle used when the camera opens or closes; it leaves the share button alone.
     */
    private void switchBottomStatus(boolean isShow) {
        epl_bottom.setVisibility(isShow ? View.VISIBLE : View.GONE);
        setButton.setVisibility(isShow ? View.VISIBLE : View.GONE);
        videoProgress.setVisibility(isShow ? View.VISIBLE : View.GONE);
        resolutionView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        voiceView.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Chooses between the owner controls and the share viewer's lone share button; each call shows
     * one side and hides the other.
     */
    private void switchBottomShare(boolean isShow) {
        epl_bottom.setVisibility(isShow ? View.VISIBLE : View.GONE);
        setButton.setVisibility(isShow ? View.VISIBLE : View.GONE);
        videoProgress.setVisibility(isShow ? View.VISIBLE : View.GONE);
        img_remote_share.setVisibility(isShow ? View.GONE : View.VISIBLE);
    }

    /**
     * One instance is shared by every calibration dialog built by showAutoStep.
     */
    private class AutoCalClickListener implements EPAutoCalDialog.ClickListenerInterface {

        @Override
        public void doKnow() {
            // Starting is posted to the handler thread, which also pushes frames, so calibration
            // starts in order with the frame stream.
            showAutoStep(1);
            initTalkingView(false);
            if (handlerThread != null && postHandler != null) {
                postHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        castAutoCalibrate(true);
                    }
                });
            }
        }

        @Override
        public void doAgain() {

            // A new run is allowed only after the SDK reports the previous run finished.
            if (BrinovioRenderSDK.getInstace().isHasFinishAutoCal()) {
                if (autoCalDialog != null && autoCalDialog.isShowing()) {
                    autoCalDialog.dismiss();
                }
                showAutoStep(0);
            }
        }

        @Override
        public void doSave() {
            // Stores the new template on the camera through its address; the current template is
            // replaced only on success. Without a new template the dialog just closes with a
            // success toast. With a template but no known address nothing happens.
            if (localTemplate != null && !localTemplate.isEmpty()) {
                if (currentIp != null && !currentIp.isEmpty()) {
                    CGI.setDevTemplate(EPRemotePlayActivity.this, currentIp, localTemplate, new CGI.OnSetInfoCallback() {
                        @Override
                        public void OnResult(final boolean isSucceed) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isSucceed) {
                                        ShowToast.makeTextAnim(EPRemotePlayActivity.this, R.string.ep_save_template_success, 2000,
                                                R.style.anim_view, R.drawable.ep_shape_toast_green_bg);
                                        template = localTemplate;
                                        localTemplate = null;
                                    } else {
                                        ShowToast.makeTextAnim(EPRemotePlayActivity.this, R.string.ep_save_template_failed, 2000,
                                                R.style.anim_view, R.drawable.ep_shape_toast__bg);
                                    }
                                    if (autoCalDialog != null && autoCalDialog.isShowing()) {
                                        autoCalDialog.dismiss();
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                ShowToast.makeTextAnim(EPRemotePlayActivity.this, R.string.ep_save_template_success, 2000,
                        R.style.anim_view, R.drawable.ep_shape_toast_green_bg);
                if (autoCalDialog != null && autoCalDialog.isShowing()) {
                    autoCalDialog.dismiss();
                }
            }
        }
    }

    /**
     * Built once; the constructor flag is true for share viewers and EPNC2 devices and is fixed at
     * first show.
     */
    private void showResPop() {
        if (resWindowView == null) {
            boolean isShared = localShareCode != null && !localShareCode.isEmpty();
            boolean isC2 = nowDevType == EPConstantValue.DeviceInfoType.EPNC2;
            resWindowView = new EPResWindowView(this, isShared || isC2);

        }
        resWindowView.showAtLocation(findViewById(R.id.epr_remote_play_container), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void dismissResPop() {
        if (resWindowView != null && resWindowView.isShowing()) {
            resWindowView.dismiss();
        }
    }

    /**
     * Moves the timeline marker and index to live before backToReal restarts the stream.
     */
    private void goBackToReal() {
        if (videoProgress != null) {
            videoProgress.notifyLocation(EPConstantValue.EP_HIS_LONG);
            currentIndex = EPConstantValue.EP_HIS_LONG;
            backToReal();
        }
    }

    private NotifyTimerTask timerTask;
    private Timer timer;

    /**
     * Runs every minute on the Timer thread: both window ends move one minute forward and the span
     * from lastTime to beginTime is searched again. With no clips known, lastTime starts
     * EP_HIS_TIME hours before beginTime, 36 hours by default. The search itself is sent from the
     * UI thread.
     */
    private class NotifyTimerTask extends TimerTask {

        @Override
        public void run() {
            if (beginTime != null && rowTime != null) {
                beginTime.add(Calendar.MINUTE, 1);
                rowTime.add(Calendar.MINUTE, 1);
                if (lastTime == null) {
                    Date lastDate = new Date(beginTime.getTimeInMillis() - EPConstantValue.EP_HIS_TIME * 3600 * 1000);
                    lastTime = Calendar.getInstance(TimeZone.getTimeZone(Utils.getCurrentTimeZone()));
                    lastTime.setTime(lastDate);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (remoteSearchService != null) {
                            remoteSearchService.searchRemote(gid, "admin", "admin", 0, df.format(lastTime.getTime()), df.format(beginTime.getTime()));
                        }
                    }
                });
            }
        }
    }

    /**
     * Calling it again while a task exists keeps that task, so schedules never stack. The first
     * tick comes one minute after scheduling.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new NotifyTimerTask();
            timer.schedule(timerTask, 1000 * 60, 1000 * 60);
        }
    }

    /**
     * Both references are cleared so the next startTimer builds a new Timer, since a cancelled
     * Timer cannot schedule again.
     */
    private void stopTimer() {
        if (timerTask != null) {
            timerTask.cancel();//将原任务从队列中移除
        }
        if (timer != null) {
            timer.cancel();
        }
        timerTask = null;
        timer = null;
    }

    /**
     * Newest clip end seen so far; start of each timer search.
     */
    private Calendar lastTime;


    private void getDeviceAllStatus() {
        if (remoteSearchService != null) {
            // set before asking: the answer may come on the camera's thread before the call returns
            currentState = 1;
            remoteSearchService.getDeviceInfoAll(gid, "admin", "admin", 0);
        }
    }

    /**
     * Set by a broadcast before handing off to another app; while set, onStop tears nothing down
     * and surface callbacks are ignored. initMatrix clears it on resume.
     */
    private boolean hasJumpToOtherApp = false;

    @Override
    protected void onRestart() {
        // Back from the other app in VR mode, the orientation sensor is turned on again.
        if (hasJumpToOtherApp) {
            if (currentMode == 0) {
                mVideoView.setSensorEnable();
            }
        }
        super.onRestart();
    }


    @Override
    protected void onResume() {
        // The matrix and renderer are restored before frames are allowed back into the renderer.
        initMatrix(matrix);
        BrinovioRenderSDK.getInstace().renderResume();
        allowPush = true;
        super.onResume();
    }


    @Override
    protected void onPause() {
        // The renderer pauses and frames stop reaching it; the player itself keeps running.
        BrinovioRenderSDK.getInstace().renderPause();
        allowPush = false;
        super.onPause();
    }

    /**
     * Binding is asynchronous, so remoteSearchService stays null until onServiceConnected. On
     * connect the stream is muted, the callback attached, the session started unless an update is
     * running for this gid, and live play begun.
     */
    private void bindLocal() {
        Intent serviceIntent = new Intent(this, EPRemoteSearchService.class);
        liveConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                remoteSearchService = ((EPRemoteSearchService.EPRemoteSearchBinder) service).getService();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (remoteSearchService != null) {
                            remoteSearchService.setStreamMute(true);
                            voiceView.setChecked(remoteSearchService.isMuteVoice());
                            remoteSearchService.setLiveCallbackInterface(liveCallback);
                            if (!EPApplication.getInstance().isEnableUpdate(gid)) {
                                decoder = new RC4_Base64_encode_decode();
                                remoteSearchService.start(gid, "admin", "admin", 0);
                            }
                            startPlay();
                        }
                    }
                });


            }
        };
        bindService(serviceIntent, liveConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * The callback is detached before unbinding so no events reach this screen afterwards.
     * isStarted is reset so a later bind restarts live.
     */
    private void unbindLocal() {
        if (liveConnection != null) {
            if (remoteSearchService != null) {
                remoteSearchService.setLiveCallbackInterface(null);
            }
            unbindService(liveConnection);
            remoteSearchService = null;
            liveConnection = null;
        }
        isStarted = false;
    }

    /**
     * Shows loading and the live controls, then restarts live with the seek count and index reset.
     * Without a bound service only the views change.
     */
    private void backToReal() {
        isUpgurade = false;
        showLoading();
        changeChkBackState();
        if (remoteSearchService != null) {
            seekTimes = 0;
            currentIndex = EPConstantValue.EP_HIS_LONG;
            playByNetState();
        }
    }

    /**
     * Requires a bound service; callers check remoteSearchService before calling.
     */
    private void playByNetState() {
        remoteSearchService.play(gid, "admin", "admin", 1);
    }


    private BroadcastReceiver hisBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            switch (intent.getAction()) {
                case "EP_INTENT_PULL_HISTORY":
                    // The time extra carries the timeline index. -100 is handled as no data: a
                    // toast shows and the index falls back to live. Any index at or past
                    // EP_HIS_LONG returns to live.
                    currentIndex = intent.getIntExtra("time", -1);
                    boolean isPull = intent.getBooleanExtra("pull", false);
                    if (currentIndex == -100) {
                        // 无数据
                        ShowToast.makeTextAnim(EPRemotePlayActivity.this, R.string.ep_tx_no_his, 2000,
                                R.style.anim_view, R.drawable.ep_shape_toast__bg);
                        currentIndex = EPConstantValue.EP_HIS_LONG;
                    }
                    isUpgurade = false;
                    if (currentIndex >= EPConstantValue.EP_HIS_LONG) {
                        backToReal();
                        return;
                    }
                    changeChkBackState();
                    if (isTalk) {
                        stopTalk();
                    }
                    // The loading view is shown only for the first seek after live.
                    seekTimes += 1;
                    if (seekTimes == 1) {
                        showLoading();
                    }
                    // A pull asks for the previous window first, with the minute timer stopped;
                    // playback resumes when onHisVideoCallback has widened the timeline. A plain
                    // seek plays history at once.
                    isPullHisAdd = isPull;
                    if (isPullHisAdd) {
                        stopTimer();
                        searchRemoteAdd();
                    } else {
                        if (remoteSearchService != null) {
                            remoteSearchService.playRemoteHis(gid, "admin", "admin", 0, currentIndex);
                        }
                    }
                    break;
                case "EP_VIDEO_RECORD_FAILED":
                    // A failed download resumes playback, closes the progress dialog and shows a
                    // failure toast.
                    stopRecord();
                    if (downLoadDialog != null) {
                        downLoadDialog.dismiss();
                        downLoadDialog = null;
                    }
                    ShowToast.makeTextAnim(EPApplication.getInstance(), R.string.ep_tx_download_faield, Toast.LENGTH_SHORT,
                            R.style.anim_view, R.drawable.ep_shape_toast__bg);
                    break;
                case "EP_VIDEO_RECORD_RATE":
                    // Progress updates the dialog. A filename means the recording finished:
                    // playback resumes, the clip's thumbnail is built on the executor and becomes
                    // the preview, and the success toast shows only if the dialog is still up.
                    int percent = intent.getIntExtra("percent", 0);
                    if (downLoadDialog != null) {
                        downLoadDialog.updateLoadingVideo(percent);
                    }
                    if (intent.getStringExtra("filename") != null) {
                        // 停止
                        stopRecord();
                        EPApplication.getInstance().getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                final String videoPath = intent.getStringExtra("filename");
                                final Bitmap bmp = EPVideoImageManager.getInstance().getThumbBitmap(videoPath);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (bmp != null) {
                                            isRecordVideo = true;
                                            filePath = videoPath;
                                            EPUtilsClass.setCachedImg(filePath, true);
                                            cutImageView.setImageBitmap(bmp);
                                            eplCutView.setClickable(true);

                                        }
                                        if (downLoadDialog != null) {
                                            ShowToast.makeTextAnim(EPApplication.getInstance(), R.string.ep_tx_download_success, Toast.LENGTH_SHORT,
                                                    R.style.anim_view, R.drawable.ep_shape_toast_green_bg);
                                            downLoadDialog.dismiss();
                                            downLoadDialog = null;
                                        }
                                    }
                                });
                            }
                        });
                    }
                    break;
            }
        }
    };

    /**
     * True from a switchResolution request until onSwitchRespCallback; frames pushed meanwhile
     * carry the last flag raised.
     */
    private boolean isSwitchRes = false;

    private void startPlay() {
        // Does nothing while isStarted is set or before the service is bound; an exception from
        // the play request is printed and not rethrown.
        if (!isStarted) {
            if (remoteSearchService != null) {
                try {
                    playByNetState();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Oldest time on the timeline; each older pull moves it back by EP_HIS_TIME hours.
     */
    private Calendar rowTime;


    private void searchRemote() {
        // First history search of the session: the window runs from EP_HIS_TIME (36) hours ago to
        // now in the current time zone. beginTime and rowTime keep both ends for the timer and for
        // older pulls.
        if (!isStartPullHis && remoteSearchService != null) {
            EPConstantValue.EP_HIS_TIME = 36 * 60;
            EPConstantValue.EP_HIS_TIME = 36;
            Date now = new Date(System.currentTimeMillis());
            String timeZone = Utils.getCurrentTimeZone();
            df.setTimeZone(TimeZone.getTimeZone(timeZone));
            String nowDate = df.format(now);
            beginTime = Calendar.getInstance(TimeZone.getTimeZone(Utils.getCurrentTimeZone()));
            beginTime.setTime(now);
            Date before = new Date(System.currentTimeMillis() - EPConstantValue.EP_HIS_TIME * 3600 * 1000);
            String beforeDate = df.format(before);
            rowTime = Calendar.getInstance(TimeZone.getTimeZone(Utils.getCurrentTimeZone()));
            rowTime.setTimeInMillis(before.getTime());
            remoteSearchService.searchRemote(gid, "admin", "admin", 0, beforeDate, nowDate);
            isStartPullHis = true;
        }
    }

    private void startRecord() {
        chkDownlad.setChecked(true);
        EPApplication.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Walks back from the current index in steps of 2 to the nearest index with video,
                // which becomes the record offset. Example: at index 100 with video at 96, it
                // checks 98, then 96, and records from 96. If nothing is found a toast shows
                // instead.
                int index = currentIndex;
                while (index > 0) {
                    index -= 2;
                    hasVideo = videoProgress.hasVideo(index);
                    if (hasVideo) {
                        break;
                    }
                }
                final int recordOffset = hasVideo ? index : -1;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (recordOffset < 0) {
                            ShowToast.makeTextAnim(EPApplication.getInstance(), R.string.ep_tx_no_video_download, Toast.LENGTH_SHORT,
                                    R.style.anim_view, R.drawable.ep_shape_toast__bg);
                            isRecord = false;
                            chkDownlad.setChecked(false);
                        } else {
                            // Live is stopped and EPVideoRecordService records to a new
                            // timestamped mp4 file, starting at beginTime and the offset; progress
                            // and completion come back through hisBroadcastReceiver.
                            if (remoteSearchService != null) {
                                remoteSearchService.stopLive();
                                Intent intent = new Intent(EPRemotePlayActivity.this, EPVideoRecordService.class);
                                Bundle bundle = new Bundle();
                                LangTaoRecordInfoDao infoDao = new LangTaoRecordInfoDao();
                                infoDao.setBeignDate(beginTime.getTimeInMillis());
                                infoDao.setGid(gid);
                                infoDao.setTemplate(template);
                                infoDao.setOffset(recordOffset);
                                infoDao.setFilename(EPApplication.getInstance().getRecordFileDirOut() + "epc_" + System.currentTimeMillis() + ".mp4");
                                bundle.putSerializable("info", infoDao);
                                intent.putExtras(bundle);
                                startService(intent);
                                isRecord = true;
                                if (downLoadDialog == null) {
                                    downLoadDialog = new EPFirmDownLoadDialog(EPRemotePlayActivity.this, "video");
                                }
                                downLoadDialog.setCanceledOnTouchOutside(false);
                                downLoadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        // The recording stops before its file is deleted.
                                        localBroadcastManager.sendBroadcastSync(new Intent(EPVideoRecordService.EP_VIDEO_RECORD_DESTORY));
                                        EPCommonMethod.deleteFile(infoDao.getFilename());
                                        // Cancelling leaves the screen as an intended exit, so
                                        // onStop also unbinds the service.
                                        mBackPressed = true;
                                        finish();
                                    }
                                });
                                if (!isFinishing()) {
                                    downLoadDialog.show();
                                    // recordIndex is where playback resumes once the download
                                    // ends.
                                    recordIndex = currentIndex;
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * false replays currentIndex without loading, as after the camera wakes. true resumes at
     * recordIndex, or live when it equals EP_HIS_LONG, with loading shown and controls refreshed.
     * Returns false when the service is not bound.
     */
    private boolean goToPlayHis(boolean showLoading) {
        if (remoteSearchService != null) {
            if (!showLoading) {
                remoteSearchService.playRemoteHisAfterRecord(currentIndex);
                videoProgress.notifyLocation(currentIndex);
                seekTimes = 1;
            } else {
                if (recordIndex == EPConstantValue.EP_HIS_LONG) {
                    // back to real
                    playByNetState();
                    videoProgress.notifyLocation(EPConstantValue.EP_HIS_LONG);
                    currentIndex = EPConstantValue.EP_HIS_LONG;
                    seekTimes = 0;
                } else {
                    remoteSearchService.playRemoteHisAfterRecord(recordIndex);
                    videoProgress.notifyLocation(recordIndex);
                    currentIndex = recordIndex;
                    seekTimes = 1;
                }
                showLoading();
                changeChkBackState();
            }

        } else {
            return false;
        }
        return true;
    }

    private void stopRecord() {
        // Runs only while a download is active. Playback resumes unless the screen is being left.
        if (isRecord) {
            isRecord = false;
            chkDownlad.setChecked(false);
            if (!mBackPressed) {
                goToPlayHis(true);
            }
        }
    }

    /**
     * Registered 90 seconds after the firmware download completes. A true status for this gid
     * closes the dialog, shows success, unregisters itself and leaves the screen.
     */
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String deviceGid = intent.getStringExtra("gid");
            if (deviceGid.equals(gid)) {
                boolean status = intent.getBooleanExtra("status", false);
                if (status) {
                    if (resultDialog != null) {
                        resultDialog.dismiss();
                        resultDialog = null;
                    }
                    ShowToast.makeTextAnim(EPRemotePlayActivity.this, R.string.ep_tx_pano_device_update_success, Toast.LENGTH_SHORT,
                            R.style.anim_view, R.drawable.ep_shape_toast_green_bg);
                    if (localBroadcastManager != null && deviceReceiver != null) {
                        localBroadcastManager.unregisterReceiver(deviceReceiver);
                    }
                    mBackPressed = true;
                    finish();

                }
            }
        }
    };

    private BroadcastReceiver destoryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Logout closes the screen after dropping liveCallback. Removal from a share closes it
            // only when the code matches this screen's share code.
            if (intent.getAction().equals("EP_MESSAGE_LOGOUT")) {
                if (downLoadDialog != null && downLoadDialog.isShowing()) {
                    downLoadDialog.dismiss();
                }
                liveCallback = null;
                mBackPressed = true;
                if (!isFinishing()) {
                    mBackPressed = true;
                    finish();
                }
            } else if (intent.getAction().equals("EP_MESSAGE_REMOVE_FROM_SHARE")) {
                String sharecode = intent.getStringExtra("sharecode");
                if (sharecode != null && !sharecode.isEmpty()) {
                    if (sharecode.equals(localShareCode)) {
                        mBackPressed = true;
                        if (!isFinishing()) {
                            mBackPressed = true;
                            finish();
                        }
                    }
                }
            } else if (intent.getAction().equals("EP_MESSAGE_JUMP_TO_OTHERAPP")) {
                // Marks a hand-off to another app so onStop and surface callbacks leave playback
                // alone.
                hasJumpToOtherApp = true;
            } else if (intent.getAction().equals("EP_MESSAGE_STOP_SHARE")) {
                getStopDialog();
            } else if (intent.getAction().equals("EP_SWITCH_CAMERA_STATUS")) {
                // A camera status switch stops frame pushing until the next stream format. Waking
                // resumes history at currentIndex or restarts live.
                String result = intent.getStringExtra("isWake");
                isPush = false;
                if (result != null && result.equals("wake_up")) {
                    if (currentIndex < EPConstantValue.EP_HIS_LONG) {
                        goToPlayHis(false);
                    } else {
                        isStarted = false;
                        startPlay();
                    }
                }
            }
        }
    };

    private void getStopDialog() {
        // Built once and reused; confirming closes the screen without setting mBackPressed.
        if (stopDialog == null) {
            stopDialog = new EPDeleteDialog(EPRemotePlayActivity.this, getResources().getString(R.string.ep_tx_share_camera_has_closed), getResources().getString(R.string.ep_know));
            stopDialog.setClicklistener(new EPDeleteDialog.ClickListenerInterface() {
                @Override
                public void doConfirm() {
                    stopDialog.dismiss();
                    finish();
                }
            });
        }
        stopDialog.show();
    }

    private void searchRemoteAdd() {
        // Searches the window just older than rowTime and moves rowTime back to its start. With
        // EP_HIS_TIME at 36 and rowTime at 12:00, the search starts at 00:00 a day and a half
        // earlier. onHisVideoCallback doubles EP_HIS_TIME after this search.
        Date beforeDate = new Date(rowTime.getTimeInMillis() - EPConstantValue.EP_HIS_TIME * 3600 * 1000);
        Calendar before = Calendar.getInstance(TimeZone.getTimeZone(Utils.getCurrentTimeZone()));
        before.setTime(beforeDate);
        remoteSearchService.searchRemote(gid, "admin", "admin", 0, df.format(before.getTime()), df.format(rowTime.getTime()));
        rowTime = before;
    }
}
