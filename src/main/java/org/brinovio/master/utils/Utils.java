/*
 * Returns the ID of the device's default time zone.
 */
package org.brinovio.master.utils;

import java.util.TimeZone;

/**
 * 时间工具
 */
public class Utils {

    public static String getCurrentTimeZone() {
        return TimeZone.getDefault().getID();
    }
}
