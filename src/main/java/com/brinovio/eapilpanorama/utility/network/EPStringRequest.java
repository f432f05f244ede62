package com.brinovio.eapilpanorama.utility.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.brinovio.master.http.BrinovioUIDataListener;

/**
 * 应答为字符串的请求, 可带 JSON 请求体与请求头
 */
public class EPStringRequest extends Request<String> {

    private final String body;
    private final BrinovioUIDataListener<String> listener;
    private final Map<String, String> headers;

    public EPStringRequest(int method, String url, String body, BrinovioUIDataListener<String> listener,
                           Map<String, String> headers) {
        super(method, url, listener);
        this.body = body;
        this.listener = listener;
        this.headers = headers;
    }

    public EPStringRequest(int method, String url, BrinovioUIDataListener<String> listener, Map<String, String> headers) {
        this(method, url, null, listener, headers);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : new HashMap<String, String>();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String text = new String(response.data, StandardCharsets.UTF_8);
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
