package com.brinovio.eapilpanorama.utility.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EPDateUtils {
    /**
     * All four formatters are shared statics using the default locale and time zone; the helpers
     * are synchronized, as a SimpleDateFormat is not safe for two threads at once.
     */
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   //当前系统默认时区

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");   //当前系统默认时区

    private static SimpleDateFormat slashDateFormat = new SimpleDateFormat("yyyy/MM/dd");   //当前系统默认时区

    private static SimpleDateFormat slashDateMinuteFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");   //当前系统默认时区

    /**
     * 将时间字符串，如2014-06-27 01:24:35，
     * 转换为格式 2014-06-27
     */
    static public synchronized String transferFormat(String inTime) throws ParseException {
        // Input must match yyyy-MM-dd HH:mm:ss or ParseException is thrown; "2014-06-27 01:24:35"
        // gives "2014-06-27".
        Date tempDate = dateTimeFormat.parse(inTime);
        return dateFormat.format(dateFormat.parse(dateTimeFormat.format(tempDate)));
    }

    /**
     * 输入时间戳 转换为 格式时间
     */
    static public synchronized String translateFromatThree(long inTime) throws ParseException {
        return dateTimeFormat.format(new Date(inTime));
    }

    /**
     * 输入时间戳 转换为 格式时间
     */
    static public synchronized String transferFormatTwo(long inTime) throws ParseException {
        return slashDateFormat.format(new Date(inTime));
    }

    /**
     * 输入毫秒 转换 为格式时间
     */
    static public synchronized String transferFormatOne(long inTime) throws ParseException {
        // Input is epoch milliseconds; seconds are dropped from the result.
        return slashDateMinuteFormat.format(new Date(inTime));
    }


}
