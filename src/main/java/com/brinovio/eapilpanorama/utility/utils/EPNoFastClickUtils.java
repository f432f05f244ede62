/*
 * Throttles taps with one static timestamp shared by every caller.
 */
package com.brinovio.eapilpanorama.utility.utils;

import android.os.SystemClock;

/**
 * 防止重复点击
 */
public class EPNoFastClickUtils {

    private static final int MIN_CLICK_DELAY_TIME = 500;
    /**
     * Starts at -500 so the first call is never fast, since now - (-500) is at least 500.
     */
    private static long lastClickTime = -MIN_CLICK_DELAY_TIME;

    /**
     * 距上次点击不足 500 毫秒时返回 true, 本次点击应忽略
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.uptimeMillis();
        boolean fast = now - lastClickTime < MIN_CLICK_DELAY_TIME;
        // Only accepted clicks move the timestamp, so taps at 0, 300 and 600 ms give false, true,
        // false.
        if (!fast) {
            lastClickTime = now;
        }
        return fast;
    }
}
