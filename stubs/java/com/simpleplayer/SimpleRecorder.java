// Stand-in for com.simpleplayer.SimpleRecorder of the SimplePlayer media SDK: writes pushed camera frames
// to its destination file in the trivial container of stubs.camera.ClipFile (which SimplePlayer plays back),
// starting at the first key frame; getPosition() is the recorded length in ms.
package com.simpleplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.camera.ClipFile;

public class SimpleRecorder {
    public interface SimpleRecorderCallback {
        void onRecorderError();
    }

    private String path;
    private SimpleRecorderCallback cb;
    private int vcodec = -1, width, height, fps, bitrate, acodec, rate, channels;
    private final Map<String, String> meta = new LinkedHashMap<>();
    private ClipFile.Writer writer;
    private long firstTs = -1, lastTs = -1;

    public synchronized void setDataDestination(String path) { this.path = path; }

    public synchronized void registerCallback(SimpleRecorderCallback callback) { cb = callback; }

    public synchronized void addVieoStream(int codec, int width, int height, int fps, int bitrate) {
        vcodec = codec; this.width = width; this.height = height; this.fps = fps; this.bitrate = bitrate;
    }

    public synchronized void addAudioStream(int codec, int sampleRate, int channels) {
        acodec = codec; rate = sampleRate; this.channels = channels;
    }

    public synchronized void addMetaInfo(String key, String value) { meta.put(key, value); }

    /** Opens the destination (its folder is made if missing); onRecorderError if that fails. */
    public void start() {
        synchronized (this) {
            stop();
            firstTs = lastTs = -1;
            try {
                if (path == null || vcodec < 0 || width <= 0 || height <= 0) throw new IOException("no destination or video stream");
                File f = new File(path);
                if (f.getParentFile() != null) f.getParentFile().mkdirs();
                writer = new ClipFile.Writer(new FileOutputStream(f), vcodec, width, height, fps, bitrate, acodec, rate, channels, meta);
                return;
            } catch (IOException e) {
                // told below, outside the lock
            }
        }
        error();
    }

    public void pushAVData(boolean isVideo, byte[] data, int len, int timestamp, boolean isKeyFrame) {
        synchronized (this) {
            if (writer == null || data == null || len <= 0 || len > data.length) return;
            if (firstTs < 0 && !(isVideo && isKeyFrame)) return;   // a file starts with a key frame
            try {
                writer.write(isVideo, timestamp, isKeyFrame, data, len);
                if (isVideo) {
                    if (firstTs < 0) firstTs = timestamp;
                    lastTs = timestamp;
                }
                return;
            } catch (IOException e) {
                closeQuietly();
            }
        }
        error();
    }

    /** Recorded length in ms (first to last video frame). */
    public synchronized long getPosition() { return firstTs < 0 ? 0 : lastTs - firstTs; }

    /** Closes the file; safe to call more than once. */
    public synchronized void stop() { closeQuietly(); }

    private void closeQuietly() {
        if (writer == null) return;
        try { writer.close(); } catch (IOException ignored) { }
        writer = null;
    }

    private void error() {
        SimpleRecorderCallback c;
        synchronized (this) { c = cb; }
        if (c != null) c.onRecorderError();
    }
}
