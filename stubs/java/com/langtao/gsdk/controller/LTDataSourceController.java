// Stand-in for com.langtao.gsdk.controller.LTDataSourceController of the LangTao/glnk SDK: one media
// session with a camera (stubs.camera.Camera): live stream (main or sub), history playback from a time,
// stream switching and talk. Frames are stubs.camera.FrameCodec frames (in place of H.264) delivered on
// the session's own thread, 10 per second (history: times Cameras.speed()), each with 100 ms of audio.
// Callbacks never come from inside the calling method; none come after stop().
package com.langtao.gsdk.controller;

import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import stubs.camera.Camera;
import stubs.camera.Cameras;
import stubs.camera.FrameCodec;

public class LTDataSourceController {
    public static final int STREAM_MAIN = 0, STREAM_SUB = 1;
    /** onConnected mode: the camera was reached on the LAN. */
    public static final int MODE_LAN = 1;
    /** onDisconnected codes: unknown gid (also when the camera is gone during the session), wrong user/password, no (more) recordings to play. */
    public static final int ERR_NO_DEVICE = -1, ERR_AUTH = -2, ERR_NO_RECORD = -3;
    /** onRemoteFileCtrlResp(0, CTRL_PLAY): history playback runs from the requested time. */
    public static final int CTRL_PLAY = 7;
    private static final int SUB_W = 640, SUB_H = 480;

    public interface DataSourceCallBack {
        void onConnecting();
        void onConnected(int mode, String ip, int port);
        void onDisconnected(int errcode);
        void onReConnecting();
        void onAuthorized(int result);
        void onPermision(int permision);
        void onModeChanged(int mode, String ip, int port);
        void onAVStreamFormat(byte[] format);
        void onVideoData(byte[] data, int frameIndex, int timestampMs, boolean isIFrame);
        void onAudioData(byte[] data, int timestampMs);
        void onIOCtrlByManu(byte[] data);
        void onIOCtrl(int type, byte[] data);
        void onDataRate(int bytesPerSecond);
        void onRemoteFileCtrlResp(int result, int cmd);
        void onRemoteFileCtrlResp2(int result, int cmd);
        void onRecvDevRecVersion(int major, int minor);
        void onTalkingResp(int result, int audiofmt, int audioChannels, int audioSampleRate, int audioBitsPerSample);
        void onSwitchStreamResp(byte[] resp);
    }

    private volatile DataSourceCallBack cb;
    private volatile Session session;

    public static LTDataSourceController newInstance() { return new LTDataSourceController(); }

    public void setDataListenerCallback(DataSourceCallBack callback) { cb = callback; }

    /** Live video; streamType STREAM_MAIN (the camera's configured resolution) or STREAM_SUB (640x480). */
    public void startLive(String gid, String user, String pwd, int channel, int streamType) {
        begin(new Session(gid, user, pwd, true, streamType, 0));
    }

    /** History playback from `start` (or from the next recording after it). */
    public void startRemote(String gid, String user, String pwd, int channel, Calendar start) {
        begin(new Session(gid, user, pwd, false, STREAM_MAIN, start == null ? -1 : start.getTimeInMillis()));
    }

    /** Live only: answers with onSwitchStreamResp(result, width, height), then frames of the new size. */
    public void switchStream(int streamType) {
        Session s = session;
        if (s == null) async(c -> c.onSwitchStreamResp(FrameCodec.switchResp(-1, 0, 0)));
        else s.tasks.add(() -> s.switchTo(streamType));
    }

    /** Live only: onTalkingResp(0 = open / -1, audio format, channels, rate, bits). */
    public void startTalk() {
        Session s = session;
        if (s == null) async(c -> c.onTalkingResp(-1, 0, 0, 0, 0));
        else s.tasks.add(s::talk);
    }

    /** Audio for the camera's speaker while talk is open. */
    public void sendTalkData(byte[] data, int len) {
        Session s = session;
        if (s != null && s.talking && data != null) s.cam.talkData(Math.min(len, data.length));
    }

    public void stopTalk() {
        Session s = session;
        if (s != null) s.stopTalking();
    }

    public void stop() {
        Session s = session;
        session = null;
        if (s != null) s.end();
    }

    private void begin(Session s) {
        stop();
        session = s;
        Thread t = new Thread(s, "lt-datasource-" + s.gid);
        t.setDaemon(true);
        s.thread = t;
        t.start();
    }

    private void async(Consumer<DataSourceCallBack> call) {
        Thread t = new Thread(() -> { DataSourceCallBack c = cb; if (c != null) deliver(c, call); }, "lt-datasource");
        t.setDaemon(true);
        t.start();
    }

    private static void deliver(DataSourceCallBack c, Consumer<DataSourceCallBack> call) {
        try { call.accept(c); } catch (RuntimeException e) { e.printStackTrace(); }
    }

