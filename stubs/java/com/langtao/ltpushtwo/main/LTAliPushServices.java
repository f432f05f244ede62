// Stand-in for com.langtao.ltpushtwo.main.LTAliPushServices of the LangTao push SDK: registers the app for
// LangTao push. initLTPush answers through the delegate at once
// ("0" and the device token on success; "-1" when an app id, key or secret is missing). A camera that
// comes back online (after a firmware upgrade) is reported to the app registered here as its local
// broadcast EP_DEVICE_STATUS_NOTIFACTION {gid, status}.
package com.langtao.ltpushtwo.main;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.UUID;

public class LTAliPushServices {
    private static final LTAliPushServices INSTANCE = new LTAliPushServices();
    private String deviceToken;
    private Context context;

    public static LTAliPushServices getSingleton() { return INSTANCE; }

    public void setDebugMode(Context context, boolean on) { }

    public void initLTPush(Context context, Object unused1, Object unused2, String appId, String appKey,
                           String secondAppId, String appSecret, LTCallbackAliPushServicesDelegate delegate) {
        String token;
        synchronized (this) {
            if (context == null || empty(appId) || empty(appKey) || empty(appSecret)) token = null;
            else {
                this.context = context.getApplicationContext();
                if (deviceToken == null) deviceToken = UUID.randomUUID().toString().replace("-", "");
                token = deviceToken;
            }
        }
        if (delegate == null) return;
        if (token == null) delegate.callbackExcute_failed("-1", "app id, key and secret are required");
        else delegate.callbackExcute_succeed("0", token);
    }

    public void setLTSystemID(String id) { }

    public void setUserID(String id) { }

    /** The camera reports its status (online after a restart); on the app's main thread. */
    public void deviceStatus(String gid, boolean online) {
        Context c;
        synchronized (this) { c = context; }
        if (c == null) return;
        Intent i = new Intent("EP_DEVICE_STATUS_NOTIFACTION").putExtra("gid", gid).putExtra("status", online);
        LocalBroadcastManager.getInstance(c).sendBroadcast(i);
    }

    private static boolean empty(String s) { return s == null || s.isEmpty(); }
}
