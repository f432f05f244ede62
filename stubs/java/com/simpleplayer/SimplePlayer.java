// Stand-in for com.simpleplayer.SimplePlayer of the SimplePlayer media SDK: "decodes" camera frames
// (stubs.camera.FrameCodec, in place of H.264) into I420 YUV for onYuvData, on its own worker thread.
// Data sources: a clip file (stubs.camera.ClipFile, as SimpleRecorder and the camera's alarm videos write
// it) played in real time with seek/pause/loop/position/duration; a picture file (.jpg ...) shown as YUV
// frames; anything else (EPMediaUtils.castParamsToPath, e.g. "push:...") means frames pushed with
// pushLangTaoAVData. Audio is accepted but not played (there is no speaker here); audio capture sends a
// generated tone in place of the microphone.
package com.simpleplayer;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.camera.ClipFile;
import stubs.camera.FrameCodec;

public class SimplePlayer {
    public static final int STATE_STOPPED = 0, STATE_PLAYING = 1, STATE_PAUSED = 2, STATE_COMPLETED = 3;
    public static final int ERR_OPEN = -1, ERR_DECODE = -2;

    public interface SimplePlayerCallback {
        void onYuvData(byte[] yuv, int streamNo, int width, int height);
        void onPlayStateChanged(int state);
        void onDurationChanged(long ms);
        void onSeekableChanged(boolean seekable);
        void onPositionChanged(long ms);
        void onGotFirstYUV();
        void onComplete();
        void onConnectStateChanged(boolean connected);
        void onError(int code);
        void onRecPositionChanged(long ms);
        void onAudioEncodedData(byte[] data, int audioFmt, int size);
    }

    private volatile SimplePlayerCallback cb;
    private String source;
    private volatile Worker worker;
    private volatile Thread capture;
    private volatile long duration;

    public SimplePlayer(Context context) { }

    public void registerCallback(SimplePlayerCallback callback) { cb = callback; }

    public synchronized void setDataSource(String src) { source = src; }

    public synchronized void play() {
        stop();
        if (source == null) return;
        File f = new File(source);
        worker = new Worker(f.isFile() ? f : null);
        Thread t = new Thread(worker, "simpleplayer");
        t.setDaemon(true);
        worker.thread = t;
        t.start();
    }

    public void stop() {
        Worker w = worker;
        worker = null;
        if (w != null) w.end();
    }

    public void pause() { Worker w = worker; if (w != null) w.setPaused(true); }

    public void resume() { Worker w = worker; if (w != null) w.setPaused(false); }

    public void seekto(long ms) { Worker w = worker; if (w != null) { w.seek = Math.max(0, ms); w.wake(); } }

    public void setPlayLoop(boolean loop) { loopDefault = loop; Worker w = worker; if (w != null) w.loop = loop; }

    private volatile boolean loopDefault;

    /** Length of the playing clip in ms (0 for live frames and pictures). */
    public long getDuration() { return duration; }

    /** Live mode: one frame from the camera SDK. A discontinuity drops what is queued and waits for a key frame. */
    public void pushLangTaoAVData(boolean isVideo, byte[] data, int len, int timestamp, boolean isIFrame, boolean discontinuity) {
        Worker w = worker;
        if (w == null || w.file != null || data == null) return;
        if (discontinuity) { w.queue.clear(); w.needKey = true; }
        if (!isVideo) return;
        if (w.queue.size() > 30) { w.queue.clear(); w.needKey = true; }
        w.queue.add(new Object[]{data, len, isIFrame});
    }

    public boolean isAudioCapture() { return capture != null; }

    /** Sends 40 ms chunks (a tone) through onAudioEncodedData(data, fmt, size) until stopAudioCapture. */
    public synchronized void startAudioCapture(int fmt, int sampleRate, int channels) {
        stopAudioCapture();
        int size = Math.max(1, sampleRate * Math.max(1, channels) / 25);
        Thread t = new Thread(() -> {
            long start = System.currentTimeMillis();
            for (int n = 0; capture == Thread.currentThread(); n++) {
                byte[] chunk = new byte[size];
                for (int i = 0; i < size; i++) chunk[i] = (byte) (Math.sin(2 * Math.PI * 300 * (n * size + i) / Math.max(1, sampleRate)) * 40);
                SimplePlayerCallback c = cb;
                if (c != null) c.onAudioEncodedData(chunk, fmt, size);
                long due = start + (n + 1) * 40L - System.currentTimeMillis();
                try { if (due > 0) Thread.sleep(due); } catch (InterruptedException e) { return; }
            }
        }, "simpleplayer-capture");
        t.setDaemon(true);
        capture = t;
        t.start();
    }

    public synchronized void stopAudioCapture() {
        Thread t = capture;
        capture = null;
        if (t != null) t.interrupt();
    }

