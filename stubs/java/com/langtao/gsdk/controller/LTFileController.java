// Stand-in for the LangTao SDK's alarm-history query and TF-card file session (stubs.camera.Camera):
// the motion alarms of a camera (PushAlarmFile) and downloads of their files (JPEG thumbnail, video clip).
// Answers come on the controller's own thread, after the calling method has returned.
package com.langtao.gsdk.controller;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.langtao.gsdk.entry.PushAlarmFile;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import stubs.camera.Camera;
import stubs.camera.Cameras;

public class LTFileController {
    /** Failure codes: unknown gid, wrong login / bad dates, no such file, not connected. */
    public static final int ERR_NO_DEVICE = -1, ERR_BAD_REQUEST = -2, ERR_NO_FILE = -3, ERR_NOT_CONNECTED = -5;

    /** All methods have empty defaults; override the ones you need. */
    public interface FileCallBack {
        default void onAlarmFiles(ArrayList<PushAlarmFile> files) {}
        default void onAlarmFilesFailed(int code) {}
        default void onConnectSucceed() {}
        default void onConnectFailed(int code) {}
        /** A heap buffer whose array() is exactly the file. */
        default void onDownloadFinish(ByteBuffer data) {}
        default void onDownloadFailed(int code) {}
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "lt-file");
        t.setDaemon(true);
        return t;
    });
    private volatile FileCallBack cb;
    private volatile Camera cam;
    private volatile int session;

    public static LTFileController newInstance() { return new LTFileController(); }

    public void setCallback(FileCallBack callback) { cb = callback; }

    /** Alarms of gid between the "yyyy-MM-dd HH:mm:ss" dates (either order), newest first, at most count. No session needed. */
    public void queryAlarmFiles(String gid, String begin, String end, int count) {
        int s = session;
        worker.execute(() -> {
            Camera c = Cameras.get(gid);
            if (c == null) { call(s, k -> k.onAlarmFilesFailed(ERR_NO_DEVICE)); return; }
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long a, b;
            try {
                a = df.parse(begin).getTime();
                b = df.parse(end).getTime();
            } catch (ParseException | NullPointerException e) {
                call(s, k -> k.onAlarmFilesFailed(ERR_BAD_REQUEST));
                return;
            }
            ArrayList<PushAlarmFile> out = new ArrayList<>();
            for (Camera.Alarm al : c.alarms(Math.min(a, b), Math.max(a, b), Math.max(0, count))) {
                JsonArray files = new JsonArray();
                files.add(file("2", al.thumbPath));
                files.add(file("1", al.videoPath));
                out.add(new PushAlarmFile(al.id, gid, df.format(new Date(al.time)), files.toString()));
            }
            call(s, k -> k.onAlarmFiles(out));
        });
    }

    /** Opens a file session with the camera: onConnectSucceed / onConnectFailed. */
    public void connect(String gid, String user, String pwd, int channel) {
        disconnect();
        int s = session;
        worker.execute(() -> {
            Camera c = Cameras.get(gid);
            if (c == null) { call(s, k -> k.onConnectFailed(ERR_NO_DEVICE)); return; }
            if (!Camera.login(user, pwd)) { call(s, k -> k.onConnectFailed(ERR_BAD_REQUEST)); return; }
            if (s != session) return;
            cam = c;
            Cameras.connected(c);
            call(s, FileCallBack::onConnectSucceed);
        });
    }

    /** Downloads a file of the TF card by its path (as in PushAlarmFile.getFile()). */
    public void download(String remotePath) {
        int s = session;
        worker.execute(() -> {
            Camera c = cam;
            if (c == null) { call(s, k -> k.onDownloadFailed(ERR_NOT_CONNECTED)); return; }
            byte[] data = c.readFile(remotePath);
            if (data == null) { call(s, k -> k.onDownloadFailed(ERR_NO_FILE)); return; }
            call(s, k -> k.onDownloadFinish(ByteBuffer.wrap(data.clone())));
        });
    }

    public void disconnect() {
        session++;
        cam = null;
    }

    private static JsonObject file(String type, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("fileType", type);
        o.addProperty("fileName", name);
        return o;
    }

    private void call(int s, Consumer<FileCallBack> call) {
        FileCallBack c = cb;
        if (c == null || s != session) return;
        try { call.accept(c); } catch (RuntimeException e) { e.printStackTrace(); }
    }
}
