/*
 * Joins Volley's success and error callbacks so that one object can be passed as both.
 */
package org.brinovio.master.http;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * 网络请求的界面回调, 在主线程执行
 */
public interface BrinovioUIDataListener<T> extends Response.Listener<T>, Response.ErrorListener {

    @Override
    void onResponse(T response);

    @Override
    void onErrorResponse(VolleyError error);
}
