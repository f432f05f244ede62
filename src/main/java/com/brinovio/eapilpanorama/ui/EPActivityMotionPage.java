/*
 * Shows motion alarms from the last 48 hours for the user's cameras in one list, grouped either by
 * date or by camera. onCreate picks the cameras, either the single gid passed in the intent or
 * every camera without a share code, and binds EPRemoteAlarmService. Once the service connects,
 * computeAdapter requests each camera's history in turn. Each batch of PushAlarmFile JSON is
 * parsed on a background HandlerThread into localInfoDaos. After the last camera answers,
 * thumbnails are fetched one entry at a time, device by device, through startDownLoad,
 * downloadNext and ResizeRunnable under a 20 s timer, and initAdapter then builds both adapters
 * from the entries that got a bitmap. Tapping a row either opens local playback or offers a clip
 * download, shown with a progress dialog and a 30 s timeout. The position and device fields are
 * changed from both the UI thread and the handler thread as callbacks arrive.
 */
package com.brinovio.eapilpanorama.ui;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.adapter.EPAlarmVideoAdapter;
import com.brinovio.eapilpanorama.adapter.EPAlarmVideoByTimeAdapter;
import com.brinovio.eapilpanorama.adapter.EPAlramGridViewAdapter;
import com.brinovio.eapilpanorama.core.EPApplication;
import com.brinovio.core.BrinovioWeakHandler;
import com.brinovio.eapilpanorama.dao.LangTaoAlarmInfoDao;
import com.brinovio.eapilpanorama.dao.LangTaoAlarmInfoDaoList;
import com.brinovio.eapilpanorama.dao.LangTaoAlarmInfoTimeDaoList;
import com.brinovio.eapilpanorama.dao.LangTaoAlarmVideoInfoDao;
import com.brinovio.eapilpanorama.dao.LangTaoCameraInfoDao;
import com.brinovio.eapilpanorama.extendview.EPVideoImageManager;
import com.brinovio.eapilpanorama.services.EPRemoteAlarmService;
import com.brinovio.eapilpanorama.utility.EPCommonMethod;
import com.brinovio.eapilpanorama.utility.EPConstantValue;
import com.brinovio.eapilpanorama.utility.ShowToast;
import com.brinovio.eapilpanorama.utility.dialog.AppleDialog;
import com.brinovio.eapilpanorama.utility.dialog.EPFirmDownLoadDialog;
import com.brinovio.eapilpanorama.utility.utils.EPCursorLoader;
import com.brinovio.eapilpanorama.utility.utils.EPDateUtils;
import com.brinovio.eapilpanorama.utility.utils.EPNavHelpUtils;
import com.brinovio.eapilpanorama.utility.utils.EPNoFastClickUtils;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.langtao.gsdk.entry.PushAlarmFile;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.annotation.view.ViewInject;

/**
 * Serves as the row tap callback for both adapters (onGridViewClick) and as the button listener of
 * the download prompt (doConfirm and doCancel).
 */
