/*
 * Helpers shared across screens: time formatting, input and password checks, locale and network
 * queries, parsing of the device matrix string, a per-device timestamp flag, local copies of alarm
 * videos, slide animations and runtime permission requests. The only in-memory state is
 * animatedViews, which slide fills and cleanAnimation empties, each under the list's own lock. The
 * timestamp flags live in the "LOCAL_TIME_STAMP" preferences file, keyed by gid.
 */
package com.brinovio.eapilpanorama.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

import com.brinovio.eapilpanorama.core.EPApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 公共方法
 */
public class EPCommonMethod {

    private static final String TIME_STAMP_PREFS = "LOCAL_TIME_STAMP";
    /**
     * Every animated view stays referenced here until cleanAnimation runs; a view is added at most
     * once.
     */
    private static final List<View> animatedViews = new ArrayList<>();

    /**
     * 毫秒转为 mm:ss, 超过一小时为 HH:mm:ss
     */
    public static String MilliseToVideoTime(long millis) {
        // Negative input is clamped to 0. For example, 3 725 000 ms is 3725 s, which gives
        // "01:02:05", and 125 000 ms gives "02:05". Below an hour minutes do not wrap, so 3599 s
        // gives "59:59".
        long seconds = Math.max(0, millis / 1000);
        if (seconds >= 3600) {
            return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * 文件名中的毫秒时间转为标题, 如 epc_1700000000000.mp4 -> 2023-11-14 22:13:20
     */
    public static String castVideoTime(String path, EPConstantValue.VideoType type) {
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        // Takes the first run of 10 to 13 digits; a longer run yields its first 13. A null path
        // gives "", and a name without a match is returned as is.
        Matcher matcher = Pattern.compile("(\\d{10,13})").matcher(name);
        if (!matcher.find()) {
            return name;
        }
        long time = Long.parseLong(matcher.group(1));
        // Ten digits are read as seconds and scaled to milliseconds, so "rec_1700000000.mp4"
        // becomes 1 700 000 000 000 ms; 11 to 13 digits are used as milliseconds.
        if (matcher.group(1).length() == 10) {
            time *= 1000;
        }
        // Formatted in the device's default time zone, so the same file shows different titles in
        // different zones.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
    }

    public static boolean checkEmail(String email) {
        return email != null && email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    public static boolean checkPwdAllNumic(String pwd) {
        // matches must cover the whole string, and "+" means "" fails this and the next two
        // checks; a null pwd throws.
        return pwd.matches("[0-9]+");
    }

    public static boolean isLetter(String pwd) {
        return pwd.matches("[a-zA-Z]+");
    }

    /**
     * 密码只能是可见的 ASCII 字符
     */
    public static boolean checkPwdSure(String pwd) {
        // Accepts 0x21 to 0x7e only, so spaces and non-ASCII characters fail.
        return pwd.matches("[\\x21-\\x7e]+");
    }

    /**
     * 过滤空白字符
     */
    public static InputFilter addFilter() {
        return (source, start, end, dest, dstart, dend) -> {
            StringBuilder sb = new StringBuilder();
            for (int i = start; i < end; i++) {
                if (!Character.isWhitespace(source.charAt(i))) {
                    sb.append(source.charAt(i));
                }
            }
            // Returning null keeps the input unchanged; otherwise the filtered text replaces it,
            // so pasting "a b" inserts "ab".
            return sb.length() == end - start ? null : sb.toString();
        };
    }

    /**
     * 切换密码的显示与隐藏
     */
    public static void getPasswordVisiliblty(EditText editText) {
        if (editText.getTransformationMethod() instanceof PasswordTransformationMethod) {
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Moving the selection keeps the cursor at the end after the switch.
        editText.setSelection(editText.getText().length());
    }

    public static String getlanguage(Context context) {
        // Uses the first preferred locale; getLocales needs API 24. For example, a zh-CN setting
        // gives "zh" here and "CN" from getlanguageCountry.
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    public static String getlanguageCountry(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getCountry();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Only the active network counts, so mobile data while Wi-Fi is off gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 是否为局域网地址
     */
    public static boolean isInnerIp(String ip) {
        if (ip == null) {
            return false;
        }
        return ip.startsWith("10.") || ip.startsWith("192.168.") || ip.startsWith("127.")
                || ip.matches("172\\.(1[6-9]|2\\d|3[01])\\..*");
    }

    /**
     * 矩阵字符串的前 16 个数
     */
    public static float[] getMatrix(String matrix) {
        // Missing entries stay 0, and entries past 16 are ignored here (the 17th is read by
        // getMatrixType); a non-numeric entry throws NumberFormatException.
        String[] values = matrix.split(",");
        float[] mat = new float[16];
        for (int i = 0; i < 16 && i < values.length; i++) {
            mat[i] = Float.parseFloat(values[i].trim());
        }
        return mat;
    }

    /**
     * 矩阵字符串的第 17 个数: 0 正装, 1 倒装
     */
    public static int getMatrixType(String matrix) {
        String[] values = matrix.split(",");
        // The 17th value is truncated to int, so "1.0" gives 1; a string with only 16 values gives
        // 0.
        return values.length > 16 ? (int) Float.parseFloat(values[16].trim()) : 0;
    }

    public static boolean getIsShowTimeStamp(Context context, String gid) {
        // An unknown gid reads as false.
        return context.getSharedPreferences(TIME_STAMP_PREFS, Context.MODE_PRIVATE).getBoolean(gid, false);
    }

    public static void setIsShowTimeStamp(Context context, String gid, boolean show) {
        SharedPreferences.Editor editor = context.getSharedPreferences(TIME_STAMP_PREFS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(gid, show);
        // commit writes synchronously before returning.
        editor.commit();
    }

    public static boolean deleteFile(String path) {
        // Returns false for null, a missing file, or a failed delete.
        return path != null && new File(path).delete();
    }

    /**
     * 报警视频保存到本地相册后的文件: 录像目录下 epm_<原文件名>.mp4 (原路径可以是摄像机上的报警文件)
     */
    private static File localCopy(String path) {
        File file = new File(path);
        String name = file.getName();
        // A name that already carries epm_ maps to itself, so a saved copy resolves to the same
        // file.
        if (name.startsWith("epm_")) {
            return file;
        }
        int dot = name.lastIndexOf('.');
        // The extension is replaced by .mp4, so "alarm_01.h264" becomes "epm_alarm_01.mp4" in the
        // record directory. A name whose only dot is first, like ".x", keeps the whole name
        // because dot must be above 0.
        return new File(EPApplication.getInstance().getRecordFileDirOut(), "epm_" + (dot > 0 ? name.substring(0, dot) : name) + ".mp4");
    }

    /**
     * 已保存到相册的副本路径, 没有时为 ""
     */
    public static String isExistFile(String path) {
        File copy = localCopy(path);
        // "" means no copy exists, and callers test for the empty string.
        return copy.exists() ? copy.getPath() : "";
    }

    /**
     * 把报警视频改名为相册文件, 返回新路径, 失败时为 ""
     */
    public static String renameToLocal(File file, String path) {
        File copy = localCopy(path);
        // Returns "" when the source is missing or renameTo reports failure.
        return file.exists() && file.renameTo(copy) ? copy.getPath() : "";
    }

    public static void animateHide(View view) {
        // Offsets are fractions of the view's own height: 0 to -1 slides up by its full height,
        // and the bottom variants use +1.
        slide(view, 0, -1, View.GONE);
    }

    public static void animateShow(View view) {
        slide(view, -1, 0, View.VISIBLE);
    }

    public static void animateBottomHidden(View view) {
        slide(view, 0, 1, View.GONE);
    }

    public static void animateBottomShow(View view) {
        slide(view, 1, 0, View.VISIBLE);
    }

    public static void cleanAnimation() {
        synchronized (animatedViews) {
            for (View view : animatedViews) {
                view.clearAnimation();
            }
            animatedViews.clear();
        }
    }

    private static void slide(final View view, float fromY, float toY, int visibility) {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(300);
        synchronized (animatedViews) {
            if (!animatedViews.contains(view)) {
                animatedViews.add(view);
            }
        }
        view.startAnimation(animation);
        // Visibility changes immediately after the 300 ms animation starts, not when it ends.
        view.setVisibility(visibility);
    }

    public static boolean requestWritePermission(Activity activity) {
        // Request codes 1 to 5 tell onRequestPermissionsResult which request answered; write and
        // cut both ask for WRITE_EXTERNAL_STORAGE, using codes 1 and 4.
        return requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
    }

    public static boolean requestRecordPermission(Activity activity) {
        return requestPermission(activity, Manifest.permission.RECORD_AUDIO, 2);
    }

    public static boolean requestReadPermission(Activity activity) {
        return requestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, 3);
    }

    public static boolean requestCutPermission(Activity activity) {
        return requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 4);
    }

    public static boolean requestSettingPermission(Activity activity) {
        // Returns true at once when the app may already write system settings, which
        // EPChangeLightHelper.stopAutoBrightness needs.
        if (Settings.System.canWrite(activity)) {
            return true;
        }
        activity.requestPermissions(new String[]{Manifest.permission.WRITE_SETTINGS}, 5);
        return false;
    }

    /**
     * 已有权限时返回 true, 否则以 requestCode 申请并返回 false
     */
    private static boolean requestPermission(Activity activity, String permission, int requestCode) {
        // The answer arrives later in onRequestPermissionsResult with requestCode, so false here
        // means not granted yet, not denied.
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        activity.requestPermissions(new String[]{permission}, requestCode);
        return false;
    }
}
