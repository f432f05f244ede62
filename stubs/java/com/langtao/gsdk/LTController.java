// Stand-in for com.langtao.gsdk.LTController of the LangTao SDK: SDK start-up. It checks the app key and
// brings up the camera side that the SDK reaches (the camera LAN web interface, stubs.camera.CameraLan).
package com.langtao.gsdk;

import android.content.Context;
import android.util.Log;

import stubs.camera.CameraLan;

public class LTController {
    public static void LTSdkInit(Context context, String key) {
        if (context == null || key == null || key.isEmpty()) {
            Log.e("LTController", "LTSdkInit: context and app key are required");
            return;
        }
        CameraLan.start();
    }
}
