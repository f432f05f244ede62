/*
 * Derives an identifier by hashing several Build fields into a name-based UUID.
 */
package com.brinovio.eapilpanorama.utility;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * 由设备信息生成的本机标识 (同一台设备不变), 用作推送别名
 */
public class UUIDS {

    /**
     * @param withDash false 时去掉 '-', 推送别名只能含字母与数字
     */
    public static String getUniquePsuedoID(boolean withDash) {
        String device = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER
                + Build.MODEL + Build.PRODUCT + Build.FINGERPRINT;
        // nameUUIDFromBytes is deterministic, so the result changes only when one of these fields
        // changes, FINGERPRINT included.
        String id = UUID.nameUUIDFromBytes(device.getBytes(StandardCharsets.UTF_8)).toString();
        return withDash ? id : id.replace("-", "");
    }
}
