/*
 * Passes activity lifecycle events to EPActivityManager. A created activity is pushed and made
 * current, a resumed one is made current again, and a destroyed one is removed; the other
 * callbacks do nothing. The listener receives events only once it is registered with the
 * Application, and getInstance lazily creates the one shared listener.
 */
package com.brinovio.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.brinovio.master.core.EPActivityManager;

/**
 * 记录 Activity 栈与当前 Activity
 */
public class BrinovioActivityLifeCycleListener implements Application.ActivityLifecycleCallbacks {

    private static BrinovioActivityLifeCycleListener instance;

    public static synchronized BrinovioActivityLifeCycleListener getInstance() {
        if (instance == null) {
            instance = new BrinovioActivityLifeCycleListener();
        }
        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        EPActivityManager.getActivityManager().pushActivity(activity);
        EPActivityManager.getActivityManager().setCurrentActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // onActivityCreated runs once per activity instance. When the user returns to an activity
        // that was below another, only this call marks it current again.
        EPActivityManager.getActivityManager().setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        EPActivityManager.getActivityManager().removeActivity(activity);
    }
}
