/*
 * Runs two SDK sessions for one camera. An LTDataSourceController media session carries live or
 * playback video, stream switching and talk, and an LTDeviceController control session carries
 * commands, record search and firmware. Every event goes to a single volatile EPLiveVideoCallback,
 * which both inner callbacks read afresh each time and skip when it is null. Commands are sent
 * through trans, which queues a TransKind before each request; onTransResponse pops one kind per
 * response to pick the listener method, so request and response order must match. Found record
 * segments build up in two lists sorted by start time, ordinary and motion, until
 * clearLocalHisVideo empties them.
 */
package com.brinovio.eapilpanorama.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.brinovio.eapilpanorama.callback.EPLiveVideoCallback;
import com.brinovio.eapilpanorama.dao.LangTaoHisDao;
import com.brinovio.eapilpanorama.dao.LangTaoResultDao;
import com.brinovio.eapilpanorama.utility.EPConstantValue;
import com.google.gson.Gson;
import com.langtao.gsdk.controller.LTDataSourceController;
import com.langtao.gsdk.controller.LTDeviceController;
import com.langtao.gsdk.entry.RecordSegment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.brinovio.master.utils.Utils;

import glnk.client.GlnkStreamFormat;
import glnk.client.GlnkSwitchRespFormat;

/**
 * 实时与历史播放服务: 一条媒体会话 (实时/历史视频, 码流切换, 对讲) 与一条设备控制会话
 * (开关机状态, 设备状态与设置, 历史录像搜索, 固件版本与升级), 结果交给 EPLiveVideoCallback
 */
public class EPRemoteSearchService extends Service {

    /**
     * 设备命令的应答去向 (设备按请求顺序应答)
     */
    private enum TransKind { DEVICE_INFO, CAMERA_STATUS, RESOLUTION }

    private final EPRemoteSearchBinder binder = new EPRemoteSearchBinder();
    private final LTDataSourceController dataSource = LTDataSourceController.newInstance();
    private final LTDeviceController device = LTDeviceController.newInstance();
    private final DeviceCallback deviceCallback = new DeviceCallback();
    /**
     * Holds the kinds of requests still waiting for a response, oldest first. It is a concurrent
     * queue because callers add to it and the control session's callback removes from it.
     */
    private final ConcurrentLinkedQueue<TransKind> pendingTrans = new ConcurrentLinkedQueue<>();
    private final Gson gson = new Gson();
    private volatile EPLiveVideoCallback callback;
    /**
     * Starts muted, so no audio reaches the listener until setStreamMute(false) is called.
     */
    private volatile boolean muteVoice = true;
    /**
     * Holds the last session parameters, set by remember and reused by play and
     * playRemoteHisAfterRecord.
     */
    private String gid, user, pwd;
    private int channel;
    /**
     * Both lists are kept sorted by start time, and both are guarded by the hisVideos monitor.
     */
    private final List<LangTaoHisDao> hisVideos = new ArrayList<>();
    private final List<LangTaoHisDao> hisMotionVideos = new ArrayList<>();

    public class EPRemoteSearchBinder extends Binder {
        public EPRemoteSearchService getService() {
            return EPRemoteSearchService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dataSource.setDataListenerCallback(new MediaCallback());
        device.setCallback(deviceCallback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The listener is cleared first, so nothing is reported while both sessions close.
        callback = null;
        dataSource.stop();
        device.disconnect();
        super.onDestroy();
    }

    public void setLiveCallbackInterface(EPLiveVideoCallback callback) {
        this.callback = callback;
    }

    /**
     * 静音时不再交出设备的声音
     */
    public void setStreamMute(boolean mute) {
        muteVoice = mute;
    }

    public boolean isMuteVoice() {
        return muteVoice;
    }

    /**
     * 打开设备控制会话: 之后报告开关机状态, 可读固件版本
     */
    public void start(String gid, String user, String pwd, int channel) {
        remember(gid, user, pwd, channel);
        // Kinds queued for an earlier session would otherwise be paired with this session's
        // responses.
        pendingTrans.clear();
        device.connect(gid, user, pwd, channel);
    }

    /**
     * 实时视频
     *
     * @param stream 0 主码流, 1 子码流
     */
    public void play(String gid, String user, String pwd, int stream) {
        // The live stream opens on the channel stored by an earlier start or playRemoteHis; stream
        // picks the main or the sub stream.
        remember(gid, user, pwd, channel);
        dataSource.startLive(gid, user, pwd, channel, stream);
    }

    public void stopLive() {
        dataSource.stop();
    }

    /**
     * 历史回放: 从时间轴上的第 minuteIndex 分钟开始 (时间轴终点为现在, 长 EP_HIS_LONG 分钟)
     */
    public void playRemoteHis(String gid, String user, String pwd, int channel, int minuteIndex) {
        remember(gid, user, pwd, channel);
        Calendar start = Calendar.getInstance();
        // Example: with minuteIndex = EP_HIS_LONG - 30, the start is now minus 30 * 60000 =
        // 1,800,000 ms; with minuteIndex = EP_HIS_LONG, playback starts at the present moment.
        start.setTimeInMillis(System.currentTimeMillis() - (EPConstantValue.EP_HIS_LONG - minuteIndex) * 60000L);
        dataSource.startRemote(gid, user, pwd, channel, start);
    }

    /**
     * 下载录像之后回到时间轴上的第 minuteIndex 分钟
     */
    public void playRemoteHisAfterRecord(int minuteIndex) {
        // Replays using the parameters stored by the last start, play or playRemoteHis.
        playRemoteHis(gid, user, pwd, channel, minuteIndex);
    }

    /**
     * 搜索两个时间 ("yyyy-MM-dd HH:mm:ss") 之间的录像, 与已搜到的合并后回调
     */
    public void searchRemote(String gid, String user, String pwd, int channel, String begin, String end) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Both bounds are read in the zone given by Utils.getCurrentTimeZone. If either one fails
        // to parse, nothing is searched and no callback follows.
        df.setTimeZone(TimeZone.getTimeZone(Utils.getCurrentTimeZone()));
        Calendar from = Calendar.getInstance();
        Calendar to = Calendar.getInstance();
        try {
            from.setTime(df.parse(begin));
            to.setTime(df.parse(end));
        } catch (ParseException e) {
            return;
        }
        // Results arrive later in onRecordList.
        device.searchRecords(from, to);
    }

