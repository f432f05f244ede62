/*
 * Gathers app-wide static helpers around one logged-in session. The login token lives in a cookie
 * store and is cached in temp_token, while a second session string is kept in database row 1 and
 * cached in userToken. getEncodeToken combines both with the current second into a Base64
 * credential, so setToken and setInputSession should run before it or it is built from whatever
 * the stores hold. Small SharedPreferences files remember the last viewed item, a share count and
 * Wi-Fi entries. Other methods validate input, convert JSON through one shared Gson, pick the
 * local IPv4 address and show the forced-logout dialog on the foreground activity.
 */
package com.brinovio.eapilpanorama.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.callback.BrinovioForceLogoutListener;
import com.brinovio.eapilpanorama.core.EPApplication;
import com.brinovio.eapilpanorama.dao.EPSessionDao;
import com.brinovio.eapilpanorama.utility.dialog.EPNotifyCommonDialog;
import com.brinovio.eapilpanorama.utility.utils.EPDateUtils;
import com.google.gson.Gson;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.cookie.Cookie;
import org.brinovio.master.BrinovioDb;
import org.brinovio.master.BrinovioUtilsClass;
import org.brinovio.master.core.EPActivityManager;
import org.brinovio.master.http.EPPreferencesCookieStore;

/**
 * 对于工具类的补充
 */

public class EPUtilsClass {

    //缓存图片 LOCAL_SHARED 跟文件名字 LOCAL_SHARED_NAME
    private static final String LOCAL_SHARED = "LOCAL_SHARED";
    /**
     * Key inside the LOCAL_SHARED preferences file, not a file name of its own.
     */
    private static final String LOCAL_SHARED_NAME = "LOCAL_SHARED_NAME";
    /**
     * Cache for getToken: a non-empty value skips the cookie store, and setToken resets it to
     * empty so the next read reloads it.
     */
    private static String temp_token = null;//临时token
    public static String vertify_token;
    private static BrinovioDb db;
    private static Gson gson = new Gson();
    /**
     * Cache for getInputSession, filled from database row 1 and by setInputSession.
     */
    private static String userToken = null;
    /**
     * Resolved when the class is loaded, so EPApplication must already have its instance by the
     * first use of any member here.
     */
    private static LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(EPApplication.getInstance().getApplicationContext());

    /**
     * Fetched on the first getLocalHostIp call and reused after that.
     */
    private static ConnectivityManager connectivityManager;


    /**
     * 获取Token
     *
     * @return
     */
    public static String getToken() {
        // A cached non-empty token is returned without touching the cookie store; otherwise the
        // store is scanned and the match is cached.
        if (temp_token != null && !temp_token.isEmpty()) {
            return temp_token;
        } else {
            EPPreferencesCookieStore cookies = new EPPreferencesCookieStore(EPApplication.getInstance());
            List<Cookie> mCookies = cookies.getCookies();
            if (mCookies != null && !mCookies.isEmpty()) {
                // The loop does not stop at the first match, so if several cookies are named
                // "brinovio_token" the last one in the list wins.
                for (Cookie c : mCookies) {
                    if (c.getName().equals("brinovio_token")) {
                        temp_token = c.getValue();
                    }
                }
            }
        }
        // If no cookie matched, this is the previous cache value: null before any load, or empty
        // after setToken.
        return temp_token;
    }


    /**
     * 是否有Token
     *
     * @return
     */
    public static boolean isLogin() {
        // Unlike getToken, this reads the cookie store on every call and ignores the cache; it is
        // true only when a brinovio_token cookie has a non-empty value.
        boolean hasToken = false;
        EPPreferencesCookieStore cookies = new EPPreferencesCookieStore(EPApplication.getInstance());
        List<Cookie> mCookies = cookies.getCookies();
        if (mCookies != null && !mCookies.isEmpty()) {
            for (Cookie c : mCookies) {
                if (c.getName().equals("brinovio_token")) {
                    if (!c.getValue().isEmpty()) {
                        hasToken = true;
                    }
                }
            }
        }
        return hasToken;
    }

    /**
     * 存储用户的sync-token
     *
     * @param input
     */
    public static void setInputSession(String input) {
        //存储该值
        EPSessionDao dao = EPUtilsClass.getDb().findById(1, EPSessionDao.class);
        // The session lives in the single row with id 1, inserted on first use and updated
        // afterwards.
        if (dao == null) {
            dao = new EPSessionDao();
            dao.setSession(input);
            EPUtilsClass.getDb().save(dao);
        } else {
            dao.setSession(input);
            EPUtilsClass.getDb().update(dao);
        }
        // Refresh the cache so getInputSession sees the new value.
        userToken = input;
    }

    /**
     * 获取用户的sync-token
     *
     * @return
     */
    public static String getInputSession() {
        // An empty cached value is returned as it is, without touching the database. A null or
        // non-empty cache falls through and rereads row 1, returning empty when the row is
        // missing.
        if (userToken != null && userToken.isEmpty()) {
            userToken = "";
        } else {
            EPSessionDao dao = EPUtilsClass.getDb().findById(1, EPSessionDao.class);
            if (dao != null) {
                userToken = dao.getSession();
            } else {
                userToken = "";
            }
        }
        return userToken;
    }