    private final class Worker implements Runnable {
        final File file;
        final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
        volatile boolean ended, paused, completed, needKey = true, loop = loopDefault;
        volatile long seek = -1;
        Thread thread;
        boolean first = true;

        Worker(File file) { this.file = file; }

        void end() { ended = true; if (thread != Thread.currentThread()) thread.interrupt(); }

        void wake() { synchronized (this) { notifyAll(); } }

        void setPaused(boolean p) {
            if (!p && completed) seek = 0;       // play after the end starts again
            if (paused == p) { wake(); return; }
            paused = p;
            wake();
            call(c -> c.onPlayStateChanged(p ? STATE_PAUSED : STATE_PLAYING));
        }

        void call(java.util.function.Consumer<SimplePlayerCallback> call) {
            SimplePlayerCallback c = cb;
            if (c == null || ended) return;
            try { call.accept(c); } catch (RuntimeException e) { e.printStackTrace(); }
        }

        void yuv(byte[] yuv, int w, int h) {
            call(c -> c.onYuvData(yuv, 0, w, h));
            if (first) { first = false; call(SimplePlayerCallback::onGotFirstYUV); }
        }

        @Override
        public void run() {
            try {
                if (file == null) live();
                else {
                    ClipFile.Clip clip = ClipFile.read(file);
                    if (clip != null) clip(clip);
                    else picture();
                }
            } catch (InterruptedException ignored) {
                // stopped
            }
        }

        private void live() throws InterruptedException {
            duration = 0;
            call(c -> c.onConnectStateChanged(true));
            call(c -> c.onPlayStateChanged(STATE_PLAYING));
            boolean errorSent = false;
            while (!ended) {
                Object[] f = queue.poll(200, TimeUnit.MILLISECONDS);
                if (f == null) continue;
                byte[] data = (byte[]) f[0];
                boolean key = (Boolean) f[2];
                if (needKey && !key) continue;
                needKey = false;
                FrameCodec.Frame fr = FrameCodec.parse(data, (Integer) f[1]);
                if (fr == null) {
                    if (!errorSent) { errorSent = true; call(c -> c.onError(ERR_DECODE)); }
                    continue;
                }
                yuv(FrameCodec.toI420(fr), fr.width, fr.height);
            }
        }

        private void picture() throws InterruptedException {
            Object[] img = FrameCodec.readImage(file);
            if (img == null) { call(c -> c.onError(ERR_OPEN)); return; }
            duration = 0;
            call(c -> c.onDurationChanged(0));
            call(c -> c.onPlayStateChanged(STATE_PLAYING));
            while (!ended) {
                if (!paused) yuv(((byte[]) img[0]).clone(), (Integer) img[1], (Integer) img[2]);
                synchronized (this) { wait(500); }
            }
        }

        private void clip(ClipFile.Clip clip) throws InterruptedException {
            List<ClipFile.Rec> recs = clip.recs;
            int t0 = 0;
            for (ClipFile.Rec r : recs) if (r.video) { t0 = r.ts; break; }
            duration = clip.duration();
            call(c -> c.onDurationChanged(duration));
            call(c -> c.onSeekableChanged(true));
            call(c -> c.onPlayStateChanged(STATE_PLAYING));
            int i = 0;
            long wallBase = System.currentTimeMillis(), posBase = 0, pos = 0;
            boolean idle = false;
            while (!ended) {
                long target = seek;
                if (target >= 0) {
                    seek = -1;
                    i = 0;
                    for (int k = 0; k < recs.size(); k++) {
                        ClipFile.Rec r = recs.get(k);
                        if (r.video && r.key && r.ts - t0 <= target) i = k;
                    }
                    pos = posBase = i < recs.size() ? recs.get(i).ts - t0 : 0;
                    wallBase = System.currentTimeMillis();
                    if (completed) { completed = false; call(c -> c.onPlayStateChanged(STATE_PLAYING)); }
                }
                if (paused || completed) {
                    idle = true;
                    synchronized (this) { wait(100); }
                    continue;
                }
                if (idle) { idle = false; wallBase = System.currentTimeMillis(); posBase = pos; }
                if (i >= recs.size()) {
                    if (loop) { seek = 0; continue; }
                    completed = true;
                    call(SimplePlayerCallback::onComplete);
                    call(c -> c.onPlayStateChanged(STATE_COMPLETED));
                    continue;
                }
                ClipFile.Rec r = recs.get(i);
                long wait = wallBase + (r.ts - t0 - posBase) - System.currentTimeMillis();
                if (wait > 0) {
                    synchronized (this) { wait(Math.min(wait, 100)); }
                    continue;
                }
                i++;
                if (!r.video) continue;
                FrameCodec.Frame fr = FrameCodec.parse(r.data, r.data.length);
                if (fr == null) continue;
                pos = r.ts - t0;
                yuv(FrameCodec.toI420(fr), fr.width, fr.height);
                long p = pos;
                call(c -> c.onPositionChanged(p));
            }
        }
    }
}