    /**
     * TF 卡已清空: 丢掉已搜到的录像
     */
    public void clearLocalHisVideo() {
        synchronized (hisVideos) {
            hisVideos.clear();
            hisMotionVideos.clear();
        }
    }

    /**
     * 唤醒摄像机, 结果为 onOpenCamerStatus
     */
    public void setCameraStatus(String gid, String user, String pwd, int channel) {
        trans(TransKind.CAMERA_STATUS, "{\"CMD\":\"set\",\"DESC\":{\"camera_status\":\"wake_up\"}}");
    }

    public void getDeviceInfoAll(String gid, String user, String pwd, int channel) {
        trans(TransKind.DEVICE_INFO, "{\"CMD\":\"get_all\"}");
    }

    /**
     * 设置主码流的分辨率 "1920*1080" 或 "2592*1520", 结果为 onSetResResult
     */
    public void setConfiguration(String gid, String resolution) {
        trans(TransKind.RESOLUTION, "{\"CMD\":\"set\",\"DESC\":{\"resolution\":\"" + resolution + "\"}}");
    }

    /**
     * 切换实时码流: true 主码流, false 子码流 (640x480)
     */
    public void switchResolution(boolean toMainStream) {
        dataSource.switchStream(toMainStream ? LTDataSourceController.STREAM_MAIN : LTDataSourceController.STREAM_SUB);
    }

    public void startTalk() {
        dataSource.startTalk();
    }

    public void sendAudioData(byte[] data, int audioFmt, int size) {
        dataSource.sendTalkData(data, size);
    }

    public void stopTalk() {
        dataSource.stopTalk();
    }

    public void loadDeviceInfo() {
        device.getFirmwareVersion();
    }

    public void upgradeDevice() {
        deviceCallback.startUpgrade(device);
    }

    /**
     * 升级包已交给设备或不升级: 不再报告升级进度与结果
     */
    public void stopUpgradeDevice(boolean stop) {
        if (stop) {
            deviceCallback.stopUpgrade();
        }
    }

    /**
     * 不再为升级保持连接; 控制会话仍用于状态与设置
     */
    public void cancelKeepAlive() {
    }

    private void remember(String gid, String user, String pwd, int channel) {
        this.gid = gid;
        this.user = user;
        this.pwd = pwd;
        this.channel = channel;
    }

    private void trans(TransKind kind, String json) {
        // The kind is queued before sending, so it is already waiting when the response arrives.
        pendingTrans.add(kind);
        device.transRequest(json);
    }

    /**
     * 命令应答; 没有应答 (未连接) 时 CODE 为 -1
     */
    private LangTaoResultDao result(String json) {
        try {
            // Gson returns null for empty text, such as the "" given when a command fails, and
            // throws on malformed text. Both cases fall through to the CODE -1 result.
            LangTaoResultDao result = gson.fromJson(json, LangTaoResultDao.class);
            if (result != null) {
                return result;
            }
        } catch (RuntimeException ignored) {
        }
        return gson.fromJson("{\"CODE\":-1}", LangTaoResultDao.class);
    }

    /**
     * 合并一段录像: 同一开始时间的取较晚的结束时间 (正在录的一段会变长)
     */
    private static void merge(List<LangTaoHisDao> list, RecordSegment segment) {
        for (LangTaoHisDao his : list) {
            // Segments are matched by exact start millisecond. Example: with 10:00-10:05 held, an
            // incoming 10:00-10:07 moves the end to 10:07, while an incoming 10:00-10:03 changes
            // nothing.
            if (his.getStartTime().getTimeInMillis() == segment.getStartTime().getTimeInMillis()) {
                if (segment.getEndTime().after(his.getEndTime())) {
                    his.setEndTime(segment.getEndTime());
                }
                return;
            }
        }
        // A new start time is placed by scanning back from the end, which keeps the list in start
        // order. Example: with starts 10:00 and 10:30, a new 10:15 moves i from 2 to 1 because
        // 10:30 is after it, then stops at 10:00, so it is inserted at index 1.
        int i = list.size();
        while (i > 0 && list.get(i - 1).getStartTime().after(segment.getStartTime())) {
            i--;
        }
        list.add(i, new LangTaoHisDao(segment.getStartTime(), segment.getEndTime()));
    }

