/*
 * Keeps a list of open activities and, separately, the one marked current, in one synchronized
 * singleton. Callers push and remove activities as they come and go; the pop methods finish
 * matching activities and take them off the list.
 */
package org.brinovio.master.core;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity 栈管理
 */
public class EPActivityManager {

    private static EPActivityManager instance;
    private final List<Activity> activityStack = new ArrayList<>();
    private Activity currentActivity;

    public static synchronized EPActivityManager getActivityManager() {
        if (instance == null) {
            instance = new EPActivityManager();
        }
        return instance;
    }

    public synchronized void pushActivity(Activity activity) {
        activityStack.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        activityStack.remove(activity);
        // Only clears the current activity when it is the one removed.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    public synchronized void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * 当前显示的 Activity, 没有时为 null
     */
    public synchronized Activity getCurrentActivity() {
        return currentActivity;
    }

    public synchronized void popActivityByClass(Class<?> cls) {
        // Loops over a copy because entries are removed inside the loop; the class must match
        // exactly, so subclasses stay.
        for (Activity activity : new ArrayList<>(activityStack)) {
            if (activity.getClass().equals(cls)) {
                activity.finish();
                activityStack.remove(activity);
            }
        }
    }

    public synchronized void popAllActivity() {
        for (Activity activity : new ArrayList<>(activityStack)) {
            activity.finish();
        }
        activityStack.clear();
        currentActivity = null;
    }

    public synchronized void popAllActivityExceptOne(Class<?> cls) {
        for (Activity activity : new ArrayList<>(activityStack)) {
            // Every instance of cls stays, e.g. two open activities of that class both remain.
            if (!activity.getClass().equals(cls)) {
                activity.finish();
                activityStack.remove(activity);
            }
        }
    }
}
