/*
 * Records a stretch of a device's remote playback into a local file in the background, driven by
 * start intents. onStartCommand reads a LangTaoRecordInfoDao from the "info" extra, looks up the
 * recording length and starts a remote stream at a computed start time. RecordVideoCallback opens
 * SimpleRecorder when the stream format arrives, then pushes video and audio frames until the
 * recorder position passes that length. Progress, success and failure go out as local broadcasts.
 * A local EP_VIDEO_RECORD_DESTORY broadcast, a disconnect, a recorder error or completion ends the
 * service, and onDestroy stops the stream and recorder.
 */
package com.brinovio.eapilpanorama.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseIntArray;

import com.brinovio.eapilpanorama.core.EPApplication;
import com.brinovio.eapilpanorama.dao.EPDownLoadTimeDao;
import com.brinovio.eapilpanorama.dao.LangTaoRecordInfoDao;
import com.brinovio.eapilpanorama.utility.EPConstantValue;
import com.brinovio.eapilpanorama.utility.EPUtilsClass;
import com.brinovio.eapilpanorama.utility.utils.EPCursorLoader;
import com.langtao.gsdk.controller.LTDataSourceController;
import com.simpleplayer.SimpleRecorder;

import glnk.client.GlnkStreamFormat;

import java.io.File;
import java.util.Calendar;

public class EPVideoRecordService extends Service {
    private static final String TAG = EPVideoRecordService.class.getName();

    // Maps Glnk stream format codes to SimpleRecorder format codes
    private static SparseIntArray glnkToBrinovio = new SparseIntArray(6);
    private LTDataSourceController dataSourceController = null;
    private SimpleRecorder simpleRecorder = null;
    /**
     * Set only after startRemote returns, so onDestroy stops the controller only when a stream was
     * actually requested.
     */
    private boolean isStarted = false;
    /**
     * Gates every frame write; the cancel, disconnect, error and completion paths clear it before
     * stopping the recorder.
     */
    private boolean isRecord = false;
    /**
     * Volatile so the cancel flag written by the receiver is seen by onAVStreamFormat on whichever
     * thread runs it.
     */
    private volatile boolean isStopped = false;
    /**
     * Progress in percent, derived from the recorder position against downloadTime; it can end
     * slightly above 100.
     */
    private int percent = 0;
    private Intent failedIntent;
    private LangTaoRecordInfoDao infoDao;
    private Intent successIntent;
    /**
     * Recording length in seconds; 30 when no saved entry exists for the device.
     */
    private int downloadTime;
    private LocalBroadcastManager localBroadcastManager;
    public static final String EP_VIDEO_RECORD_RATE = "EP_VIDEO_RECORD_RATE";
    public static final String EP_VIDEO_RECORD_FAILED = "EP_VIDEO_RECORD_FAILED";
    public static final String EP_VIDEO_RECORD_DESTORY = "EP_VIDEO_RECORD_DESTORY";
    static {
        // Two pairs of Glnk codes share a target code (1 and 2), and -1 passes through as -1.
        glnkToBrinovio.put(875967048, 1);
        glnkToBrinovio.put(1448497768, 2);
        glnkToBrinovio.put(31257, 2);
        glnkToBrinovio.put(31270, 1);
        glnkToBrinovio.put(31269, 3);
        glnkToBrinovio.put(-1, -1);
    }

