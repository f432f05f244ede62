/*
 * Sets an activity's status bar to the theme color. setStatusBarColor needs API 21 and
 * getColor(int, Theme) needs API 23.
 */
package com.brinovio.eapilpanorama.utility.utils;

import android.app.Activity;

import com.brinovio.eapilpanorama.R;

/**
 * 状态栏设置: 状态栏使用主题色
 */
public class EPNavHelpUtils {

    public static void initState(Activity activity) {
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.ep_theme_color, null));
    }
}