    private final class Session implements Runnable {
        final String gid, user, pwd;
        final boolean live;
        final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
        volatile boolean ended, talking;
        Thread thread;
        Camera cam;
        int stream, w, h, frameNo, ts, sinceKey, rateBytes;
        long pos;
        boolean formatSent, forceKey;

        Session(String gid, String user, String pwd, boolean live, int stream, long start) {
            this.gid = gid; this.user = user; this.pwd = pwd; this.live = live; this.stream = stream; this.pos = start;
        }

        void end() {
            ended = true;
            stopTalking();
            if (thread != null && thread != Thread.currentThread()) thread.interrupt();
        }

        void call(Consumer<DataSourceCallBack> call) {
            DataSourceCallBack c = cb;
            if (c != null && !ended) deliver(c, call);
        }

        void fail(int code) {
            call(c -> c.onDisconnected(code));
            ended = true;
        }

        @Override
        public void run() {
            call(DataSourceCallBack::onConnecting);
            cam = Cameras.get(gid);
            if (cam == null) { fail(ERR_NO_DEVICE); return; }
            if (!Camera.login(user, pwd)) { fail(ERR_AUTH); return; }
            Cameras.connected(cam);
            call(c -> c.onConnected(MODE_LAN, Cameras.lanIp(), 80));
            if (!live && (pos < 0 || cam.nextRecorded(pos) < 0)) { fail(ERR_NO_RECORD); return; }
            long next = System.currentTimeMillis();
            try {
                while (!ended) {
                    long wait = next - System.currentTimeMillis();
                    if (wait > 0) {
                        Runnable r = tasks.poll(wait, TimeUnit.MILLISECONDS);
                        if (r != null) { r.run(); continue; }
                    }
                    long now = System.currentTimeMillis();
                    next = Math.max(next + (live ? 100 : (long) Math.max(1, 100 / Cameras.speed())), now - 1000);
                    tick(now);
                }
            } catch (InterruptedException ignored) {
                // stopped
            } finally {
                stopTalking();
            }
        }

        private void tick(long now) {
            if (Cameras.get(gid) != cam) { fail(ERR_NO_DEVICE); return; }   // the camera is gone: connection lost
            if (!cam.isAwake()) { formatSent = false; return; }
            if (live) {
                int[] size = sizeOf(stream);
                if (!formatSent || size[0] != w || size[1] != h) sendFormat(size);
                emit(now);
                return;
            }
            if (pos > now) return;                      // caught up with the recording that is running
            long p = cam.nextRecorded(pos);
            if (p < 0) { fail(ERR_NO_RECORD); return; }
            if (p > now) return;
            if (p != pos) { pos = p; forceKey = true; }    // jumped over a gap between recordings
            if (!formatSent) {
                sendFormat(cam.mainSize());
                call(c -> c.onRemoteFileCtrlResp(0, CTRL_PLAY));
            }
            emit(pos);
            pos += 100;
        }

        private void sendFormat(int[] size) {
            w = size[0];
            h = size[1];
            byte[] f = FrameCodec.streamFormat(w, h);
            call(c -> c.onAVStreamFormat(f));
            formatSent = true;
            forceKey = true;
        }

        private void emit(long time) {
            boolean key = forceKey || sinceKey >= FrameCodec.IFRAME_INTERVAL - 1;
            sinceKey = key ? 0 : sinceKey + 1;
            forceKey = false;
            byte[] v = FrameCodec.encode(w, h, frameNo, time, cam.seed, cam.brightness(), key);
            byte[] a = FrameCodec.audio(time, 100);
            int n = frameNo, t = ts;
            call(c -> c.onVideoData(v, n, t, key));
            call(c -> c.onAudioData(a, t));
            frameNo++;
            ts += 100;
            rateBytes += v.length + a.length;
            if (frameNo % FrameCodec.FPS == 0) {
                int r = rateBytes;
                call(c -> c.onDataRate(r));
                rateBytes = 0;
            }
        }

        void switchTo(int type) {
            if (!live || (type != STREAM_MAIN && type != STREAM_SUB)) {
                call(c -> c.onSwitchStreamResp(FrameCodec.switchResp(-1, w, h)));
                return;
            }
            stream = type;
            int[] size = sizeOf(type);
            w = size[0];
            h = size[1];
            forceKey = true;
            call(c -> c.onSwitchStreamResp(FrameCodec.switchResp(0, w, h)));
        }

        void stopTalking() {
            if (talking && cam != null) { talking = false; cam.stopTalk(); }
        }

        /** Frame size of a live stream: the sub stream is 640x480, the main one the camera's resolution. */
        int[] sizeOf(int type) {
            return type == STREAM_SUB ? new int[]{SUB_W, SUB_H} : cam.mainSize();
        }

        void talk() {
            boolean ok = live && cam.startTalk();
            talking = ok;
            call(c -> c.onTalkingResp(ok ? 0 : -1, FrameCodec.AUDIO_FMT, 1, FrameCodec.AUDIO_RATE, 16));
        }
    }
}