    public EPVideoRecordService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The controller and recorder are created once per service instance and reused by later
        // start commands.
        if(dataSourceController==null){
            dataSourceController = LTDataSourceController.newInstance();
            dataSourceController.setDataListenerCallback(new RecordVideoCallback());
            simpleRecorder = new SimpleRecorder();
        }
        // The receiver is registered only once, matching the single unregister in onDestroy.
        if(localBroadcastManager ==null){
            localBroadcastManager  = LocalBroadcastManager.getInstance(this);
            IntentFilter destoryFilter = new IntentFilter();
            destoryFilter.addAction(EP_VIDEO_RECORD_DESTORY);
            localBroadcastManager.registerReceiver(recordReceiver, destoryFilter);
        }
        // Any exception here, such as a missing "info" extra or a failing database lookup or
        // stream start, deletes the target file and broadcasts failure.
        try{
            infoDao = (LangTaoRecordInfoDao) intent.getSerializableExtra("info");
            // The saved recording length is keyed by the device gid.
            EPDownLoadTimeDao downLoadTimeDao = EPUtilsClass.getDb().findById(infoDao.getGid(), EPDownLoadTimeDao.class);
            if(downLoadTimeDao==null){
                downloadTime = 30;
            }else{
                downloadTime = downLoadTimeDao.getTime();
            }

            // The offset is in minutes; for example if EP_HIS_LONG minus the offset is 5, the
            // interval is 300000 ms and playback starts five minutes before getBeignDate.
            long interval  = (EPConstantValue.EP_HIS_LONG - infoDao.getOffset())*60000;
            long playbackStart = infoDao.getBeignDate() - interval;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(playbackStart);
            dataSourceController.startRemote(infoDao.getGid(),  "admin", "admin", 0, calendar);
            isStarted = true;
            isRecord = true;
        }catch (Exception e){
            deleteFile();
            if(failedIntent==null){
                failedIntent = new Intent(EP_VIDEO_RECORD_FAILED);
            }
            if(localBroadcastManager !=null){
                localBroadcastManager.sendBroadcast(failedIntent);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles cancellation: isStopped keeps a late format message from opening the recorder, and
     * the file written so far is kept, not deleted.
     */
    private BroadcastReceiver recordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()){
                case EP_VIDEO_RECORD_DESTORY:
                    isStopped = true;
                    if(isRecord && simpleRecorder!=null){
                        simpleRecorder.stop();
                        isRecord = false;
                    }
                    stopSelf();
                    break;
            }
        }
    };

    private class RecordVideoCallback implements LTDataSourceController.DataSourceCallBack{
        @Override
        public void onConnecting() {

        }

        @Override
        public void onConnected(int i, String s, int i1) {

        }

        /**
         * Broadcasts failure, then stops the recorder and deletes the partial file only if a
         * recording was in progress.
         */
        @Override
        public void onDisconnected(int i) {
            if(failedIntent==null){
                failedIntent = new Intent(EP_VIDEO_RECORD_FAILED);
            }
            if(localBroadcastManager !=null){
                localBroadcastManager.sendBroadcast(failedIntent);
            }
            if(isRecord){
                isRecord = false;
                if(simpleRecorder!=null){
                    simpleRecorder.stop();
                    deleteFile();
                }
            }
            stopSelf();
        }

        @Override
        public void onReConnecting() {

        }

        @Override
        public void onAuthorized(int i) {

        }

        @Override
        public void onPermision(int i) {

        }

        @Override
        public void onModeChanged(int i, String s, int i1) {

        }

        @Override
        public void onAVStreamFormat(byte[] arg) {
            // A recording stopped before its stream arrived (cancelled) opens no file.
            if(isStopped){
                return;
            }

            GlnkStreamFormat streamFormat = GlnkStreamFormat.getGlnkStreamFormat(arg);
            // A missing format or zero video width is treated as an unusable stream.
            if(streamFormat==null || streamFormat.getVideoWidth()==0){
                deleteFile();
                if(failedIntent==null){
                    failedIntent = new Intent(EP_VIDEO_RECORD_FAILED);
                }
                if(localBroadcastManager !=null){
                    localBroadcastManager.sendBroadcast(failedIntent);
                }
                isRecord = false;
                stopSelf();
            }else{
                if(streamFormat.getAudioSampleRate()>=8000){
                    streamFormat.setDataType(2);
                }
                // The recorder is configured in order (destination, callback, streams, metadata)
                // and only then started.
                simpleRecorder.setDataDestination(infoDao.getFilename());
                simpleRecorder.registerCallback(new RecordCallback());
                // SparseIntArray.get returns 0 for a format code not in glnkToBrinovio, so unlisted
                // codes reach the recorder as 0.
                simpleRecorder.addVieoStream(glnkToBrinovio.get(streamFormat.getVideofmt()),streamFormat.getVideoWidth(),streamFormat.getVideoHeight(),streamFormat.getVideoFramerate(),1024 * 1024);
                simpleRecorder.addAudioStream(glnkToBrinovio.get(streamFormat.getAudiofmt()),streamFormat.getAudioSampleRate(),streamFormat.getAudioChannels());
                // The template string is stored in the file as "comment" metadata.
                simpleRecorder.addMetaInfo("comment",infoDao.getTemplate());
                simpleRecorder.start();
            }
        }

        @Override
        public void onVideoData(byte[] bytes, int frameIndex, int timestamp, boolean isKeyFrame) {

            if(isRecord && simpleRecorder!=null){
                // Position is in milliseconds; with downloadTime 30 and position 15000, percent is
                // 15000 * 0.001 / 30 * 100 = 50.
                percent = (int) (simpleRecorder.getPosition()*0.001f/downloadTime * 100);
                // Rounding to whole seconds means a 30 s recording stops at the first frame with
                // position 30500 ms or more (30.5 rounds to 31), when percent is about 101.
                int time = Math.round(simpleRecorder.getPosition()/1000f);
                if(time>downloadTime){
                    // Completion clears isRecord before stopping so later frames and callbacks
                    // skip the recorder.
                    isRecord = false;
                    if(simpleRecorder!=null){
                        simpleRecorder.stop();
                    }
                    if(successIntent==null){
                        successIntent = new Intent(EP_VIDEO_RECORD_RATE);
                    }
                    // The final broadcast carries both the last percent and the file name, which
                    // marks it as the completion message.
                    successIntent.putExtra("percent",percent);
                    successIntent.putExtra("filename",infoDao.getFilename());
                    if(localBroadcastManager !=null){
                        localBroadcastManager.sendBroadcast(successIntent);
                    }
                    // The finished file is handed to the gallery loader before the service stops
                    // itself.
                    EPCursorLoader.getInstance().updateGallery(infoDao.getFilename());
                    stopSelf();
                }else{
                    // The recorder receives its own copy of the frame rather than the callback's
                    // array.
                    byte[] videoBuffer = new byte[bytes.length];
                    System.arraycopy(bytes, 0, videoBuffer, 0, bytes.length);
                    simpleRecorder.pushAVData(true, videoBuffer, videoBuffer.length, timestamp, isKeyFrame);
                    if(successIntent==null){
                        successIntent = new Intent(EP_VIDEO_RECORD_RATE);
                    }
                    // Each pushed frame also sends a progress broadcast, reusing the same intent.
                    successIntent.putExtra("percent",percent);
                    if(localBroadcastManager !=null){
                        localBroadcastManager.sendBroadcast(successIntent);
                    }
                }
            }
        }

        @Override
        public void onAudioData(byte[] bytes, int timestamp) {
            // Audio is written only while recording and while progress has not passed 100.
            if(isRecord && percent<=100){
                byte[] audioBuffer = new byte[bytes.length];
                System.arraycopy(bytes, 0, audioBuffer, 0, bytes.length);
                simpleRecorder.pushAVData(false, audioBuffer, audioBuffer.length, timestamp, false);
            }
        }

        @Override
        public void onIOCtrlByManu(byte[] bytes) {

        }

        @Override
        public void onIOCtrl(int i, byte[] bytes) {

        }

        @Override
        public void onDataRate(int i) {

        }

        @Override
        public void onRemoteFileCtrlResp(int i, int i1) {

        }

        @Override
        public void onRemoteFileCtrlResp2(int i, int i1) {

        }

        @Override
        public void onRecvDevRecVersion(int i, int i1) {

        }

        @Override
        public void onTalkingResp(int i, int i1, int i2, int i3, int i4) {

        }

        @Override
        public void onSwitchStreamResp(byte[] bytes) {

        }
    }


    /**
     * Recorder failures broadcast failure, then stop the recorder and delete the partial file if a
     * recording was in progress.
     */
    private class RecordCallback implements SimpleRecorder.SimpleRecorderCallback{

        @Override
        public void onRecorderError() {
            if(failedIntent==null){
                failedIntent = new Intent(EP_VIDEO_RECORD_FAILED);
            }
            if(localBroadcastManager !=null){
                localBroadcastManager.sendBroadcast(failedIntent);
            }
            if(isRecord){
                isRecord = false;
                if(simpleRecorder!=null){
                    simpleRecorder.stop();
                    deleteFile();
                }
            }
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // The stream is stopped only when it was started; the recorder is stopped unconditionally,
        // even if a callback already stopped it.
        percent = 0;
        if (isStarted) {
            if (dataSourceController != null) {
                Log.e(TAG, "onVideoData onDestroy stop");
                dataSourceController.stop();
                isStarted = false;
            }
        }
        // Clearing the controller means a fresh one would be created if onStartCommand ran on this
        // instance again.
        dataSourceController = null;
        if(simpleRecorder!=null){
            simpleRecorder.stop();
        }
        if(localBroadcastManager !=null){
            localBroadcastManager.unregisterReceiver(recordReceiver);
        }
        super.onDestroy();
    }

    /**
     * Deletion runs on the application's executor, and infoDao is read when the task runs rather
     * than when deleteFile is called.
     */
    public void  deleteFile(){
        EPApplication.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Nothing is deleted when no record info or file name is set, as when the "info"
                // extra was missing.
                if(infoDao!=null && infoDao.getFilename()!=null){
                    File file = new File(infoDao.getFilename());
                    if(file.exists()){
                        file.delete();
                    }
                }
            }
        });
    }
}