public class EPActivityMotionPage extends BrinovioActivity implements EPAlramGridViewAdapter.GridViewClickCallback,
        AppleDialog.ClickListenerInterface {

    /**
     * Also used as the name of the background HandlerThread.
     */
    private static final String TAG = EPActivityMotionPage.class.getName();

    /**
     * One ListView whose adapter is swapped between the by-time and by-name adapters when the tab
     * changes.
     */
    @ViewInject(id = R.id.ep_alarm_exlist)
    private ListView motionsView;

    /**
     * Hidden again on every resume.
     */
    @ViewInject(id = R.id.ep_lr_remind_unread)
    private RelativeLayout lr_motion;

    @ViewInject(id = R.id.ep_tx_motion_failed)
    private TextView motionFailed;

    @ViewInject(click = "onViewClick",
            id = R.id.ep_lr_chodev_left)
    private RelativeLayout lr_btn_back;

    @ViewInject(id = R.id.ep_tx_chodev_middle)
    private TextView tx_page_title;

    /**
     * Loading overlay. It is reused as the failure panel by hiding animateMotion and showing
     * motionFailed.
     */
    @ViewInject(id = R.id.ep_lr_motion_loading_video)
    private RelativeLayout lr_motion_loading;

    @ViewInject(id = R.id.list_motion_loading_video_avc)
    private AVLoadingIndicatorView animateMotion;

    /**
     * Tab 0 is by time and tab 1 is by name, matching the order of mTitles set in onCreate and the
     * position test in MyTabSelectListener.
     */
    @ViewInject(id = R.id.ep_fl_motion_swift)
    private SegmentTabLayout mTabLayout;

    /**
     * Index 0 holds the by-time title and index 1 the by-name title.
     */
    private String[] mTitles = new String[2];

    /**
     * Both adapters stay null until initAdapter runs at the end of the thumbnail phase. They hold
     * the same LangTaoAlarmInfoDao objects, so a change to an entry shows in both.
     */
    private EPAlarmVideoAdapter motionAdapter;
    private EPAlarmVideoByTimeAdapter motionTimeAdapter;
    /**
     * The order of this list sets the order in which camera histories are requested, with
     * currentIndex pointing into it.
     */
    private List<LangTaoCameraInfoDao> cameras = new ArrayList<>();
    /**
     * Maps a device id to its camera name. It is used for entry device names and for group titles
     * in the by-name adapter.
     */
    private HashMap<String, String> gidToName = new HashMap<>();

    private LocalBroadcastManager localBroadcastManager;
    private IntentFilter intentFilter;
    /**
     * Makes the 100 percent branch of onDownloadVideoRate run once per download. doCancel resets
     * it for each new download.
     */
    private boolean hasFinish = false;

    /**
     * A single Timer shared by both timeout tasks. It is created on first use and cancelled in
     * onDestroy.
     */
    private Timer scheduleTimer;
    /**
     * 30 s timeout armed when a clip download starts. It is cleared by the first progress report
     * or a failure.
     */
    private OutOfDownloadTimerTask downloadTimerTask;
    /**
     * 20 s timeout covering the whole thumbnail phase. When it fires, the phase ends with the
     * failure panel.
     */
    private OutOfTimeTimerTask outOfTimeTimerTask;
    /**
     * Parses the tapped alarm time in doCancel and formats the 48 hour history window in binLocal.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Created only when there is at least one camera. It is used on the handler thread to parse
     * the alarm file lists.
     */
    private Gson gson;

    private AppleDialog appleDialog = null;
    /**
     * Local path of the clip chosen by the last row tap. It is deleted when the download is
     * declined, cancelled or fails.
     */
    private String filename;
    /**
     * gid, addTime and currentAlarmId record the tapped row. doCancel uses them to start the
     * download, and the progress callback uses them to find the entry to mark as downloaded.
     */
    private String gid;
    private String addTime;
    private String currentAlarmId;

    /**
     * loading dialog
     */
    private EPFirmDownLoadDialog downLoadDialog;
    /**
     * Becomes true once the helper reports the request as done, or when the result callback sees
     * the permission granted. After that, the request on each resume is skipped.
     */
    private boolean isRequestReadPermission = false;
    private boolean isRequestWritePermission = false;
    /**
     * Set at the end of initAdapter. Until then a tab switch never shows the failure panel.
     */
    private boolean hasResize = false;

    /**
     * Non-null only while bound. unBindLocal nulls it, so a second unbind from onDestroy after the
     * logout broadcast is skipped.
     */
    private ServiceConnection serviceConnection = null;
    private EPRemoteAlarmService alarmService = null;

    /**
     * Device whose image session is open. It is null until startDownLoad first runs.
     */
    private String currentGid = null;
    /**
     * Index in localInfoDaos of the entry whose thumbnail is being fetched. It is -1 before the
     * first step, and downloadNext(false) treats -1 as 0.
     */
    private int currentPos = -1;
    /**
     * Index in cameras of the camera whose history was last requested. computeAdapter compares
     * currentIndex + 1 with cameras.size() to detect the last camera.
     */
    private int currentIndex = 0;
    /**
     * beforeDate and endDate hold the history window as df strings and are set when the service
     * connects.
     */
    private String beforeDate;
    private String endDate;

    /**
     * All alarm entries across cameras. Each history batch is appended as one block. resizeList
     * later removes the entries that got no thumbnail.
     */
    private List<LangTaoAlarmInfoDao> localInfoDaos = new ArrayList<>();
    /**
     * Handler on handlerThread. stopHandlerThread nulls it, and the callbacks check for null
     * before posting, so work arriving later is dropped.
     */
    private BrinovioWeakHandler weakHandler;
    /**
     * Runs JSON parsing and bitmap decoding off the UI thread. It is started in onCreate and quit
     * by stopHandlerThread.
     */
    private HandlerThread handlerThread = new HandlerThread(TAG);

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Asks for storage permissions on each resume until granted. It also cancels all of this app's
     * notifications and resets the title.
     */
    @Override
    protected void onResume() {
        super.onResume();
        requestReadPermission();
        requestWritePermission();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        lr_motion.setVisibility(View.GONE);
        tx_page_title.setText(R.string.ep_tx_motion_remind);


    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Releases in order the handler thread, the service binding, the logout receiver, both timeout
     * tasks and the timer, then recycles the thumbnails before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        stopHandlerThread();
        unBindLocal();
        if (localBroadcastManager != null && locaBroadcastReceiver != null) {
            localBroadcastManager.unregisterReceiver(locaBroadcastReceiver);
        }
        if (downloadTimerTask != null) {
            downloadTimerTask.cancel();
        }
        if (outOfTimeTimerTask != null) {
            outOfTimeTimerTask.cancel();
        }
        if(scheduleTimer != null){
            scheduleTimer.cancel();
        }
        scheduleTimer = null;
        clearBitmap();
        super.onDestroy();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_activity_motion);
        // The thread must be started first. HandlerThread.getLooper returns null for a thread that
        // is not alive.
        handlerThread.start();
        weakHandler = new BrinovioWeakHandler(handlerThread.getLooper());
        EPNavHelpUtils.initState(this);

        String titleByName = getResources().getString(R.string.ep_tx_sort_by_name);
        String titleByTime = getResources().getString(R.string.ep_tx_sort_by_time);

        // Listens for the EP_MESSAGE_LOGOUT local broadcast, which is handled by
        // locaBroadcastReceiver.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        intentFilter = new IntentFilter("EP_MESSAGE_LOGOUT");
        localBroadcastManager.registerReceiver(locaBroadcastReceiver, intentFilter);

        // A non-empty "gid" extra limits the page to that one camera, the first match in the
        // global list. Otherwise, cameras with a non-empty share code are skipped. For example, an
        // own camera A plus a shared camera B leaves only A.
        String singleGid = getIntent().getStringExtra("gid");
        if (singleGid != null && !singleGid.isEmpty()) {
            for (LangTaoCameraInfoDao infoDao : EPApplication.getInstance().getGlobalInfoList()) {
                if (infoDao.getGid().equals(singleGid)) {
                    cameras.add(infoDao);
                    gidToName.put(infoDao.getGid(), infoDao.getName());
                    break;
                }
            }
        } else {
            for (LangTaoCameraInfoDao infoDao : EPApplication.getInstance().getGlobalInfoList()) {
                if (infoDao.getSharecode() != null && !infoDao.getSharecode().isEmpty()) {
                    continue;
                }
                cameras.add(infoDao);
                gidToName.put(infoDao.getGid(), infoDao.getName());
            }
        }
        mTitles[0] = titleByTime;
        mTitles[1] = titleByName;

        mTabLayout.setTabData(mTitles);
        mTabLayout.setOnTabSelectListener(new MyTabSelectListener());
        // Opening this page clears the application's new reminder flag.
        EPApplication.getInstance().setHasNewReminder(false);
        // With no cameras the failure panel shows at once and the service is never bound, so
        // nothing is loaded.
        if (cameras.size() == 0) {
            lr_motion_loading.setVisibility(View.VISIBLE);
            animateMotion.setVisibility(View.GONE);
            motionFailed.setVisibility(View.VISIBLE);
            Log.e("BrinovioAlarmReceiver", "gids size 0");
        } else {
            gson = new Gson();
            binLocal();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Ignores repeated fast taps. filename is the record directory plus the last path segment of
     * videoPath. For example, "x/y/clip.mp4" becomes the directory plus "clip.mp4". A path without
     * "/" gives lastIndexOf -1, so the whole string is kept.
     */
    @Override
    public void onGridViewClick(boolean isDownload, String videoPath, String gid, String startTime, String alarmId) {
        if (EPNoFastClickUtils.isFastClick()) {
            return;
        }
        int index = videoPath.lastIndexOf("/");
        filename = EPApplication.getInstance().getRecordFileDirOut() + videoPath.substring(index + 1);
        this.gid = gid;
        this.addTime = startTime;
        this.currentAlarmId = alarmId;
        // When the row is already downloaded, the matching camera is found and the clip is opened
        // in EPLocalPlayActivity. If EPCommonMethod.isExistFile finds the file it returns a
        // non-empty path, which replaces filename and sets hasSave.
        if (isDownload) {
            for (int i = 0; i < cameras.size(); i++) {
                if (cameras.get(i).getGid().equals(gid)) {
                    String path = EPCommonMethod.isExistFile(videoPath);
                    boolean hasSave;
                    if (path.equals("")) {
                        hasSave = false;
                    } else {
                        hasSave = true;
                        filename = path;
                    }
                    String template = cameras.get(i).getTemplate();
                    String videoName = "";
                    if(cameras.get(i).getName() != null) {
                        String cameraName = cameras.get(i).getName();
                        // Camera names longer than 3 characters are cut to their first 3 plus
                        // "...". For example, "Garage" becomes "Gar...", while "Cam" stays as it
                        // is.
                        if(cameraName.length() > 3){
                            videoName = cameraName.substring(0,3) + "...";
                        }else{
                            videoName = cameraName;
                        }
                    }
                    String videoTitle = videoName + " " + addTime;
                    EPLocalPlayActivity.intentToAlarm(this, filename, videoTitle, template, true, hasSave);
                    break;
                }
            }
        } else {
            // Otherwise the download prompt opens. Dismissing it with back deletes any file at
            // filename and closes the page.
            appleDialog = new AppleDialog(this, R.string.ep_tx_alarm_download_message,
                    R.string.ep_btn_tx_confirm, R.string.ep_tx_cancel, "");
            appleDialog.setClicklistener(this);
            appleDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (filename != null && !filename.isEmpty()) {
                        EPCommonMethod.deleteFile(filename);
                    }
                    finish();
                }
            });
            appleDialog.show();
        }

    }

    /**
     * The prompt's confirm button only closes the prompt and deletes filename. The download itself
     * is started from doCancel.
     */
    @Override
    public void doConfirm() {
        appleDialog.dismiss();
        EPCommonMethod.deleteFile(filename);
    }

    /**
     * Starts the clip download. The progress dialog is created once and reused, and cancelling it
     * closes the page and deletes the partial file. If addTime does not parse with df, the method
     * returns before any download is requested.
     */
    @Override
    public void doCancel() {
        if (downLoadDialog == null) {
            downLoadDialog = new EPFirmDownLoadDialog(this, "video");
            downLoadDialog.setCanceledOnTouchOutside(false);
            downLoadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                    EPCommonMethod.deleteFile(filename);
                }
            });
        }
        downLoadDialog.show();
        Date date;
        try {
            date = df.parse(addTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The request starts 30 s before the alarm time. For example, an alarm at 12:00:30 is
        // fetched from 12:00:00.
        calendar.add(Calendar.SECOND, -30);
        for (int i = 0; i < cameras.size(); i++) {
            if (cameras.get(i).getGid().equals(gid)) {
                if (alarmService != null) {
                    alarmService.startDownload(gid, calendar, cameras.get(i).getTemplate(), filename);
                }
                // Any earlier timeout is cancelled so that only one 30 s task is pending. It calls
                // downloadVideoFailed unless progress or a failure clears it first.
                if (downloadTimerTask != null) {
                    downloadTimerTask.cancel();
                    downloadTimerTask = null;
                }
                downloadTimerTask = new OutOfDownloadTimerTask();
                if (scheduleTimer == null) {
                    scheduleTimer = new Timer();
                }
                scheduleTimer.schedule(downloadTimerTask, 30000);
                hasFinish = false;
                break;
            }
        }
        appleDialog.dismiss();
    }

    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.ep_lr_chodev_left:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Swaps the list between the two adapters. After initAdapter has run, if entries exist but the
     * chosen adapter's group list is empty, the failure panel is shown instead.
     */
    private class MyTabSelectListener implements OnTabSelectListener {

        @Override
        public void onTabSelect(int position) {
            if (position == 0) {
                if(motionTimeAdapter != null) {
                    motionsView.setAdapter(motionTimeAdapter);
                    motionTimeAdapter.notifyDataSetChanged();
                }
                if(hasResize) {
                    if (localInfoDaos.size() > 0 && motionTimeAdapter.getVideoList().size() == 0) {
                        lr_motion_loading.setVisibility(View.VISIBLE);
                        animateMotion.setVisibility(View.GONE);
                        motionFailed.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if(motionAdapter != null) {
                    motionsView.setAdapter(motionAdapter);
                    motionAdapter.notifyDataSetChanged();
                }
                if (hasResize) {
                    if (localInfoDaos.size() > 0 && motionAdapter.getVideoList().size() == 0) {
                        lr_motion_loading.setVisibility(View.VISIBLE);
                        animateMotion.setVisibility(View.GONE);
                        motionFailed.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public void onTabReselect(int position) {

        }
    }

    /**
     * Fires on the Timer thread. downloadVideoFailed moves its UI work onto the UI thread.
     */
    private class OutOfDownloadTimerTask extends TimerTask {
        @Override
        public void run() {
            downloadVideoFailed();
        }
    }

    /**
     * Ends the thumbnail phase when 20 s pass. It stops the image session and detaches the
     * callback so late results are ignored, and it shows the failure panel without building the
     * list.
     */
    private class OutOfTimeTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alarmService.stopDownloadImage();
                    alarmService.setAlarmCallback(null);
                    lr_motion_loading.setVisibility(View.VISIBLE);
                    animateMotion.setVisibility(View.GONE);
                    motionFailed.setVisibility(View.VISIBLE);
                }
            });

        }
    }

    /**
     * On the logout broadcast this dismisses the dialogs and releases the handler thread, service
     * binding, receiver and bitmaps while the page stays open; the rows are then rebuilt, so none
     * draws a recycled bitmap. onDestroy repeats these steps, and the null checks in
     * stopHandlerThread and unBindLocal skip what is already released.
     */
    private BroadcastReceiver locaBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only open dialogs are dismissed; a dialog that was never created or is already
            // hidden is left alone.
            if (downLoadDialog != null && downLoadDialog.isShowing()) {
                downLoadDialog.dismiss();
            }

            if (appleDialog != null && appleDialog.isShowing()) {
                appleDialog.dismiss();
            }
            stopHandlerThread();
            unBindLocal();
            if (localBroadcastManager != null && locaBroadcastReceiver != null) {
                localBroadcastManager.unregisterReceiver(locaBroadcastReceiver);
            }
            clearBitmap();
            motionsView.invalidateViews();
        }
    };

    /**
     * Binds to EPRemoteAlarmService. On connect the window is set to the 48 hours before now, with
     * 48 * 60 * 60 * 1000 = 172,800,000 ms computed as a long. The callback is installed before
     * the first camera's history request, so the reply is not lost.
     */
    private void binLocal() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                alarmService = ((EPRemoteAlarmService.EPRemoteAlarmBinder) iBinder).getService();
                endDate = df.format(new Date(System.currentTimeMillis()));
                beforeDate = df.format(new Date(System.currentTimeMillis() - (long) 48 * 60 * 60 * 1000));
                if (cameras != null && cameras.size() > 0) {
                    localInfoDaos.clear();
                    alarmService.setAlarmCallback(new EPAlaramCallback());
                    alarmService.startLoadingAlarmHistory(cameras.get(0).getGid(), beforeDate, endDate, 25);
                    currentIndex = 0;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        };

        Intent intent = new Intent(EPActivityMotionPage.this, EPRemoteAlarmService.class);
        // BIND_AUTO_CREATE creates the service if it is not running.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Nulling the connection makes any later call a no-op.
     */
    private void unBindLocal() {
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    public void requestReadPermission() {
        if (isRequestReadPermission) {
            return;
        }
        isRequestReadPermission = EPCommonMethod.requestReadPermission(this);
    }

    public void requestWritePermission() {
        if (!isRequestWritePermission) {
            isRequestWritePermission = EPCommonMethod.requestWritePermission(this);
        }
    }

    /**
     * Request code 3 is treated as the read request and 1 as the write request. Only the first
     * grant result is checked. A denial asks again through the same request methods.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isRequestReadPermission = true;
            } else {
                requestReadPermission();
            }
        }
        if (requestCode == 1 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isRequestWritePermission = true;
            } else {
                requestWritePermission();
            }
        }
    }

    /**
     * Receives the service results. List parsing and image decoding are moved to the handler
     * thread, and every other step runs on the UI thread.
     */
    private class EPAlaramCallback implements EPRemoteAlarmService.EPRemoteAlarmCallback {

        @Override
        public void onGetAlarmFileFailed(int code) {
            // A failed history request is treated like an empty one, so loading moves on to the
            // next camera.
            computeAdapter();
        }

        @Override
        public void onGetAlarmFileSucceed(final ArrayList<PushAlarmFile> files) {
            if (files.size() == 0) {
                computeAdapter();
            } else {
                // If the handler thread has been stopped, the batch is dropped and computeAdapter
                // is not called, so loading stops there.
                if (weakHandler != null) {
                    weakHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (int j = 0; j < files.size(); j++) {
                                Type type = new TypeToken<List<LangTaoAlarmVideoInfoDao>>() {
                                }.getType();
                                List<LangTaoAlarmVideoInfoDao> videoInfoDaos = gson.fromJson(files.get(j).getFile(), type);
                                // Each alarm needs at least two file records, one picture and one
                                // video. Alarms with fewer are skipped.
                                if (videoInfoDaos != null && videoInfoDaos.size() >= 2) {
                                    LangTaoAlarmInfoDao alarmInfoDao = new LangTaoAlarmInfoDao();
                                    alarmInfoDao.setAddTime(files.get(j).getAlarmTime());
                                    alarmInfoDao.setAlarmId(files.get(j).getAlarmId());
                                    alarmInfoDao.setDevId(files.get(j).getDevId());
                                    // Thumbnails start as null. resizeList drops any entry still
                                    // without one when the thumbnail phase ends.
                                    alarmInfoDao.setBitmap(null);

                                    // A file type of "2" on the first record makes it the picture
                                    // and the second record the video; otherwise the two are
                                    // swapped. Video names get ".avi" replaced with ".mp4", so
                                    // "rec/a.avi" becomes "rec/a.mp4".
                                    if (videoInfoDaos.get(0).getFileType().equals("2")) {        //smallPicture
                                        if (videoInfoDaos.size() > 0) {
                                            alarmInfoDao.setImagePath(videoInfoDaos.get(0).getFileName());
                                        }
                                        if (videoInfoDaos.size() > 1) {
                                            alarmInfoDao.setVideoPath(videoInfoDaos.get(1).getFileName().replace(".avi", ".mp4"));
                                        }
                                    } else {
                                        if (videoInfoDaos.size() > 1) {
                                            alarmInfoDao.setImagePath(videoInfoDaos.get(1).getFileName());
                                        }
                                        if (videoInfoDaos.size() > 0) {
                                            alarmInfoDao.setVideoPath(videoInfoDaos.get(0).getFileName().replace(".avi", ".mp4"));
                                        }
                                    }
                                    String devName;
                                    // The device name is set only for known device ids. A null
                                    // stored name becomes "".
                                    if (gidToName != null && gidToName.containsKey(alarmInfoDao.getDevId())) {
                                        devName = gidToName.get(alarmInfoDao.getDevId());
                                        if (devName == null) {
                                            devName = "";
                                        }
                                        alarmInfoDao.setDeviceName(devName);
                                    }
                                    localInfoDaos.add(alarmInfoDao);
                                }
                            }
                            // Runs once per batch after all its files are parsed, which requests
                            // the next camera or starts the thumbnail phase.
                            computeAdapter();
                        }
                    });
                }
            }
        }

        @Override
        public void onConnectDeviceSucceed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadNext(false);
                }
            });
        }

        @Override
        public void onConnectDeviceFailed(int errorcode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startDownLoad(true);
                }
            });
        }

        @Override
        public void onDownloadFinish(final ByteBuffer buffer) {
            if (weakHandler != null) {
                weakHandler.post(new ResizeRunnable(buffer));
            }
        }

        @Override
        public void onDownloadFailed(int errcode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadNext(true);

                    if (downloadTimerTask != null) {
                        downloadTimerTask.cancel();
                        downloadTimerTask = null;
                    }
                }
            });
        }

        @Override
        public void onDownloadVideoFailed() {
            downloadVideoFailed();
        }

        @Override
        public void onDownloadVideoRate(final int percent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any progress report cancels the 30 s timeout, so that timeout only covers the
                    // wait for the first report.
                    if (percent < 100) {
                        if (downLoadDialog != null)
                            downLoadDialog.updateLoadingVideo(percent);

                        if (downloadTimerTask != null) {
                            downloadTimerTask.cancel();
                            downloadTimerTask = null;
                        }
                    } else {
                        // At 100 percent the dialog is closed and reset, a success toast shows for
                        // 2000 ms, and the file is passed to the gallery update. Further reports
                        // after hasFinish is set return at once.
                        if (!hasFinish) {
                            if (percent == 100) {
                                hasFinish = true;
                            }
                            if (downloadTimerTask != null) {
                                downloadTimerTask.cancel();
                                downloadTimerTask = null;
                            }

                            if (downLoadDialog != null) {
                                downLoadDialog.dismiss();
                                downLoadDialog.updateLoadingVideo(0);
                            }
                            ShowToast.makeTextAnim(EPApplication.getInstance(), R.string.ep_tx_download_alarm_success, 2000, R.style.anim_view, R.drawable.ep_shape_toast_green_bg);
                            EPCursorLoader.getInstance().updateGallery(filename);
                        } else {
                            return;
                        }

                        // Finds the tapped alarm in the by-name groups by gid and alarm id, then
                        // points it at the local file and marks it downloaded. Both adapters are
                        // refreshed because they share the entry, and break top leaves both loops
                        // after the first match.
                        top:
                        for (LangTaoAlarmInfoDaoList alarmInfoDaoList : motionAdapter.getVideoList()) {
                            if (alarmInfoDaoList.getDevId().equals(gid)) {
                                for (LangTaoAlarmInfoDao alarmInfoDao : alarmInfoDaoList.getInfoDaos()) {
                                    if (alarmInfoDao.getAlarmId().equals(currentAlarmId)) {
                                        alarmInfoDao.setVideoPath(filename);
                                        alarmInfoDao.setHasDownload(true);
                                        if (motionAdapter != null) {
                                            motionAdapter.notifyDataSetChanged();
                                        }

                                        if(motionTimeAdapter != null){
                                            motionTimeAdapter.notifyDataSetChanged();
                                        }

                                        break top;
                                    }
                                }
                            }
                        }
                    }
                }
            });

        }

        /**
         * Turns the image bytes for currentPos into a thumbnail, then advances the fetch on the UI
         * thread. The device type falls back to EPNC1 when currentGid has no stored info. Any
         * exception also advances, so one bad image does not stall the fetch. Without bytes or a
         * backing array nothing is posted, and only the 20 s timeout then ends the phase.
         */
        private class ResizeRunnable implements Runnable {

            private ByteBuffer byteBuffer;

            ResizeRunnable(ByteBuffer byteBuffer) {
                this.byteBuffer = byteBuffer;
            }

            @Override
            public void run() {
                try {
                    if (byteBuffer != null && byteBuffer.hasArray()) {
                        String imagePath = localInfoDaos.get(currentPos).getImagePath();
                        Bitmap bitmap = BitmapFactory.decodeByteArray(byteBuffer.array(), 0, byteBuffer.array().length);
                        EPConstantValue.DeviceInfoType deviceInfoType = EPApplication.getInstance().getGidToDevInfo().get(currentGid);
                        Bitmap smallBitmap = EPVideoImageManager.getInstance().getSmallBitmap(bitmap, imagePath, true, deviceInfoType == null ? EPConstantValue.DeviceInfoType.EPNC1 : deviceInfoType);
                        // Builds the local clip path the same way onGridViewClick does. The entry
                        // counts as downloaded if the file exists at that path or if
                        // EPCommonMethod.isExistFile returns a non-empty path.
                        int index = localInfoDaos.get(currentPos).getVideoPath().lastIndexOf("/");
                        String localVideoPath = EPApplication.getInstance().getRecordFileDirOut() + localInfoDaos.get(currentPos).getVideoPath().substring(index + 1);
                        File file = new File(localVideoPath);
                        if (file.exists() || !EPCommonMethod.isExistFile(localVideoPath).equals("")) {
                            localInfoDaos.get(currentPos).setHasDownload(true);
                        } else {
                            localInfoDaos.get(currentPos).setHasDownload(false);
                        }
                        localInfoDaos.get(currentPos).setBitmap(smallBitmap);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                downloadNext(true);
                            }
                        });

                    }
                } catch (Exception ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadNext(true);
                        }
                    });
                }
            }

        }


        /**
         * Groups the remaining entries by device into the by-name adapter and by date into the
         * by-time adapter, keeping list order. For example, entries A1, B1, A2 give groups A
         * holding A1 and A2, and B holding B1. It then shows the by-time adapter, matching the
         * default tab 0, and hides the overlay.
         */
        private void initAdapter() {
            motionAdapter = new EPAlarmVideoAdapter(EPActivityMotionPage.this, EPActivityMotionPage.this);
            for (int i = 0; i < localInfoDaos.size(); i++) {
                boolean isNew = true;
                String devId = localInfoDaos.get(i).getDevId();
                // The inner loop scans every group without breaking; since each device id gets
                // only one group, at most one matches.
                for (int j = 0; j < motionAdapter.getVideoList().size(); j++) {
                    if (motionAdapter.getVideoList().get(j).getDevId().equals(devId)) {
                        motionAdapter.getVideoList().get(j).getInfoDaos().add(localInfoDaos.get(i));
                        isNew = false;
                    }
                }
                if (isNew) {
                    LangTaoAlarmInfoDaoList infoDaoList = new LangTaoAlarmInfoDaoList();
                    infoDaoList.setCameraName(gidToName.get(localInfoDaos.get(i).getDevId()));
                    infoDaoList.setDevId(localInfoDaos.get(i).getDevId());
                    List<LangTaoAlarmInfoDao> alarmInfoDaos = new ArrayList<>();
                    alarmInfoDaos.add(localInfoDaos.get(i));
                    infoDaoList.setInfoDaos(alarmInfoDaos);
                    motionAdapter.getVideoList().add(infoDaoList);
                }
            }


            motionTimeAdapter = new EPAlarmVideoByTimeAdapter(EPActivityMotionPage.this, EPActivityMotionPage.this);
            for (int i = 0; i < localInfoDaos.size(); i++) {
                String time = localInfoDaos.get(i).getAddTime();
                try {
                    // transferFormat turns the alarm time into the date key. If parsing fails, the
                    // raw time string is used as the key.
                    time = EPDateUtils.transferFormat(time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                boolean hasNew = true;
                for(int k = 0; k < motionTimeAdapter.getVideoList().size(); k++) {
                    if(motionTimeAdapter.getVideoList().get(k).getAlarmDate().equals(time)) {
                        motionTimeAdapter.getVideoList().get(k).getInfoDaos().add(localInfoDaos.get(i));
                        hasNew = false;
                    }
                }

                if(hasNew) {
                    LangTaoAlarmInfoTimeDaoList daoList = new LangTaoAlarmInfoTimeDaoList();
                    daoList.setAlarmDate(time);
                    List<LangTaoAlarmInfoDao> list = new ArrayList<>();
                    list.add(localInfoDaos.get(i));
                    daoList.setInfoDaos(list);
                    motionTimeAdapter.getVideoList().add(daoList);
                }
            }

            hasResize = true;
            motionsView.setAdapter(motionTimeAdapter);
            motionAdapter.notifyDataSetChanged();
            lr_motion_loading.setVisibility(View.GONE);
        }

        /**
         * Drops the entries whose thumbnail never arrived, then builds the adapters. For example,
         * 5 entries with 2 failed images list 3.
         */
        private void resizeList() {
            Iterator<LangTaoAlarmInfoDao> it = localInfoDaos.iterator();
            while (it.hasNext()) {
                LangTaoAlarmInfoDao infoDao = it.next();
                if (infoDao.getBitmap() == null) {
                    it.remove();
                }
            }
            initAdapter();
        }

        /**
         * Runs after each camera's history result and picks one of three cases. With 3 cameras,
         * the results for index 0 and 1 each request the next camera. After index 2 (2 + 1 == 3),
         * either the failure panel shows because there are no entries, or the thumbnail phase
         * starts.
         */
        private void computeAdapter() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (cameras != null) {
                        if (currentIndex + 1 == cameras.size() && localInfoDaos.size() == 0) {
                            lr_motion_loading.setVisibility(View.VISIBLE);
                            animateMotion.setVisibility(View.GONE);
                            motionFailed.setVisibility(View.VISIBLE);
                        } else if (currentIndex + 1 < cameras.size()) {
                            // While the window strings are unset, no further camera is requested.
                            if (beforeDate == null || endDate == null || beforeDate.isEmpty() || endDate.isEmpty()) {
                                ;
                            } else {
                                currentIndex = currentIndex + 1;
                                if (alarmService != null) {
                                    alarmService.startLoadingAlarmHistory(cameras.get(currentIndex).getGid(), beforeDate, endDate, 25);
                                }
                            }

                        } else if (currentIndex + 1 == cameras.size() && localInfoDaos.size() > 0) {
                            // With currentGid still null, this opens entry 0's device. The connect
                            // callback then fetches the first image.
                            startDownLoad(false);
                            if (outOfTimeTimerTask != null) {
                                outOfTimeTimerTask.cancel();
                                outOfTimeTimerTask = null;
                            }
                            outOfTimeTimerTask = new OutOfTimeTimerTask();
                            if (scheduleTimer == null) {
                                scheduleTimer = new Timer();
                            }
                            // One 20 s budget (20000 ms) covers the whole thumbnail phase. Only
                            // the phase's end cancels it; single images do not.
                            scheduleTimer.schedule(outOfTimeTimerTask, 20000);
                        }
                    }
                }
            });
        }

        /**
         * Opens an image session for one device. With isFailed false it connects to entry 0's
         * device on the first call and to currentPos's device afterwards. With isFailed true the
         * device in currentGid could not be reached, so its entries are skipped and left without a
         * bitmap, and resizeList later drops them. When no other device remains, the thumbnail
         * phase ends and its 20 s timeout is cancelled.
         */
        private void startDownLoad(boolean isFailed) {
            if (isFailed) {
                boolean hasNew = false;
                // currentPos is still -1 when the first device fails to connect
                for (int i = Math.max(currentPos, 0); i < localInfoDaos.size(); i++) {
                    // For example, with entries A, A, B and device A failing at position 0, the
                    // loop stops at index 2. It opens device B and sets currentPos to 2.
                    if (localInfoDaos.get(i).getDevId().equals(currentGid)) {
                        continue;
                    } else {
                        if (alarmService != null) {
                            alarmService.downloadImage(localInfoDaos.get(i).getDevId());
                        }
                        currentGid = localInfoDaos.get(i).getDevId();
                        currentPos = i;
                        hasNew = true;
                        break;
                    }
                }

                if (!hasNew) {
                    if (alarmService != null) {
                        alarmService.stopDownloadImage();
                    }
                    if (outOfTimeTimerTask != null) {
                        outOfTimeTimerTask.cancel();
                        outOfTimeTimerTask = null;
                    }
                    resizeList();
                }
            } else {
                if (currentGid == null) {
                    if (alarmService != null) {
                        alarmService.downloadImage(localInfoDaos.get(0).getDevId());
                    }
                    currentGid = localInfoDaos.get(0).getDevId();
                } else {
                    if (alarmService != null) {
                        alarmService.downloadImage(localInfoDaos.get(currentPos).getDevId());
                    }
                    currentGid = localInfoDaos.get(currentPos).getDevId();
                }
            }
        }

        /**
         * With true, advances to the next entry. Past the end, it closes the session, cancels the
         * 20 s timeout and builds the list. A different device closes the session and opens the
         * new one, whose connect callback then fetches the image. The same device fetches the next
         * image directly. For example, at position 0 of entries A, A, B, the next call fetches
         * index 1 by file name. The call after that switches to device B.
         */
        private void downloadNext(boolean isDownloadNext) {
            if (isDownloadNext) {
                if (localInfoDaos == null || currentPos + 1 >= localInfoDaos.size()) {
                    if (alarmService != null) {
                        alarmService.stopDownloadImage();
                    }
                    if (outOfTimeTimerTask != null) {
                        outOfTimeTimerTask.cancel();
                        outOfTimeTimerTask = null;
                    }
                    resizeList();
                } else {
                    currentPos = currentPos + 1;
                    if (!currentGid.equals(localInfoDaos.get(currentPos).getDevId())) {
                        if (alarmService != null) {
                            alarmService.stopDownloadImage();
                        }
                        startDownLoad(false);
                    } else {
                        if (alarmService != null) {
                            alarmService.downLoadWithFileName(localInfoDaos.get(currentPos).getImagePath());
                        }
                    }
                }
            } else {
                // With false the session has just connected, so the image at currentPos is
                // fetched, or at index 0 while it is still -1.
                if (alarmService != null) {
                    alarmService.downLoadWithFileName(localInfoDaos.get(currentPos == -1 ? 0 : currentPos).getImagePath());
                }
            }
        }
    }

    /**
     * Reached from the 30 s timer or the service failure callback, and runs on the UI thread. It
     * closes and resets the progress dialog, shows a failure toast for 2000 ms, stops the download
     * and deletes the partial file.
     */
    private void downloadVideoFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (downLoadDialog != null && downLoadDialog.isShowing()) {
                    downLoadDialog.dismiss();
                    downLoadDialog.updateLoadingVideo(0);
                }
                ShowToast.makeTextAnim(EPApplication.getInstance(), R.string.ep_tx_download_alarm_faield, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
                if (alarmService != null) {
                    alarmService.stopDownload();
                }
                EPCommonMethod.deleteFile(filename);
            }
        });
    }

    /**
     * Recycles thumbnails only through the by-name adapter's groups. The by-time adapter holds the
     * same entries, so this covers both. Setting each bitmap to null makes a second pass skip it.
     */
    private void clearBitmap() {
        if(motionAdapter != null && motionAdapter.getVideoList() != null) {
            for (LangTaoAlarmInfoDaoList infoDaoList : motionAdapter.getVideoList()) {
                if (infoDaoList != null) {
                    for (LangTaoAlarmInfoDao infoDao : infoDaoList.getInfoDaos()) {
                        if (infoDao.getBitmap() != null && !infoDao.getBitmap().isRecycled()) {
                            infoDao.getBitmap().recycle();
                            infoDao.setBitmap(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Quitting the looper drops any pending parse or decode work. Nulling both fields stops later
     * posts and makes a second call a no-op.
     */
    private void stopHandlerThread(){
        if(handlerThread != null){
            handlerThread.getLooper().quit();
            weakHandler = null;
            handlerThread = null;
        }
    }

}
