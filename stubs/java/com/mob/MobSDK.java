// Stand-in for the MobSDK initialiser (com.mob.MobSDK): a plain stand-in that keeps the app key and
// the context for the ShareSDK stand-in.
package com.mob;

import android.content.Context;

public class MobSDK {

    private static Context context;
    private static String appKey;

    public static void init(Context context, String appKey, String appSecret) {
        MobSDK.context = context.getApplicationContext();
        MobSDK.appKey = appKey;
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppkey() {
        return appKey;
    }
}
