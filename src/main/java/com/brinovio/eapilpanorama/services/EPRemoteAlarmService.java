/*
 * A bound service that owns two device sessions. The file controller handles alarm lists and
 * thumbnails, and its callbacks pass straight to the registered callback. The data source's
 * playback stream is written to a local file: the first usable stream format creates the recorder,
 * each frame is pushed under the service lock, and progress is reported in whole percent. When the
 * recording reaches 60 seconds the download stops itself. A disconnect or recorder error ends a
 * running download with exactly one failure report, and a null localFile means no download is
 * running.
 */
package com.brinovio.eapilpanorama.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.brinovio.eapilpanorama.utility.EPConstantValue;
import com.langtao.gsdk.controller.LTDataSourceController;
import com.langtao.gsdk.controller.LTFileController;
import com.langtao.gsdk.entry.PushAlarmFile;
import com.simpleplayer.SimpleRecorder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;

import glnk.client.GlnkStreamFormat;

/**
 * 报警服务: 查询摄像机的报警记录, 下载报警缩略图 (TF 卡文件会话), 下载报警视频 (从报警前 30 秒起
 * 录制 60 秒的历史回放)
 */
public class EPRemoteAlarmService extends Service {

    /**
     * 报警视频长度: 报警前后各 30 秒
     */
    private static final int ALARM_VIDEO_MS = 60 * 1000;
    /**
     * Compared with the stream's video format code to choose the recorder's H.265 type.
     */
    private static final int H265 = 1448497768;

    private final EPRemoteAlarmBinder binder = new EPRemoteAlarmBinder();
    private final LTFileController fileController = LTFileController.newInstance();
    private final LTDataSourceController dataSource = LTDataSourceController.newInstance();
    /**
     * Volatile, and copied to a local before each use, so a concurrent clear cannot null it
     * between the check and the call.
     */
    private volatile EPRemoteAlarmCallback callback;
    /**
     * Non-null only between the first usable stream format and stopDownload; every access happens
     * under the service lock.
     */
    private SimpleRecorder recorder;
    /**
     * localFile also marks a running download: startDownload sets it and stopDownload nulls it.
     */
    private String template, localFile;
    private int lastPercent;

    public class EPRemoteAlarmBinder extends Binder {
        public EPRemoteAlarmService getService() {
            return EPRemoteAlarmService.this;
        }
    }

    public interface EPRemoteAlarmCallback {
        void onGetAlarmFileFailed(int code);

        void onGetAlarmFileSucceed(ArrayList<PushAlarmFile> files);

        void onConnectDeviceSucceed();

        void onConnectDeviceFailed(int errorcode);

        /**
         * @param buffer 完整的缩略图 JPEG
         */
        void onDownloadFinish(ByteBuffer buffer);

        void onDownloadFailed(int errcode);

        void onDownloadVideoFailed();

        /**
         * @param percent 0..100, 100 为下载完成
         */
        void onDownloadVideoRate(int percent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both callbacks are wired in onCreate, before any bound client can call in.
        fileController.setCallback(new FileCallback());
        dataSource.setDataListenerCallback(new RecordCallback());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so any callback that fires during the teardown below finds null and
        // reports nothing.
        callback = null;
        fileController.disconnect();
        stopDownload();
        super.onDestroy();
    }

    public void setAlarmCallback(EPRemoteAlarmCallback callback) {
        this.callback = callback;
    }

    /**
     * 两个时间 ("yyyy-MM-dd HH:mm:ss") 之间的报警, 最新的在前, 最多 count 条
     */
    public void startLoadingAlarmHistory(String gid, String beginDate, String endDate, int count) {
        fileController.queryAlarmFiles(gid, beginDate, endDate, count);
    }

    /**
     * 打开与摄像机的文件会话
     */
    public void downloadImage(String gid) {
        // Opens the session with a fixed account on channel 0; the outcome arrives through
        // onConnectDeviceSucceed or onConnectDeviceFailed.
        fileController.connect(gid, "admin", "admin", 0);
    }

    public void downLoadWithFileName(String deviceFilePath) {
        // The result arrives through onDownloadFinish or onDownloadFailed.
        fileController.download(deviceFilePath);
    }

    public void stopDownloadImage() {
        fileController.disconnect();
    }

    /**
     * 从 start 起录制报警视频到 localFilePath
     */
    public synchronized void startDownload(String gid, Calendar start, String template, String localFilePath) {
        // Stopping first discards any earlier recording, so only one download runs at a time.
        stopDownload();
        this.template = template;
        this.localFile = localFilePath;
        // Reset to -1 so that the first computed percent, even 0, differs from it and is reported.
        lastPercent = -1;
        // Playback starts at the given time, but the recorder is not created until a usable stream
        // format arrives.
        dataSource.startRemote(gid, "admin", "admin", 0, start);
    }

    public synchronized void stopDownload() {
        dataSource.stop();
        if (recorder != null) {
            recorder.stop();
            recorder = null;
        }
        // Nulling localFile marks the download finished, so later disconnects and format packets
        // are ignored.
        localFile = null;
    }

    private void videoFailed() {
        // Checked under the lock, so only the first failure of a download is reported; a later
        // failure, or one after completion, finds localFile null and returns.
        synchronized (this) {
            if (localFile == null) {
                return;
            }
            stopDownload();
        }
        // The failure is reported outside the lock, as videoRate reports progress.
        EPRemoteAlarmCallback c = callback;
        if (c != null) {
            c.onDownloadVideoFailed();
        }
    }

    private void videoRate(int percent) {
        EPRemoteAlarmCallback c = callback;
        if (c != null) {
            c.onDownloadVideoRate(percent);
        }
    }

