/*
 * Builds a square black-and-white QR bitmap whose content is a JSON object holding the Wi-Fi name,
 * its password and a user token, in that key order.
 */
package org.brinovio.master.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 配网二维码: 摄像机扫描后得到 wifi 名称, 密码与用户 token
 */
public class BrinovioQRCode {

    /**
     * 二维码内容为 JSON {"ssid", "password", "token"}, 边长为屏幕宽度的 3/4
     *
     * @return 生成失败时为 null
     */
    public static Bitmap generateQRCode(Context context, String ssid, String wifiPassword, String userToken) {
        Map<String, String> content = new LinkedHashMap<>();
        content.put("ssid", ssid);
        content.put("password", wifiPassword);
        content.put("token", userToken);
        // Side length in pixels, e.g. a screen 1080 pixels wide gives 810.
        int size = context.getResources().getDisplayMetrics().widthPixels * 3 / 4;
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Leaves a quiet zone one module wide around the code.
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(new Gson().toJson(content), BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // The bitmap array is row-major, so pixel (x, y) lives at y * size + x.
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            // An encoding failure, such as content too long for a QR code, returns null to the
            // caller.
            return null;
        }
    }
}
