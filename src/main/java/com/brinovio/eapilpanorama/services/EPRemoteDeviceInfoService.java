/*
 * Wraps one LTDeviceController control session for a settings screen. start connects the session,
 * the setters and command methods send JSON requests over it, and firmware reads and upgrades go
 * through the same controller. Every setting passes through set and send, which wrap the key and
 * value as {"CMD":"set","DESC":{...}}. All command responses reach the listener through
 * DeviceCallback.onTransResponse in arrival order, with no record of which request produced them.
 * The listener field is read afresh on each event, so it can be swapped or cleared at any time.
 */
package com.brinovio.eapilpanorama.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.brinovio.eapilpanorama.dao.LangTaoDeviceInfoAll;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.langtao.gsdk.controller.LTDeviceController;
import com.langtao.gsdk.entry.FirmwareVersionBean;
import com.langtao.gsdk.protocol._TLV_V_VersionProgressResponse;

/**
 * 设备设置服务: 设备控制会话上的状态读取与各项设置, 固件版本与升级; 命令的应答 JSON 交给
 * onDeviceResult (失败时为 "")
 */
public class EPRemoteDeviceInfoService extends Service {

    private final EPRemoteDeviceInfoBinder binder = new EPRemoteDeviceInfoBinder();
    private final LTDeviceController device = LTDeviceController.newInstance();
    private final DeviceCallback deviceCallback = new DeviceCallback();
    private final Gson gson = new Gson();
    /**
     * DeviceCallback reads this each time an event arrives, and a null value drops the event. It
     * is volatile so that a change made by setDeviceInfoCallback or onDestroy is seen by that
     * reader.
     */
    private volatile EPDeviceInfoCallback callback;

    public class EPRemoteDeviceInfoBinder extends Binder {
        public EPRemoteDeviceInfoService getService() {
            return EPRemoteDeviceInfoService.this;
        }
    }

    public interface EPDeviceInfoCallback {
        /**
         * @param status 17242 为可以读取固件版本
         */
        void onUpgradeStatus(int status);

        void onUpgradeFailed(int errCode);

        void onDeviceInfo(FirmwareVersionBean version);

        void onUpgradeProgress(_TLV_V_VersionProgressResponse progress);

        void onDeviceResult(String transResult);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The callback is registered here, before any connect, so no event of the session is
        // missed; start must therefore come after onCreate.
        device.setCallback(deviceCallback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The listener is cleared before disconnecting, so events raised during teardown are not
        // passed to a listener that is going away.
        callback = null;
        device.disconnect();
        super.onDestroy();
    }

    public void setDeviceInfoCallback(EPDeviceInfoCallback callback) {
        this.callback = callback;
    }

    public void start(String gid, String user, String pwd, int channel) {
        device.connect(gid, user, pwd, channel);
    }

    public void getDeviceInfoAll(String gid, String user, String pwd, int channel) {
        device.transRequest("{\"CMD\":\"get_all\"}");
    }

    public void setCameraStatus(boolean wake, String gid, String user, String pwd, int channel) {
        set("camera_status", wake ? "wake_up" : "sleep");
    }

    /**
     * 夜视: 自动或彩色
     */
    public void setICR(boolean auto, String gid, String user, String pwd, int channel) {
        set("ict_status", auto ? "auto" : "color");
    }

    public void setTalkingNotice(boolean on, String gid, String user, String pwd, int channel) {
        set("talking_notice", on ? "on" : "off");
    }

    public void setWatchingNotice(boolean on, String gid, String user, String pwd, int channel) {
        set("watching_notice_status", on ? "on" : "off");
    }

    public void setMotionDetection(boolean pushAlarm, String sensitivity, LangTaoDeviceInfoAll.EPDetectPerid period,
                                   String area, String gid, String user, String pwd, int channel) {
        JsonObject desc = new JsonObject();
        // push_alarm is sent as the string "true" or "false", not as a JSON boolean. A null period
        // or area is left out of DESC entirely.
        desc.addProperty("push_alarm", String.valueOf(pushAlarm));
        desc.addProperty("sensitivity", sensitivity);
        if (period != null) {
            desc.add("detecting_period", gson.toJsonTree(period));
        }
        if (area != null) {
            desc.addProperty("detecting_area", area);
        }
        send(desc);
    }

    /**
     * 格式化 TF 卡
     */
    public void deleteTFCard(String gid) {
        device.transRequest("{\"CMD\":\"format_tf\"}");
    }

    public void unbindDevice(String gid) {
        device.transRequest("{\"CMD\":\"unbind\"}");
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
        // With stop false, upgrade reporting keeps running.
        if (stop) {
            deviceCallback.stopUpgrade();
        }
    }

    /**
     * 不再为升级保持连接; 控制会话仍用于状态与设置
     */
    public void closeKeepAlive() {
    }

    private void set(String key, String value) {
        JsonObject desc = new JsonObject();
        desc.addProperty(key, value);
        send(desc);
    }

    private void send(JsonObject desc) {
        // Example: set("talking_notice", "on") sends {"CMD":"set","DESC":{"talking_notice":"on"}}.
        JsonObject request = new JsonObject();
        request.addProperty("CMD", "set");
        request.add("DESC", desc);
        device.transRequest(request.toString());
    }

    private class DeviceCallback extends EPDeviceCallback {

        @Override
        EPDeviceInfoCallback target() {
            return callback;
        }

        @Override
        public void onTransResponse(String json) {
            // The field is copied once so that a null written between the check and the call
            // cannot cause a NullPointerException. Every response, whatever command produced it,
            // goes to onDeviceResult.
            EPDeviceInfoCallback c = callback;
            if (c != null) {
                c.onDeviceResult(json);
            }
        }
    }
}