    /**
     * 保存token
     *
     * @param token
     */
    public static void setToken(String token) {
        EPPreferencesCookieStore store = new EPPreferencesCookieStore(EPApplication.getInstance());
        // Clearing first leaves brinovio_token as the only cookie, so getToken and isLogin find
        // just this value.
        store.clear();
        EPCookie cookie = new EPCookie();
        cookie.setName("brinovio_token");
        cookie.setValue(token);
        cookie.setExpiryDate(new Date());
        store.addCookie(cookie);
        // Emptying the cache makes the next getToken rescan the store and pick up the new token.
        temp_token = "";
    }

    /**
     * 获取缓存图片地址
     *
     * @return
     */
    public static String getCachedImg() {
        String path = "";
        SharedPreferences mSharedPreferences = EPApplication.getInstance().getSharedPreferences(LOCAL_SHARED, Context.MODE_PRIVATE);
        if (mSharedPreferences != null) {
            // Reads as the empty string until setCachedImg has stored a path.
            path = mSharedPreferences.getString(LOCAL_SHARED_NAME, "");
        }
        return path;
    }

    /**
     * 获取最近浏览的是图片 还是  视频
     *
     * @return
     */
    public static Boolean getIsCacheVideo() {
        Boolean isVideo = false;
        SharedPreferences mSharedPreferences = EPApplication.getInstance().getSharedPreferences(LOCAL_SHARED, Context.MODE_PRIVATE);
        if (mSharedPreferences != null) {
            // Reads as false until setCachedImg has stored a type.
            isVideo = mSharedPreferences.getBoolean("LOCAL_SHARE_TYPE", false);
        }
        return isVideo;
    }


