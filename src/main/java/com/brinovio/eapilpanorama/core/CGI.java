/*
 * Reads and writes camera settings on a network device over HTTP, and downloads and uploads a
 * device template. Settings reads and writes go through one shared Volley queue. Each settings
 * group is a CGIInfo subclass that builds its own query URL and fills its fields from the XML
 * reply, which XMLRequest turns into a pull parser. Template upload bypasses Volley: it writes a
 * hand-built multipart POST over a raw socket on a background thread. Every operation is
 * asynchronous, and its outcome arrives only through the OnGetInfoCallback or OnSetInfoCallback
 * passed in.
 */
package com.brinovio.eapilpanorama.core;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds only static entry points and nested types, so callers never create an instance; the one
 * piece of shared state is the lazily created request queue.
 */
public class CGI {

    public static final String TAG = "CGI";
    /**
     * getCGIInfo passes back the same CGIInfo instance it was given, getDevTemplate passes back
     * the raw response body as a String, and both pass null on any failure.
     */
    public interface OnGetInfoCallback {
        /**
         * 结果回调
         * @param info null此操作获取失败，如果获取成功为CGIInfo的子类或模板字符串
         */
        void OnResult(final Object info);
    }
    /**
     * The Volley-based setter reports from Volley's delivery thread, while setDevTemplate reports
     * from the worker thread it starts, so receivers must not assume the main thread.
     */
    public interface OnSetInfoCallback {
        /**
         * 结果回调
         * @param isSucceed 当前步骤是否成功完成
         */
        void OnResult(final boolean isSucceed);
    }

    /**
     * Created on first use by getDevTemplate, getCGIInfo or setCGIInfo and then reused; it is
     * built from the application context so the queue does not keep an Activity alive.
     */
    private static RequestQueue mVolleyRequestQueue = null;

    /**
     * The fresh ExposureInfo starts with every field at -1, and parse overwrites the fields the
     * reply contains before the object is handed to the callback.
     */
    public static void getExposureInfo(final Context context, final String ip, final OnGetInfoCallback cb) {
        getCGIInfo(context, ip, cb, new ExposureInfo());
    }

    /**
     * Only fields of exposureInfo that are not -1 end up in the request, so a caller can change
     * one setting by filling just that field on a new instance.
     */
    public static void setExposureInfo(final Context context, final String ip, final ExposureInfo exposureInfo, final OnSetInfoCallback cb) {
        setCGIInfo(context, ip, cb, exposureInfo);
    }

    public static void getImageInfo(final Context context, final String ip, final OnGetInfoCallback cb) {
        getCGIInfo(context, ip, cb, new ImageInfo());
    }

    public static void setImageInfo(final Context context, final String ip, final ImageInfo imageInfo, final OnSetInfoCallback cb) {
        setCGIInfo(context, ip, cb, imageInfo);
    }

