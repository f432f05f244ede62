// Stand-in for the MobSDK initialiser (com.mob.MobSDK): a plain stand-in that does nothing.
package com.mob;

import android.content.Context;

public class MobSDK {

    public static void init(Context context, String appKey, String appSecret) {
    }
}