    public static void setWifiStorage(String key, String value) {
        // Wi-Fi entries use their own preferences file, apart from LOCAL_SHARED; commit writes
        // synchronously before returning.
        SharedPreferences mSharedPreferences = EPApplication.getInstance().getSharedPreferences("LOCAL_WIFI", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }


    public static String getWifiStorage(String key) {
        String pwd = "";
        SharedPreferences mSharedPreferences = EPApplication.getInstance().getSharedPreferences("LOCAL_WIFI", Context.MODE_PRIVATE);
        if (mSharedPreferences != null) {
            // A key that was never written reads as the empty string.
            pwd = mSharedPreferences.getString(key, "");
        }
        return pwd;
    }

    /**
     * 存储当前用户浏览的内容
     *
     * @param local
     */
    public static void setCachedImg(String local, boolean isVideo) {
        SharedPreferences mSharedPreferences = EPApplication.getInstance().getSharedPreferences(LOCAL_SHARED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Path and video flag go out in one commit, so getCachedImg and getIsCacheVideo describe
        // the same item.
        editor.putString(LOCAL_SHARED_NAME, local);
        editor.putBoolean("LOCAL_SHARE_TYPE", isVideo);
        editor.commit();
    }

    /**
     * 存储当前用户分享的个数
     *
     * @param count
     */
    public static void setShareCount(int count) {
        SharedPreferences mSharedPreferences = EPApplication.getInstance().getSharedPreferences(LOCAL_SHARED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("LOCAL_COUNT", count);
        editor.commit();
    }

    public static int getShareCount() {
        int count = 0;
        SharedPreferences mSharedPreferences = EPApplication.getInstance().getSharedPreferences(LOCAL_SHARED, Context.MODE_PRIVATE);
        if (mSharedPreferences != null) {
            // Reads as 0 until setShareCount has run.
            count = mSharedPreferences.getInt("LOCAL_COUNT", 0);
        }
        return count;
    }

    /**
     * 将对象转为json字符串
     *
     * @param src
     * @return
     */
    public static String ObjectToJson(Object src) {
        // Both JSON conversions share the one static Gson instance.
        return gson.toJson(src);
    }

    /**
     * 将字符串转换成对象
     *
     * @param json
     * @param tClass
     * @return
     */
    public static Object StringToObject(String json, Class<?> tClass) {
        // The result is typed as Object, so the caller casts it to tClass.
        return gson.fromJson(json, tClass);
    }

    // 验证手机号码
    public static boolean isMobileNo(String mobiles) {
        // The whole string must be exactly 11 digits starting with 1; for example 12345678901
        // passes, while a 10-digit number or one prefixed with + fails.
        String telRegex = "[1][1234568790]\\d{9}";// "[1]"代表第1位为数字1，第二位可以为0~9中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位
        // Empty or null input returns false before any matching.
        if (TextUtils.isEmpty(mobiles))
            return false;
        else
            return mobiles.matches(telRegex);
    }

    /**
     * 是否包含空字符
     *
     * @param username
     * @return
     */
    public static boolean isNameValidate(String username) {
        // matches() needs a full match, so the empty string and any string with a whitespace
        // character (tab, newline and carriage return included) are rejected. A null username throws.
        String whitespaceRegex = "(?s)\\s*|.*\\s.*";
        Pattern p = Pattern.compile(whitespaceRegex);
        Matcher isOK = p.matcher(username);
        return !isOK.matches();
    }

    public static boolean isNumeric(String str) {
        // The star allows zero digits, so the empty string returns true; a sign or a decimal
        // point, as in -1 or 1.5, returns false.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    public static BrinovioDb getDb() {
        // Created on the first call and reused by every later caller, including the session
        // methods above.
        if (db == null) {
            db = BrinovioDb.create(EPApplication.getInstance().getApplicationContext());
        }
        return db;
    }


    public static String getEncodeToken() throws NoSuchAlgorithmException {
        String tokenTemp = EPUtilsClass.getToken();
        // Whole seconds, so the hashed text and the plain text carry the same time value.
        long nowsecond = System.currentTimeMillis() / 1000;
        //那么现在需要做的事情就是，首先将token和nowsecond拼接起来，然后使用MD5方式加密 ，生成我们所需要的
        String pwdEncode = BrinovioUtilsClass.getMD5(tokenTemp + ":" + nowsecond);//需要转化为MD5

        // The plain text is session:seconds:md5(token:seconds); with session abc and second 1000
        // it reads abc:1000: followed by the hash of token:1000.
        String code = EPUtilsClass.getInputSession() + ":" + nowsecond + ":" + pwdEncode;
        // Base64.DEFAULT wraps long output and ends with a newline, so all whitespace is removed
        // to keep the value on one line.
        return Base64.encodeToString(code.getBytes(), Base64.DEFAULT).replaceAll("\\s*", "");
    }

    public static String getConnectWifiSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }

    /**
     * 返回手机当前网络的本机IP地址
     */
    public static String getLocalHostIp() {
        String ipAddress = "";
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) EPApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        // The active network type decides which addresses count: 192-prefixed ones on Wi-Fi, all
        // others otherwise.
        boolean isWifi = connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface nif = en.nextElement();
                for (Enumeration<InetAddress> inet = nif.getInetAddresses(); inet.hasMoreElements(); ) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
                        if (isWifi) {
                            if (ip.getHostAddress().startsWith("192")) {
                                ipAddress = ip.getHostAddress();
                            }
                        } else {
                            if (!ip.getHostAddress().startsWith("192")) {
                                ipAddress = ip.getHostAddress();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // A failure keeps the address found so far, or the empty string.
            ex.printStackTrace();
        }
        return ipAddress;
    }

    /**
     * 其他地方登录的作出的下线操作
     */
    public synchronized static void forceToLogout() {

        // Without a foreground activity, nothing is shown.
        if (EPActivityManager.getActivityManager().getCurrentActivity() != null) {
            EPNotifyCommonDialog dialog = new EPNotifyCommonDialog(EPActivityManager.getActivityManager().getCurrentActivity(),
                    R.string.ep_tx_logout_notify, R.string.relogin, R.string.cancel, R.color.ep_color_common_first, R.color.red);
            String notifyFormat = EPApplication.getInstance().getResources().getString(R.string.ep_tx_logout_notify);
            String notifyMess = "";
            // Branches are tested in order: a CN country uses the shared date formatter, then
            // English, Japanese and TW locales format the time with their own month names. Any
            // other locale leaves the message empty.
            if (EPCommonMethod.getlanguageCountry(EPApplication.getInstance()).contains("CN")) {
                try {
                    String logDate = EPDateUtils.translateFromatThree(System.currentTimeMillis());
                    notifyMess = String.format(notifyFormat, logDate);
                } catch (ParseException e) {
                    // If the date cannot be built, a fixed message without the time is used.
                    notifyMess = EPApplication.getInstance().getResources().getString(R.string.ep_tx_logout_no);
                    e.printStackTrace();
                }
            } else if (EPCommonMethod.getlanguage(EPApplication.getInstance()).contains("en")) {
                // Minutes and seconds are not padded, so 3:05:07 PM prints as 3:5:7 PM.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:m:s aa", Locale.ENGLISH);
                Date current = new Date();
                String time = sdf.format(current);
                notifyMess = String.format(notifyFormat, time);
            } else if (EPCommonMethod.getlanguage(EPApplication.getInstance()).contains("ja")) {
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:m:s aa", Locale.JAPANESE);
                Date current = new Date();
                String time = sdf.format(current);
                notifyMess = String.format(notifyFormat, time);
            } else if (EPCommonMethod.getlanguageCountry(EPApplication.getInstance()).contains("TW")) {
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:m:s aa", Locale.TAIWAN);
                Date current = new Date();
                String time = sdf.format(current);
                notifyMess = String.format(notifyFormat, time);
            }
            dialog.setNotifyMessage(notifyMess);
            // The dialog ignores back presses and outside touches, so it can only be left through
            // its buttons, which BrinovioForceLogoutListener handles.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setClicklistener(new BrinovioForceLogoutListener(dialog));
            dialog.show();
        }
    }

}
