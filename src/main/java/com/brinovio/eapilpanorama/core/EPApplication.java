/*
 * Process-wide Application that sets up crash reporting, sharing and push SDKs at launch, then
 * publishes itself as a singleton for the rest of the app. After that it acts as a shared store: a
 * lazily built executor and Volley queue, a camera list, a gid-to-device-info map, storage paths,
 * cached screen density and a few flags that other code reads and sets. It also keeps a per-gid
 * 90-second block on updates. Each block is a CountDownTimer held in a concurrent map, and the
 * timer removes its own key when it finishes.
 */
package com.brinovio.eapilpanorama.core;

import android.content.res.Configuration;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.android.volley.RequestQueue;
import com.brinovio.core.BrinovioActivityLifeCycleListener;
import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.dao.LangTaoCameraInfoDao;
import com.brinovio.eapilpanorama.utility.EPConstantValue;
import com.brinovio.eapilpanorama.utility.UUIDS;
import com.langtao.gsdk.LTController;
import com.langtao.ltpushtwo.main.LTAliPushServices;
import com.langtao.ltpushtwo.main.LTCallbackAliPushServicesDelegate;
import com.mob.MobSDK;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.brinovio.master.BrinovioApplication;
import org.brinovio.master.http.BrinovioRequestQueue;
import org.brinovio.master.utils.EPPriorityExecutor;

public class EPApplication extends BrinovioApplication {

    /**
     * Callers get this same list instance and change it in place, and other classes search it by
     * sharecode.
     */
    private List<LangTaoCameraInfoDao> globalInfoList;
    /**
     * Static and created on first use in getExecutor without a lock.
     */
    private static EPPriorityExecutor executor;
    private static EPApplication instance;
    private static RequestQueue requestQueue;
    /**
     * Stays -1 until setSuit is called.
     */
    private int suit = -1;
    /**
     * Maps a gid to its running timer, and a present key means the gid is blocked. The map is
     * created in onCreate, so disableUpdate and isEnableUpdate need onCreate to have run first.
     */
    private ConcurrentHashMap<String, CountDownTimer> updateMap;
    public String imagePath = null;
    public String cachePath = null;
    public String videoPath = null;
    /**
     * A value of 0 means the density has not been read yet, and getDensity fills it on first use.
     */
    private float density = 0.0f;
    //是否增加过提醒记录
    private boolean hasNewReminder = false;
    private Map<String, EPConstantValue.DeviceInfoType> gidToDevInfo;
    private boolean hasPhoneStatePermission = false;

    private static final String TAG = "BrinovioApplication";

    /**
     * Returns null until onCreate reaches its last step.
     */
    public static EPApplication getInstance(){
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //腾讯的异常上报组件bugly
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        //ShareSDK的初始化
        MobSDK.init(getApplicationContext(), "YOUR_MOB_APP_KEY", "YOUR_MOB_APP_SECRET");
        ShareSDK.platformNameToId(getApplicationContext().getResources().getString(R.string.app_name));
        //设置过期时间控制
        updateMap = new ConcurrentHashMap<>();

        //配置推送服务
        requestPhoneStatePermission();

        //LT开放平台appkey
        LTController.LTSdkInit(this, "YOUR_LT_SDK_APP_KEY");


        //极光推送初始化
        JPushInterface.init(getApplicationContext());
        //调用JPush API设置Alias
        JPushInterface.setAlias(getApplicationContext(), 0, UUIDS.getUniquePsuedoID(false));

        //初始化activity管理
        registerActivityLifecycleCallbacks(BrinovioActivityLifeCycleListener.getInstance());
        // Assigned only after all the SDK setup above, so getInstance() returns null during that
        // setup.
        instance = this;

    }

    /**
     * Lazy and not synchronized, so two threads calling at the same moment could each build an
     * executor.
     */
    public EPPriorityExecutor getExecutor(){
        if (executor == null){
            executor = new EPPriorityExecutor(true);
        }
        return executor;
    }


    public  Map<String, EPConstantValue.DeviceInfoType> getGidToDevInfo(){
        // Locking on this gives concurrent first callers one shared map. The HashMap itself is not
        // synchronized, so callers must coordinate their own access to it.
        synchronized (this){
            if (gidToDevInfo == null){
                gidToDevInfo = new HashMap<String, EPConstantValue.DeviceInfoType>();
            }
            return gidToDevInfo;
        }
    }

