/*
 * A Volley request that sends an optional JSON string as the body, parses the reply with Gson into
 * an instance of clazz, and hands the result to a listener that also receives errors. Volley calls
 * parseNetworkResponse off the main thread and deliverResponse on it, and one shared Gson serves
 * all requests.
 */
package org.brinovio.master.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 请求体为 JSON, 用 Gson 把应答解析为 clazz 的请求
 */
public class BrinovioGsonRequest<T> extends Request<T> {

    private static final Gson gson = new Gson();
    private final Class<T> clazz;
    private final String body;
    private final BrinovioUIDataListener<T> listener;
    private final Map<String, String> headers;

    public BrinovioGsonRequest(int method, String url, String body, Class<T> clazz,
                               BrinovioUIDataListener<T> listener, Map<String, String> headers) {
        // Passing the listener to super registers it as the error listener, so network and parse
        // failures reach onErrorResponse.
        super(method, url, listener);
        this.clazz = clazz;
        this.body = body;
        this.listener = listener;
        this.headers = headers;
    }

    /**
     * GET 请求
     */
    public BrinovioGsonRequest(String url, Class<T> clazz, String body,
                               BrinovioUIDataListener<T> listener, Map<String, String> headers) {
        // The argument order here (url, clazz, body) differs from the main constructor's (url,
        // body, clazz).
        this(Method.GET, url, body, clazz, listener, headers);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null map means no extra headers.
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
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset from the Content-Type header, or UTF-8 when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Any decoding or JSON failure becomes a ParseError instead of an exception on the
            // network thread.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
