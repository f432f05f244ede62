// Stand-in for the Bugly crash-report SDK (com.tencent.bugly): a plain stand-in that records the
// app id it was started with and reports nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

    public static String appId;

    public static void initCrashReport(Context context, String appId, boolean debug) {
        CrashReport.appId = appId;
    }
}
