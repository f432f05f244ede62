// Stand-in for the LangTao SDK's device-control session (the keep-alive channel to a camera,
// stubs.camera.Camera): camera status, settings JSON (transRequest), record search, firmware version and
// upgrade. Every answer comes on the controller's own thread, after the calling method has returned.
// An installed upgrade restarts the camera, which reports back online through LT push (LTAliPushServices).
package com.langtao.gsdk.controller;

import android.os.Handler;
import android.os.Looper;

import com.langtao.gsdk.entry.FirmwareVersionBean;
import com.langtao.gsdk.entry.RecordSegment;
import com.langtao.gsdk.protocol._TLV_V_VersionProgressResponse;
import com.langtao.ltpushtwo.main.LTAliPushServices;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import stubs.camera.Camera;
import stubs.camera.Cameras;

public class LTDeviceController {
    /** onUpgradeStatus code sent after connect: the firmware version can be read (getFirmwareVersion). */
    public static final int STATUS_VERSION_READY = 17242;
    /** Upgrade package size reported in onUpgradeProgress. */
    public static final int PACKAGE_SIZE = 4 * 1024 * 1024;
    /** After installing an upgrade the camera restarts and reports back online (LT push) this much later. */
    public static final long RESTART_MS = 100 * 1000;

    /** All methods have empty defaults; override the ones you need. */
    public interface DeviceCallBack {
        default void onConnected(int mode, String ip, int port) {}
        /** LTDataSourceController.ERR_NO_DEVICE / ERR_AUTH. */
        default void onDisconnected(int errcode) {}
        /** After connect and whenever the camera is woken or put to sleep. */
        default void onCameraStatus(boolean awake) {}
        default void onUpgradeStatus(int status) {}
        /** Answer to transRequest; "" when not connected. */
        default void onTransResponse(String json) {}
        default void onRecordList(ArrayList<RecordSegment> records) {}
        /** null when not connected. */
        default void onFirmwareVersion(FirmwareVersionBean version) {}
        default void onUpgradeProgress(_TLV_V_VersionProgressResponse progress) {}
        /** 0: installed (the camera now reports the new version); -1: no package or camera asleep; -5: not connected. */
        default void onUpgradeResult(int code) {}
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "lt-device");
        t.setDaemon(true);
        return t;
    });
    private volatile DeviceCallBack cb;
    private volatile Camera cam;
    private volatile int session;
    private final Consumer<Boolean> statusListener = awake -> { int s = session; worker.execute(() -> call(s, c -> c.onCameraStatus(awake))); };

    public static LTDeviceController newInstance() { return new LTDeviceController(); }

    public void setCallback(DeviceCallBack callback) { cb = callback; }

    public void connect(String gid, String user, String pwd, int channel) {
        disconnect();
        int s = session;
        worker.execute(() -> {
            Camera c = Cameras.get(gid);
            if (c == null) { call(s, k -> k.onDisconnected(LTDataSourceController.ERR_NO_DEVICE)); return; }
            if (!Camera.login(user, pwd)) { call(s, k -> k.onDisconnected(LTDataSourceController.ERR_AUTH)); return; }
            if (s != session) return;
            cam = c;
            c.addListener(statusListener);
            Cameras.connected(c);
            call(s, k -> k.onConnected(LTDataSourceController.MODE_LAN, Cameras.lanIp(), 80));
            call(s, k -> k.onCameraStatus(c.isAwake()));
            call(s, k -> k.onUpgradeStatus(STATUS_VERSION_READY));
        });
    }

    /** Ends the session: no more answers for requests made before. */
    public void disconnect() {
        session++;
        Camera c = cam;
        cam = null;
        if (c != null) c.removeListener(statusListener);
    }

    /**
     * Settings JSON, answered by onTransResponse:
     * {"CMD":"get_all"} -> {"CODE":0,"DESC":{...}}; {"CMD":"set","DESC":{key:value...}} -> {"CODE":0};
     * {"CMD":"format_tf"} -> {"CODE":0}; {"CMD":"unbind"} -> {"CODE":0}; failures {"CODE":-1,"MSG":...}.
     */
    public void transRequest(String json) {
        int s = session;
        worker.execute(() -> {
            Camera c = cam;
            String r = c == null ? "" : c.trans(json);
            call(s, k -> k.onTransResponse(r));
        });
    }

    /** Recordings overlapping [begin, end], oldest first (empty when not connected or begin is after end). */
    public void searchRecords(Calendar begin, Calendar end) {
        int s = session;
        worker.execute(() -> {
            ArrayList<RecordSegment> out = new ArrayList<>();
            Camera c = cam;
            if (c != null && begin != null && end != null && !begin.after(end)) {
                for (long[] r : c.recordings(begin.getTimeInMillis(), end.getTimeInMillis())) out.add(new RecordSegment(r[0], r[1], r[2] == 1));
            }
            call(s, k -> k.onRecordList(out));
        });
    }

    public void getFirmwareVersion() {
        int s = session;
        worker.execute(() -> {
            Camera c = cam;
            String[] f = c == null ? null : c.firmwareReported();
            call(s, k -> k.onFirmwareVersion(f == null ? null : new FirmwareVersionBean(f[0], f[1], f[2], f[3])));
        });
    }

    /** The camera fetches its upgrade package (progress in ten steps), installs it, then onUpgradeResult. */
    public void startUpgrade() {
        int s = session;
        worker.execute(() -> {
            Camera c = cam;
            if (c == null) { call(s, k -> k.onUpgradeResult(-5)); return; }
            if (!c.upgradeAvailable()) { call(s, k -> k.onUpgradeResult(-1)); return; }
            for (int i = 1; i <= 10; i++) {
                try { Thread.sleep(150); } catch (InterruptedException e) { return; }
                _TLV_V_VersionProgressResponse p = new _TLV_V_VersionProgressResponse(PACKAGE_SIZE / 10 * i, PACKAGE_SIZE);
                if (i == 10) p.currentLength = PACKAGE_SIZE;
                call(s, k -> k.onUpgradeProgress(p));
            }
            boolean ok = c.installUpgrade();
            call(s, k -> k.onUpgradeResult(ok ? 0 : -1));
            if (ok) new Handler(Looper.getMainLooper()).postDelayed(
                    () -> LTAliPushServices.getSingleton().deviceStatus(c.gid, true), RESTART_MS);
        });
    }

    private void call(int s, Consumer<DeviceCallBack> call) {
        DeviceCallBack c = cb;
        if (c == null || s != session) return;
        try { call.accept(c); } catch (RuntimeException e) { e.printStackTrace(); }
    }
}
