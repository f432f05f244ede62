// Stand-in for the JPush SDK (cn.jpush.android.api.JPushInterface). init() starts a poll of the cloud
// server stand-in's push queue for the alias set with setAlias(); each custom message is delivered
// on the main thread as the MESSAGE_RECEIVED broadcast (package-local, category = package name), with
// the message JSON in EXTRA_MESSAGE, as the real SDK hands it to the app's receiver.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class JPushInterface {

    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    /** Address of the push queue; the host is pointed at this machine by the hosts file. */
    static final String POLL_URL = "https://api.service.example:8800/push/poll?alias=";
    private static final long POLL_INTERVAL_MS = 300;

    private static volatile String alias;
    private static volatile Context appContext;
    private static Thread poller;

    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        if (poller == null) {
            final Handler main = new Handler(Looper.getMainLooper());
            poller = new Thread(() -> {
                while (true) {
                    try {
                        Thread.sleep(POLL_INTERVAL_MS);
                        String a = alias;
                        if (a != null) {
                            for (JsonElement message : poll(a)) {
                                final String json = message.toString();
                                main.post(() -> deliver(json));
                            }
                        }
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception ignored) {
                        // the server is not reachable now; try again at the next poll
                    }
                }
            }, "JPush-stand-in");
            poller.setDaemon(true);
            poller.start();
        }
    }

    public static void setAlias(Context context, int sequence, String newAlias) {
        alias = newAlias;
    }

    public static void clearAllNotifications(Context context) {
    }

    private static JsonArray poll(String a) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(POLL_URL + URLEncoder.encode(a, "UTF-8")).openConnection();
        c.setConnectTimeout(2000);
        c.setReadTimeout(2000);
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray();
        } finally {
            c.disconnect();
        }
    }

    private static void deliver(String json) {
        Intent intent = new Intent(ACTION_MESSAGE_RECEIVED);
        intent.addCategory(appContext.getPackageName());
        intent.setPackage(appContext.getPackageName());
        intent.putExtra(EXTRA_MESSAGE, json);
        appContext.sendBroadcast(intent);
    }
}
