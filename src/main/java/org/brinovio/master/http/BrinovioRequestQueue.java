/*
 * Builds a new, started Volley queue on each call, using the application context so no Activity is
 * held.
 */
package org.brinovio.master.http;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * 应用的 Volley 请求队列
 */
public class BrinovioRequestQueue {

    public static RequestQueue newRequestQueue(Context context) {
        return Volley.newRequestQueue(context.getApplicationContext());
    }
}