    /**
     * Fetches the template as plain text from port 10081 rather than the CGI path, and the body is
     * passed to the callback unchanged, with no parsing.
     */
    public static void getDevTemplate(Context context, final String ip, final OnGetInfoCallback cb) {
        final String url = "http://" + ip + ":10081/elvisionInfo.txt";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        // The try also covers the callback itself, so if the receiver throws while
                        // handling the body it is called a second time with null.
                        try {
                            cb.OnResult(response);
                        } catch (Exception e) {
                            Log.e(TAG, "onResponse Exception(" + url + "):" + (e == null? "null" : e.toString()));
                            cb.OnResult(null);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Log.e(TAG, "onErrorResponse(" + url + "):" + (error == null? "null" : error.toString()));
                cb.OnResult(null);
            }
        }) {
            // Every request carries a Basic Authorization header built from fixed credentials;
            // NO_WRAP keeps Base64 from adding a newline, which would break the header line.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                String creds = String.format("%s:%s", "admin", "admin");
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }
        };
                // The same null check appears in all three Volley paths; whichever runs first
                // creates and starts the queue, and later calls only add requests to it.
                if (mVolleyRequestQueue == null) {
                    mVolleyRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
                    mVolleyRequestQueue.start();
                }
                mVolleyRequestQueue.add(stringRequest);
    }

    /**
     * The object t does two jobs: it builds the request URL and it receives the parsed values, so
     * the object the caller gets back is exactly the one passed in.
     */
    public static <T extends CGIInfo> void getCGIInfo(final Context context, final String ip,
                                                      final OnGetInfoCallback cb, final T t) {
        XMLRequest xmlRequest = new XMLRequest(Request.Method.GET, t.getGetUrl(ip),
                new Response.Listener<XmlPullParser>() {
                    @Override
                    public void onResponse(final XmlPullParser response) {
                        try {
                            // parse returns false when the reply's result element has a code other
                            // than 200, and that case is reported as null just like a network
                            // error.
                            if (t.parse(response)) {
                                cb.OnResult(t);
                            } else {
                                cb.OnResult(null);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "onResponse Exception(" + t.getGetUrl(ip) + "):" + (e == null? "null" : e.toString()));
                            cb.OnResult(null);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Log.e(TAG, "onErrorResponse(" + t.getGetUrl(ip) + "):" + (error == null? "null" : error.toString()));
                cb.OnResult(null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                String creds = String.format("%s:%s", "admin", "admin");
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }
        };
        if (mVolleyRequestQueue == null) {
            mVolleyRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
            mVolleyRequestQueue.start();
        }
        mVolleyRequestQueue.add(xmlRequest);
    }

    /**
     * Writes are also sent as GET requests, with the new values carried in the query string from
     * getSetUrl; success is judged only by parsing the device's XML reply.
     */
    public static <T extends CGIInfo> void setCGIInfo(final Context context, final String ip,
                                                      final OnSetInfoCallback cb, final T t) {
        XMLRequest xmlRequest = new XMLRequest(Request.Method.GET, t.getSetUrl(ip),
                new Response.Listener<XmlPullParser>() {
                    @Override
                    public void onResponse(XmlPullParser response) {
                        try {
                            // Parsing the reply overwrites t's fields and code with whatever the
                            // device sends back, so after the call the caller's object shows the
                            // reply, not the values it sent.
                            if (t.parse(response)) {
                                cb.OnResult(true);
                            } else {
                                cb.OnResult(false);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "onResponse Exception(" + t.getSetUrl(ip) + "):" + (e == null? "null" : e.toString()));
                            cb.OnResult(false);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse(" + t.getSetUrl(ip) + "):" + (error == null? "null" : error.toString()));
                cb.OnResult(false);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                String creds = String.format("%s:%s", "admin", "admin");
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }
        };

        if (mVolleyRequestQueue == null) {
            mVolleyRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
            mVolleyRequestQueue.start();
        }
        mVolleyRequestQueue.add(xmlRequest);
    }

    /**
     * Runs on a new thread because the upload uses blocking socket I/O, which Android does not
     * allow on the main thread; the callback fires on that worker thread.
     */
    public static void setDevTemplate(Context context, final String ip, final String template,
                                      final OnSetInfoCallback cb) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                cb.OnResult(setDevTemplateInternal(ip, template));
            }
        });
        thread.start();
    }

    // Uploads the template over a raw socket; succeeds once the response's status line has code 200
    private static boolean setDevTemplateInternal(String ip, String template) {
        Socket socket = null;
        OutputStream outputStream = null;
        PrintWriter writer = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        String line = null;
        try {
            socket = new Socket();
            // Connects to port 80 with a 5 second connect limit; a connect failure throws, is
            // logged below, and the method returns false.
            socket.connect(new InetSocketAddress(ip,80),5*1000);
            // With a 5 second read limit, a device that sends nothing makes readLine throw
            // SocketTimeoutException, which is caught and turns into a false result.
            socket.setSoTimeout(5*1000);
            outputStream = socket.getOutputStream();
            writer = new PrintWriter(outputStream);
            writer.print(getConent(template));
            writer.flush();
            // Half-closing the output tells the device the request is complete while keeping the
            // input side open to read its status line.
            socket.shutdownOutput();
            inputStream = socket.getInputStream();
            inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader);
            String info = "";
            // Worked case: a first line "HTTP/1.1 200 OK" matches at once; a first line "HTTP/1.1
            // 401 Unauthorized" fails, and every later line is added after it, so the joined text
            // can never match.
            while ((line = reader.readLine()) != null) {
                info += line;
                // Lines are joined with no separator and checked after each read; only a status
                // line with code 200 counts. Otherwise the loop ends at EOF or at the read timeout.
                if (info.matches("HTTP/\\d\\.\\d 200( .*)?")){
                    return true;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "", ex);
        } finally {
            // Each stream is closed on its own and any IOException is ignored, so a failure
            // closing one does not stop the rest from closing, and the socket is closed last.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
            if (writer != null) {
                writer.close();
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
        // Reached on an exception, or when the device closes the connection without a 200 status
        // line.
        return false;
    }

    // Builds a raw multipart/form-data HTTP POST carrying the template as the uploaded file
    private static String getConent(String template) {
        // The fixed boundary separates the form parts; the multipart format requires that this
        // string not appear inside the template, or the device would split the file early.
        String boundary = "---------------------------7e13c02d708d2";
        // The closing delimiter adds a trailing "--" after the boundary to mark the end of the
        // multipart body.
        String http_tail ="\r\n--" + boundary + "--\r\n";
        // Sends two plain form fields, language and type, and then the header of the file part;
        // the template text follows directly after the blank line that ends this block.
        String http_body = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"language\"\r\n\r\ncn\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"type\"\r\n\r\nelinfo\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"fileName\"; filename=brinovio.elinfo\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n";
        // Content-Length adds up the tail, the body prefix and the template and leaves out these
        // header lines, since HTTP counts only the bytes after the blank line that ends the
        // header.
        String http_header = "POST /form/upload HTTP/1.1\r\n"
                + "Accept: text/html, application/xhtml+xml, */*\r\n"
                + "Content-Type: multipart/form-data; boundary=" + boundary + "\r\n"
                + "Content-Length: " + (http_tail.length() + http_body.length() + template.length()) + "\r\n"
                + "Connection: keep-alive\r\n"
                + "Authorization: Basic YWRtaW46\r\n\r\n";
        // The order header, body prefix, template, tail must match the sum used for Content-Length
        // above.
        return http_header + http_body + template + http_tail;
    }




    /**
     * Exercises both template paths against a fixed device address; both calls are asynchronous,
     * so the two results can be logged in either order.
     */
    public static void test(Context context) {
        CGI.getDevTemplate(context, "192.168.31.55", new CGI.OnGetInfoCallback() {
            @Override
            public void OnResult(final Object info) {
                if (info != null) {
                    String template = (String)info;
                    Log.e(TAG, "getDevTemplate isSucceed:" + template);
                } else {
                    Log.e(TAG, "getDevTemplate failed");
                }
            }
        });
        // Uploads a fixed template string; a true result only means the device's status line
        // reported 200.
        CGI.setDevTemplate(context, "192.168.31.55", "6c0ca87ff17b22a3c4a1967b41f6c000e79e6deda8e54c2d71b0000eb28e5d0580cc1b86767ee74e441409a2984f8ac9aeb5998e1dc1a5aff3e6e78f9b3179720e2e15d03509dbfad47407982bc49d6a4a7aee9e217d456fe7738f161bd0f580242b9d2dfbd92f103a5ba8e43e7e8d6b0fe45d5ece249c5a9899172f47529919225a28610db035cd69f8b8d7fba87519f9f7cad1e197934f475cceb5a83651a35486371ffb3404f811f679db6787e2a65195558a3340344d9ad6f538a7e125effcba50a31fc8a12026d1f9c1f6d9fc0fa37c3a44fedba3197b450f747a447af2054e9b8fe515fb320ab1b94b3170e501b1cc12821f2490030a59820b8cfe0f31850054165dbfcf53000c12bdf66fa50e008abac5b4e317b4d65ddf6d690dd0eba3070553108fa34c03684fb6e7055cca4ca2eb8f164a28ada2f324217b636eb53ee2badda96adefaebc673fb0ef03da280d288b2fbef454fa9f6c36cd7d5086968e356900f562bfd8689edfca931cea7022b65b7fae61a5f0451d16f10e38cee6cc1fda65f26c23a46cab6e16ab8900500a5495fdab51d3f71093c4c6d71ea916b54da601660a3923ef8c4ed7b8766da5317c3ec30b3d3e836339bb69bde2463c69286113003879709a2eb87c4064c6b51e761388d9ab6337491bd0f93e8cea1b0da7faee54ec5dc2050215ddc41c04f", new CGI.OnSetInfoCallback() {
            @Override
            public void OnResult(boolean isSucceed) {
                if (isSucceed) {
                    Log.e(TAG, "setDevTemplate isSucceed");
                } else {
                    Log.e(TAG, "setDevTemplate failed");
                }
            }
        });
    }

    /**
     * Request type that hands listeners an XmlPullParser already set on the whole response body
     * and sitting at the start of the document, which is what each CGIInfo.parse expects.
     */
    public static class XMLRequest extends Request<XmlPullParser> {
        private Response.Listener<XmlPullParser> mListener;

        /**
         * The listener is kept so deliverResponse can pass it the parser; the error listener goes
         * to Volley's base class, which routes network and parse failures to it.
         */
        public XMLRequest(int method, String url, Response.Listener<XmlPullParser> listener, Response.ErrorListener errolistener) {
            super(method, url, errolistener);
            this.mListener = listener;
        }

        public XMLRequest(int method, String url,Response.ErrorListener listener) {
            super(method, url, listener);
        }

        /**
         * Runs on a Volley worker thread, decodes the bytes with the charset from the response's
         * Content-Type header, and reads the cache headers so Volley can cache the entry.
         */
        @Override
        protected Response<XmlPullParser> parseNetworkResponse(NetworkResponse response) {
            try {
                String xmlString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xmlPullParser = factory.newPullParser();
                xmlPullParser.setInput(new StringReader(xmlString));
                return Response.success(xmlPullParser,
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (XmlPullParserException e) {
                return Response.error(new ParseError(e));
            }
        }

        /**
         * Volley calls this on its delivery thread after a successful parse; the parser is then
         * consumed by CGIInfo.parse inside the caller's listener.
         */
        @Override
        protected void deliverResponse(XmlPullParser response) {
            mListener.onResponse(response);
        }

    }

    /**
     * Subclasses use -1 as the "not set" value in every field, which getSetUrl depends on to leave
     * those parameters out of the query.
     */
    public static abstract class CGIInfo {
        /**
         * CGI获取接口,子类需要实现
         */
        public abstract String getGetUrl(final String ip);
        /**
         * CGI设置接口,子类需要实现
         */
        public abstract String getSetUrl(final String ip);
        /**
         * CGI获取成功后对数据进行解析,子类需要实现
         */
        public abstract boolean parse(XmlPullParser xmlPullparse) throws Exception;

        protected String getBaseUrl(final String ip) {
            return "http://" + ip + "/cgi/";
        }

        /**
         * Moves forward from the current element to the next int start tag anywhere later in the
         * document and parses its text; for <Hue><int>40</int></Hue> it returns 40. If the
         * document ends first it returns -1, and an empty int element makes parseInt throw.
         */
        public int getXmlNextOneIntTagValue(XmlPullParser xmlPullParser) throws Exception {
            int eventTyep = xmlPullParser.next();
            while (eventTyep != XmlPullParser.END_DOCUMENT) {
                switch(eventTyep) {
                    case XmlPullParser.START_TAG:
                        if (xmlPullParser.getName().equals("int")) {
                            // Moves from the int start tag onto its text event; the events it
                            // skips are not seen again by the calling parse loop.
                            xmlPullParser.next();
                            return Integer.parseInt(xmlPullParser.getText());
                        }
                }
                eventTyep = xmlPullParser.next();
            }
            return -1;
        }
        /**
         * Holds the code attribute of the last result element parsed and stays -1 if the reply had
         * none.
         */
        public int code = -1;
    }

    /**
     * Each field maps to a query parameter and an XML element of the same name in the ExposureInfo
     * group.
     */
    public static class ExposureInfo extends CGIInfo {
        @Override
        public String getGetUrl(String ip) {
            return getBaseUrl(ip) + "camera_get?Channel=1&Group=ExposureInfo";
        }

        /**
         * Builds the query from fields that are not -1, in a fixed order. Example: with only
         * ExposureMode=2 set, the result ends in
         * "camera_set?Channel=1&Group=ExposureInfo&ExposureMode=2". A value of -1 can never be
         * sent, because it is the marker for an unset field.
         */
        @Override
        public String getSetUrl(String ip) {
            String parms = "";
            if (ExposureMode != -1) {
                parms += ("&ExposureMode="+ExposureMode);
            }
            if (ScenceSelect != -1) {
                parms += ("&ScenceSelect="+ScenceSelect);
            }
            if (SlowShutter != -1) {
                parms += ("&SlowShutter="+SlowShutter);
            }
            if (AGCMax != -1) {
                parms += ("&AGCMax="+AGCMax);
            }
            if (AGCManual != -1) {
                parms += ("&AGCManual="+AGCManual);
            }
            if (ShutterMax != -1) {
                parms += ("&ShutterMax="+ShutterMax);
            }
            if (ShutterManual != -1) {
                parms += ("&ShutterManual="+ShutterManual);
            }
            if (ICRSwitch != -1) {
                parms += ("&ICRSwitch="+ICRSwitch);
            }
            if (ICREnable != -1) {
                parms += ("&ICREnable="+ICREnable);
            }
            if (ICRTimer != -1) {
                parms += ("&ICRTimer="+ICRTimer);
            }
            if (ICRC2BThr != -1) {
                parms += ("&ICRC2BThr="+ICRC2BThr);
            }
            if (ICRB2CThr != -1) {
                parms += ("&ICRB2CThr="+ICRB2CThr);
            }
            if (ColorMode != -1) {
                parms += ("&ColorMode="+ColorMode);
            }
            if (HLCSwitch != -1) {
                parms += ("&HLCSwitch="+HLCSwitch);
            }
            if (BLCSwitch != -1) {
                parms += ("&BLCSwitch="+BLCSwitch);
            }
            if (ELCLevel != -1) {
                parms += ("&ELCLevel="+ELCLevel);
            }
            return getBaseUrl(ip) + "camera_set?Channel=1&Group=ExposureInfo" + parms;
        }

        /**
         * Walks every event until the end of the document. Tags it does not know are ignored, so
         * one reply can carry extra elements. The method returns false only when a result code
         * other than 200 is found, so a reply with no result element at all still counts as
         * success.
         */
        @Override
        public boolean parse(XmlPullParser xmlPullparse) throws Exception {
            int eventTyep = xmlPullparse.getEventType();
            boolean isSuccess = true;
            while (eventTyep != XmlPullParser.END_DOCUMENT) {
                switch (eventTyep) {
                    case XmlPullParser.START_TAG:
                        if (xmlPullparse.getName().equals("result")) {
                            // getAttributeValue returns null when the code attribute is missing,
                            // and parseInt then throws, which the callers report as a failure.
                            code = Integer.parseInt(xmlPullparse.getAttributeValue(null, "code"));
                            if (code != 200) {
                                return false;
                            }
                        } else if (xmlPullparse.getName().equals("ExposureMode")) {
                            // Each known element reads its value through getXmlNextOneIntTagValue,
                            // so the value must be wrapped in an int child element, or the next
                            // int in the document is taken instead.
                            ExposureMode = getXmlNextOneIntTagValue(xmlPullparse);
                        }  else if (xmlPullparse.getName().equals("ScenceSelect")) {
                            ScenceSelect = getXmlNextOneIntTagValue(xmlPullparse);
                        }  else if (xmlPullparse.getName().equals("SlowShutter")) {
                            SlowShutter = getXmlNextOneIntTagValue(xmlPullparse);
                        }  else if (xmlPullparse.getName().equals("AGCMax")) {
                            AGCMax = getXmlNextOneIntTagValue(xmlPullparse);
                        }  else if (xmlPullparse.getName().equals("AGCManual")) {
                            AGCManual = getXmlNextOneIntTagValue(xmlPullparse);
                        }  else if (xmlPullparse.getName().equals("ShutterMax")) {
                            ShutterMax = getXmlNextOneIntTagValue(xmlPullparse);
                        }  else if (xmlPullparse.getName().equals("ShutterManual")) {
                            ShutterManual = getXmlNextOneIntTagValue(xmlPullparse);
                        }  else if (xmlPullparse.getName().equals("ICRSwitch")) {
                            ICRSwitch = getXmlNextOneIntTagValue(xmlPullparse);
                        }  else if (xmlPullparse.getName().equals("ICREnable")) {
                            ICREnable = getXmlNextOneIntTagValue(xmlPullparse);
                        }  else if (xmlPullparse.getName().equals("ICRTimer")) {
                            ICRTimer = getXmlNextOneIntTagValue(xmlPullparse);
                        }  else if (xmlPullparse.getName().equals("ICRC2BThr")) {
                            ICRC2BThr = getXmlNextOneIntTagValue(xmlPullparse);
                        }  else if (xmlPullparse.getName().equals("ICRB2CThr")) {
                            ICRB2CThr = getXmlNextOneIntTagValue(xmlPullparse);
                        }  else if (xmlPullparse.getName().equals("ColorMode")) {
                            ColorMode = getXmlNextOneIntTagValue(xmlPullparse);
                        }
                        else if (xmlPullparse.getName().equals("HLCSwitch")) {
                            HLCSwitch = getXmlNextOneIntTagValue(xmlPullparse);
                        }
                        else if (xmlPullparse.getName().equals("BLCSwitch")) {
                            BLCSwitch = getXmlNextOneIntTagValue(xmlPullparse);
                        }
                        else if (xmlPullparse.getName().equals("ELCLevel")) {
                            ELCLevel = getXmlNextOneIntTagValue(xmlPullparse);
                        }
                        // Fields absent from the reply keep their earlier values, which is -1 on a
                        // fresh instance.
                        break;
                }
                eventTyep = xmlPullparse.next();
            }
            return isSuccess;
        }
        //0 AUTO
        //1 Fullauto
        //2 Indoor
        //3 Outdoor
        //4 Street
        public int ExposureMode = -1;
        //0 Night
        //1 Normal
        public int ScenceSelect = -1;
        // 0:disable
        // 1:enable
        public int SlowShutter = -1;
        // 0:disable
        // 1:enable
        public int AGCMax = -1;
        /**
         * Fields without value notes hold whatever integer the device reports; at -1 they are left
         * out of the set URL.
         */
        public int AGCManual = -1;
        public int ShutterMax = -1;
        public int ShutterManual = -1;
        // 0:disable
        // 1:enable
        public int ICRSwitch = -1;
        // 0:Auto
        // 1:Timer
        // 2:COLOR
        // 3:B/W
        public int ICREnable = -1;
        public int ICRTimer = -1;
        public int ICRC2BThr = -1;
        public int ICRB2CThr = -1;
        // 0:Auto
        // 1:Manual
        public int ColorMode = -1;
        // 0:disable
        // 1:enable
        public int HLCSwitch = -1;
        public int BLCSwitch = -1;
        public int ELCLevel = -1;
    }

    /**
     * Same pattern as ExposureInfo but for the ImageInfo group, using the image_get and image_set
     * paths.
     */
    public static class ImageInfo extends CGIInfo  {
        @Override
        public String getGetUrl(String ip) {
            return getBaseUrl(ip) + "image_get?Channel=1&Group=ImageInfo";
        }

        /**
         * Example: with Brightness=50 and Gamma=1 set, the URL ends in
         * "image_set?Channel=1&Group=ImageInfo&Brightness=50&Gamma=1", because parameters follow
         * field order, not the order they were set.
         */
        @Override
        public String getSetUrl(String ip) {
            String parms = "";
            if (Format != -1) {
                parms += ("&Format="+Format);
            }
            if (Hue != -1) {
                parms += ("&Hue="+Hue);
            }
            if (Brightness != -1) {
                parms += ("&Brightness="+Brightness);
            }
            if (Saturation != -1) {
                parms += ("&Saturation="+Saturation);
            }
            if (Contrast != -1) {
                parms += ("&Contrast="+Contrast);
            }
            if (Sharpness != -1) {
                parms += ("&Sharpness="+Sharpness);
            }
            if (Denoise != -1) {
                parms += ("&Denoise="+Denoise);
            }
            if (Gamma != -1) {
                parms += ("&Gamma="+Gamma);
            }
            return getBaseUrl(ip) + "image_set?Channel=1&Group=ImageInfo" + parms;
        }

        /**
         * Same scan as ExposureInfo.parse: a result code other than 200 stops it with false,
         * unknown tags are skipped, and known tags read the next int value.
         */
        @Override
        public boolean parse(XmlPullParser xmlPullparse) throws Exception  {
            int eventTyep = xmlPullparse.getEventType();
            boolean isSuccess = true;
            while (eventTyep != XmlPullParser.END_DOCUMENT) {
                switch (eventTyep) {
                    case XmlPullParser.START_TAG:
                        if (xmlPullparse.getName().equals("result")) {
                            code = Integer.parseInt(xmlPullparse.getAttributeValue(null, "code"));
                            if (code != 200) {
                                return false;
                            }
                        } else if (xmlPullparse.getName().equals("Format")) {
                            Format = getXmlNextOneIntTagValue(xmlPullparse);
                        } else if (xmlPullparse.getName().equals("Hue")) {
                            Hue = getXmlNextOneIntTagValue(xmlPullparse);
                        } else if (xmlPullparse.getName().equals("Brightness")) {
                            Brightness = getXmlNextOneIntTagValue(xmlPullparse);
                        } else if (xmlPullparse.getName().equals("Saturation")) {
                            Saturation = getXmlNextOneIntTagValue(xmlPullparse);
                        } else if (xmlPullparse.getName().equals("Contrast")) {
                            Contrast = getXmlNextOneIntTagValue(xmlPullparse);
                        } else if (xmlPullparse.getName().equals("Sharpness")) {
                            Sharpness = getXmlNextOneIntTagValue(xmlPullparse);
                        } else if (xmlPullparse.getName().equals("Denoise")) {
                            Denoise = getXmlNextOneIntTagValue(xmlPullparse);
                        } else if (xmlPullparse.getName().equals("Gamma")) {
                            Gamma = getXmlNextOneIntTagValue(xmlPullparse);
                        }
                        break;
                }
                eventTyep = xmlPullparse.next();
            }
            return isSuccess;
        }
        public int Format = -1;//; 0:25Hz/P
        //; 1:30Hz/P
        //; 2:25Hz/I1
        //; 3:30Hz/I1
        //; 4:25Hz/I2
        //; 5:30Hz/I2
        public int Hue = -1;
        /**
         * Like Hue, these are sent only when not -1 and are filled from the reply's matching
         * elements.
         */
        public int Brightness = -1;
        public int Saturation = -1;
        public int Contrast = -1;
        public int Sharpness = -1;
        public int Denoise = -1;
        public int Gamma = -1;
    }
}