    private class DeviceCallback extends EPDeviceCallback {

        @Override
        EPRemoteDeviceInfoService.EPDeviceInfoCallback target() {
            // The live listener is returned here as an EPDeviceInfoCallback, which the declared
            // return type requires it to be.
            return callback;
        }

        @Override
        public void onConnected(int mode, String ip, int port) {
            EPLiveVideoCallback c = callback;
            if (c != null) {
                c.onConnected(mode, ip, port);
            }
        }

        @Override
        public void onCameraStatus(boolean awake) {
            EPLiveVideoCallback c = callback;
            if (c != null) {
                // awake is passed through unchanged.
                c.onCameraCloseStatus(awake);
            }
        }

        @Override
        public void onTransResponse(String json) {
            // The kind is polled before the null check, so each response consumes its kind even
            // when there is no listener; this keeps later responses aligned. A response that
            // arrives with nothing queued is dropped.
            TransKind kind = pendingTrans.poll();
            EPLiveVideoCallback c = callback;
            if (c == null || kind == null) {
                return;
            }
            switch (kind) {
                case DEVICE_INFO:
                    c.onDeviceResult(json);
                    break;
                case CAMERA_STATUS:
                    c.onOpenCamerStatus(result(json));
                    break;
                case RESOLUTION:
                    // Only CODE 0 counts as success. An empty or unreadable reply gives -1, and so
                    // false.
                    c.onSetResResult(result(json).getCODE() == 0);
                    break;
            }
        }

        @Override
        public void onRecordList(ArrayList<RecordSegment> records) {
            List<LangTaoHisDao> videos, motionVideos;
            // Merging and copying happen under the lock, so clearLocalHisVideo cannot run in
            // between. The listener receives copies, so later merges never change lists it holds,
            // and it is called outside the lock.
            synchronized (hisVideos) {
                for (RecordSegment segment : records) {
                    merge(segment.isMotion() ? hisMotionVideos : hisVideos, segment);
                }
                videos = new ArrayList<>(hisVideos);
                motionVideos = new ArrayList<>(hisMotionVideos);
            }
            EPLiveVideoCallback c = callback;
            if (c != null) {
                c.onHisVideoCallback(videos, motionVideos);
            }
        }

    }

    private class MediaCallback implements LTDataSourceController.DataSourceCallBack {

        @Override
        public void onConnecting() {
        }

        @Override
        public void onConnected(int mode, String ip, int port) {
            EPLiveVideoCallback c = callback;
            if (c != null) {
                c.onConnected(mode, ip, port);
            }
        }

        @Override
        public void onDisconnected(int errcode) {
            EPLiveVideoCallback c = callback;
            if (c != null) {
                c.onDisconnected(errcode);
            }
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
            GlnkStreamFormat streamFormat = GlnkStreamFormat.getGlnkStreamFormat(format);
            EPLiveVideoCallback c = callback;
            // A format block that GlnkStreamFormat cannot read comes back null and is not passed
            // on.
            if (c != null && streamFormat != null) {
                c.onAVStreamFormat(streamFormat);
            }
        }

        @Override
        public void onVideoData(byte[] data, int frameIndex, int timestampMs, boolean isIFrame) {
            EPLiveVideoCallback c = callback;
            if (c != null) {
                c.onVideoData(data, frameIndex, timestampMs, isIFrame);
            }
        }

        @Override
        public void onAudioData(byte[] data, int timestampMs) {
            EPLiveVideoCallback c = callback;
            // Audio is dropped while muted, whereas video is forwarded whenever a listener exists.
            if (c != null && !muteVoice) {
                c.onAudioData(data, timestampMs);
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
            EPLiveVideoCallback c = callback;
            if (c != null) {
                c.onSeekCtlResult(result, cmd);
            }
        }

        @Override
        public void onRemoteFileCtrlResp2(int result, int cmd) {
        }

        @Override
        public void onRecvDevRecVersion(int major, int minor) {
        }

        @Override
        public void onTalkingResp(int result, int audiofmt, int audioChannels, int audioSampleRate, int audioBitsPerSample) {
            EPLiveVideoCallback c = callback;
            if (c != null) {
                // A talk result of 0 means the channel was opened; the audio parameters are passed
                // through unchanged.
                c.onTalkingChannelCreated(result == 0, audiofmt, audioChannels, audioSampleRate, audioBitsPerSample);
            }
        }

        @Override
        public void onSwitchStreamResp(byte[] resp) {
            EPLiveVideoCallback c = callback;
            if (c != null) {
                c.onSwitchRespCallback(GlnkSwitchRespFormat.getGlnkSwitchRespFormat(resp));
            }
        }
    }
}