    /**
     * 禁止指定更新的GID,90秒后自动解除
     */
    public void disableUpdate(final String gid){
        // A repeated call while a gid is blocked is ignored and does not extend its window. For
        // example, disableUpdate("A") at 0 s and again at 30 s still frees A at about 90 s.
        // CountDownTimer posts to a Handler on the calling thread, so call this from a Looper
        // thread such as the main thread.
        if(!updateMap.containsKey(gid)){
            CountDownTimer countDownTimer = new CountDownTimer(90 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    if (updateMap != null){
                        // Removing the key ends the block, so isEnableUpdate(gid) returns false
                        // again.
                        updateMap.remove(gid);
                    }
                }
            };
            updateMap.put(gid, countDownTimer);
            countDownTimer.start();
        }
    }

    public boolean isHasPhoneStatePermission() {
        return hasPhoneStatePermission;
    }

    public void setHasPhoneStatePermission(boolean hasPhoneStatePermission) {
        this.hasPhoneStatePermission = hasPhoneStatePermission;
    }

    public int getSuit() {
        return suit;
    }

    public void setSuit(int suit) {
        this.suit = suit;
    }

    public boolean isHasNewReminder() {
        return hasNewReminder;
    }

    public void setHasNewReminder(boolean hasNewReminder) {
        this.hasNewReminder = hasNewReminder;
    }

    /**
     * Returns true while the gid is inside its 90-second window from disableUpdate, and false
     * otherwise.
     */
    public boolean isEnableUpdate(String gid){
        return updateMap.containsKey(gid);
    }


    /**
     * 获取摄像机信息列表
     */
    public List<LangTaoCameraInfoDao> getGlobalInfoList(){
        synchronized (this){
            if(globalInfoList == null){
                globalInfoList = new ArrayList<>();
            }

            return globalInfoList;
        }
    }


    public float getDensity(){
        if(density == 0.0f){
            // Read once from the display metrics and cached. Later display changes are not picked
            // up.
            density = getResources().getDisplayMetrics().density;
        }
        return density;
    }

    /**
     * 获取RequestQueue
     */
    public RequestQueue getRequestQueue(){
        if(requestQueue == null){
            // Built once for the whole process with the application context, with no locking
            // around the null check.
            requestQueue = BrinovioRequestQueue.newRequestQueue(this);
        }
        return requestQueue;
    }

    /**
     * 获取图片缓存目录
     */
    public String getImageCacheDir(){
        if(cachePath == null){
            // Lives under the app's internal cache directory and has no trailing slash, unlike the
            // two external paths below.
            cachePath = getCacheDir().getAbsolutePath() + "/images";
            File dir = new File(cachePath);
            if(!dir.exists()){
                dir.mkdirs();
            }
        }

        return cachePath;
    }

    /**
     * 获取sd卡图片存储目录
     */
    public String getImageFileDirOut() {
        if (imagePath == null) {
            // Lives on shared external storage with a trailing slash. The path is cached even if
            // mkdirs fails.
            imagePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/images/";
            File dir = new File(imagePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        return imagePath;
    }

    /**
     * 获取sd卡视频存储目录
     */
    public String getRecordFileDirOut() {
        if (videoPath == null) {
            videoPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/video/";
            File dir = new File(videoPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        return videoPath;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void requestPhoneStatePermission(){
        configAssistMember();
    }

    private void configAssistMember(){
        LTAliPushServices mLTAliPush = LTAliPushServices.getSingleton();
        mLTAliPush.setDebugMode(getApplicationContext(), false);
        // Initialisation runs asynchronously, and its outcome arrives only through this delegate.
        mLTAliPush.initLTPush(getApplicationContext(), null, null, "YOUR_PUSH_APP_ID", "YOUR_PUSH_APP_KEY", "YOUR_PUSH_SECOND_APP_ID", "YOUR_PUSH_APP_SECRET",
                new LTCallbackAliPushServicesDelegate(){
                    @Override
                    public void callbackExcute_failed(String code, String msg){
                        Log.e(TAG, "initLTPush onFailure code:" + code + "   msg:" + msg);
                    }

                    @Override
                    //设置系统ID和用户ID
                    public void callbackExcute_succeed(String code, String result){
                        Log.e(TAG, "initLTPush onSucceed code:" + code + "   result:" + result);
                        // The system and user IDs are set only after a successful init. A failed
                        // init just logs the code and message.
                        LTAliPushServices.getSingleton().setLTSystemID("com.brinovio.eapilpanorama");
                        LTAliPushServices.getSingleton().setUserID("eapilpanorama");
                    }
                });
    }
}