    private class FileCallback implements LTFileController.FileCallBack {

        @Override
        public void onAlarmFiles(ArrayList<PushAlarmFile> files) {
            EPRemoteAlarmCallback c = callback;
            if (c != null) {
                c.onGetAlarmFileSucceed(files);
            }
        }

        @Override
        public void onAlarmFilesFailed(int code) {
            EPRemoteAlarmCallback c = callback;
            if (c != null) {
                c.onGetAlarmFileFailed(code);
            }
        }

        @Override
        public void onConnectSucceed() {
            EPRemoteAlarmCallback c = callback;
            if (c != null) {
                c.onConnectDeviceSucceed();
            }
        }

        @Override
        public void onConnectFailed(int code) {
            EPRemoteAlarmCallback c = callback;
            if (c != null) {
                c.onConnectDeviceFailed(code);
            }
        }

        @Override
        public void onDownloadFinish(ByteBuffer data) {
            EPRemoteAlarmCallback c = callback;
            if (c != null) {
                c.onDownloadFinish(data);
            }
        }

        @Override
        public void onDownloadFailed(int code) {
            EPRemoteAlarmCallback c = callback;
            if (c != null) {
                c.onDownloadFailed(code);
            }
        }
    }

    /**
     * 历史回放写入录像文件, 满 60 秒时完成
     */
    private class RecordCallback implements LTDataSourceController.DataSourceCallBack, SimpleRecorder.SimpleRecorderCallback {

        @Override
        public void onConnecting() {
        }

        @Override
        public void onConnected(int mode, String ip, int port) {
        }

        @Override
        public void onDisconnected(int errcode) {
            // A disconnect during a download counts as a failure; when no download is running, the
            // localFile check ignores it.
            videoFailed();
        }

        @Override
        public void onReConnecting() {
        }

        @Override
        public void onAuthorized(int result) {
        }

        @Override
        public void onPermision(int permision) {
        }

        @Override
        public void onModeChanged(int mode, String ip, int port) {
        }

        @Override
        public void onAVStreamFormat(byte[] format) {
            GlnkStreamFormat f = GlnkStreamFormat.getGlnkStreamFormat(format);
            synchronized (EPRemoteAlarmService.this) {
                // The recorder is built at most once per download, and only from a format with a
                // non-zero video width; later format packets are ignored.
                if (localFile == null || recorder != null || f == null || f.getVideoWidth() == 0) {
                    return;
                }
                recorder = new SimpleRecorder();
                recorder.setDataDestination(localFile);
                // Registered so that onRecorderError can end the download.
                recorder.registerCallback(this);
                // 录像格式: 视频 H.264 为 1, H.265 为 2; 音频为 EP_WAVE_FORMAT 的序号
                recorder.addVieoStream(f.getVideofmt() == H265 ? 2 : 1, f.getVideoWidth(), f.getVideoHeight(),
                        f.getVideoFramerate(), 1024 * 1024);
                recorder.addAudioStream(EPConstantValue.EP_WAVE_FORMAT.getValue(f.getAudiofmt()).ordinal(),
                        f.getAudioSampleRate(), f.getAudioChannels());
                // The caller's template string is stored in the file as comment metadata.
                recorder.addMetaInfo("comment", template);
                recorder.start();
            }
        }

        @Override
        public void onVideoData(byte[] data, int frameIndex, int timestampMs, boolean isIFrame) {
            int percent;
            synchronized (EPRemoteAlarmService.this) {
                if (recorder == null) {
                    return;
                }
                // recorder is read again after the push, so a stopDownload reached through the
                // reentrant lock during pushAVData ends this frame cleanly.
                recorder.pushAVData(true, data.clone(), data.length, timestampMs, isIFrame);
                if (recorder == null) {
                    return;
                }
                // Example: a position of 27000 gives 27000 × 100 / 60000 = 45; any position past
                // 60000 is capped at 100.
                percent = (int) Math.min(100, recorder.getPosition() * 100 / ALARM_VIDEO_MS);
                // An unchanged percent returns early, so the client hears each value once per
                // download.
                if (percent == lastPercent) {
                    return;
                }
                lastPercent = percent;
                // At 100 the download stops itself under the lock. The final 100 is still reported
                // below, and the nulled localFile keeps later disconnects from reporting a
                // failure.
                if (percent == 100) {
                    stopDownload();
                }
            }
            videoRate(percent);
        }

        @Override
        public void onAudioData(byte[] data, int timestampMs) {
            // Audio that arrives before the recorder exists, or after it has stopped, is dropped.
            synchronized (EPRemoteAlarmService.this) {
                if (recorder != null) {
                    recorder.pushAVData(false, data.clone(), data.length, timestampMs, false);
                }
            }
        }

        @Override
        public void onIOCtrlByManu(byte[] data) {
        }

        @Override
        public void onIOCtrl(int type, byte[] data) {
        }

        @Override
        public void onDataRate(int bytesPerSecond) {
        }

        @Override
        public void onRemoteFileCtrlResp(int result, int cmd) {
        }

        @Override
        public void onRemoteFileCtrlResp2(int result, int cmd) {
        }

        @Override
        public void onRecvDevRecVersion(int major, int minor) {
        }

        @Override
        public void onTalkingResp(int result, int audiofmt, int audioChannels, int audioSampleRate, int audioBitsPerSample) {
        }

        @Override
        public void onSwitchStreamResp(byte[] resp) {
        }

        @Override
        public void onRecorderError() {
            // A recorder error ends the download the same way a disconnect does.
            videoFailed();
        }
    }
}
