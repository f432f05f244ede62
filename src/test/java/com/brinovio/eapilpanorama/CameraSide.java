package com.brinovio.eapilpanorama;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ImageView;

import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's surroundings for tests and the start: the Wi-Fi it is on, the QR code on its screen and
 * what its speaker played, which a camera stand-in in front of it reads or hears (stubs.camera.Pairing).
 */
final class CameraSide {

    private final ByteArrayOutputStream played = new ByteArrayOutputStream();

    /** Starts listening to the phone's speaker. */
    CameraSide() {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });
    }

    /** The phone is connected to this Wi-Fi. */
    static void phoneOnWifi(String ssid) {
        ConnectivityManager cm = AppDriver.app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(AppDriver.app().getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    /** The QR code on the screen now. */
    static Bitmap shownQr(AppDriver d) {
        return ((BitmapDrawable) ((ImageView) d.find("ep_img_scan_code")).getDrawable()).getBitmap();
    }

    /** What the speaker played since the last call. */
    byte[] played() {
        synchronized (played) {
            byte[] sound = played.toByteArray();
            played.reset();
            return sound;
        }
    }
}
