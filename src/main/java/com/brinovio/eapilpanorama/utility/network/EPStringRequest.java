/*
 * Sends a request through BrinovioGsonRequest but overrides response parsing to hand back the raw
 * body as a String.
 */
package com.brinovio.eapilpanorama.utility.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.brinovio.master.http.BrinovioGsonRequest;
import org.brinovio.master.http.BrinovioUIDataListener;

/**
 * 应答为字符串的请求, 可带 JSON 请求体与请求头 (应答不经 Gson, 按 UTF-8 原样交出)
 */
public class EPStringRequest extends BrinovioGsonRequest<String> {

    public EPStringRequest(int method, String url, String body, BrinovioUIDataListener<String> listener,
                           Map<String, String> headers) {
        super(method, url, body, String.class, listener, headers);
    }

    public EPStringRequest(int method, String url, BrinovioUIDataListener<String> listener, Map<String, String> headers) {
        // The body-less form forwards null as the body.
        this(method, url, null, listener, headers);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Always decodes as UTF-8 and ignores any charset in the Content-Type header.
        String text = new String(response.data, StandardCharsets.UTF_8);
        // Cache metadata still comes from the response headers, so Volley's usual caching rules
        // apply.
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }
}
