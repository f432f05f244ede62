// Stand-in for the camera's LAN web interface that core/CGI.java calls: /cgi/camera_get, camera_set,
// image_get, image_set (XML, Basic auth admin:admin) and POST /form/upload (multipart lens template) on
// port 80, and GET /elvisionInfo.txt (the lens template) on port 10081, on the loopback address named by
// system property camera.lan.ip (default 127.0.0.2). It answers for Cameras.lanCamera().
package stubs.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class CameraLan {
    private static boolean started;

    private CameraLan() {}

    /** Starts both listeners once (later calls do nothing). */
    public static synchronized void start() {
        if (started) return;
        started = true;
        // Started from a daemon thread so that the servers' own threads are daemons too.
        Thread t = new Thread(() -> {
            try {
                HttpServer web = HttpServer.create(new InetSocketAddress(Cameras.lanIp(), 80), 0);
                web.createContext("/cgi/", CameraLan::cgi);
                web.createContext("/form/upload", CameraLan::upload);
                web.setExecutor(Executors.newCachedThreadPool(CameraLan::daemon));
                web.start();
                HttpServer file = HttpServer.create(new InetSocketAddress(Cameras.lanIp(), 10081), 0);
                file.createContext("/elvisionInfo.txt", CameraLan::template);
                file.setExecutor(Executors.newCachedThreadPool(CameraLan::daemon));
                file.start();
            } catch (IOException e) {
                System.err.println("CameraLan: cannot listen on " + Cameras.lanIp() + ": " + e);
            }
        });
        t.setDaemon(true);
        t.start();
        try { t.join(); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "camera-lan");
        t.setDaemon(true);
        return t;
    }

    private static void cgi(HttpExchange ex) throws IOException {
        try {
            Camera cam = Cameras.lanCamera();
            if (cam == null) { send(ex, 503, "text/plain", "no camera"); return; }
            if (!authorized(ex, false)) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"camera\"");
                send(ex, 401, "text/plain", "unauthorized");
                return;
            }
            String action = ex.getRequestURI().getPath().substring("/cgi/".length());
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String group = q.remove("Group"), channel = q.remove("Channel");
            boolean camGroup = action.startsWith("camera_"), get = action.endsWith("_get");
            boolean known = (camGroup || action.startsWith("image_")) && (get || action.endsWith("_set"));
            int code = 200;
            String msg = null;
            if (!known) code = 404;
            else if (!"1".equals(channel) || !(camGroup ? "ExposureInfo" : "ImageInfo").equals(group)) code = 400;
            else if (!get) msg = cam.cgiSet(group, q);
            else if (!q.isEmpty()) msg = "get takes no values";
            if (msg != null) code = 400;
            StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n");
            x.append("<result code=\"").append(code).append("\">").append(msg == null ? "" : esc(msg)).append("</result>\n");
            if (code == 200) {
                x.append('<').append(group).append(">\n");
                for (Map.Entry<String, Integer> e : cam.cgiGroup(group).entrySet())
                    x.append('<').append(e.getKey()).append("><int>").append(e.getValue()).append("</int></").append(e.getKey()).append(">\n");
                x.append("</").append(group).append(">\n");
            }
            x.append("</response>\n");
            send(ex, 200, "text/xml; charset=UTF-8", x.toString());
        } finally {
            ex.close();
        }
    }

    private static void template(HttpExchange ex) throws IOException {
        try {
            Camera cam = Cameras.lanCamera();
            if (cam == null) send(ex, 404, "text/plain", "no camera");
            else send(ex, 200, "text/plain; charset=UTF-8", cam.getTemplate());
        } finally {
            ex.close();
        }
    }

    /** multipart/form-data with fields language, type (=elinfo) and the file part fileName. */
    private static void upload(HttpExchange ex) throws IOException {
        try {
            Camera cam = Cameras.lanCamera();
            if (!"POST".equals(ex.getRequestMethod()) || cam == null) { send(ex, 404, "text/plain", "not found"); return; }
            if (!authorized(ex, true)) { send(ex, 401, "text/plain", "unauthorized"); return; }
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            int bi = ct == null ? -1 : ct.indexOf("boundary=");
            if (bi < 0) { send(ex, 400, "text/plain", "no boundary"); return; }
            String boundary = ct.substring(bi + 9).trim();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            // RFC 2046: text before the first delimiter line is a preamble, no part; the close delimiter ends the body
            int first = body.startsWith("--" + boundary + "\r\n") ? 0 : body.indexOf("\r\n--" + boundary + "\r\n");
            if (first < 0 || !body.contains("\r\n--" + boundary + "--")) {
                send(ex, 400, "text/plain", "malformed multipart");
                return;
            }
            body = body.substring(first);
            String type = part(body, boundary, "type"), file = part(body, boundary, "fileName");
            if (file == null || file.isEmpty() || (type != null && !type.equals("elinfo"))) {
                send(ex, 400, "text/plain", "bad upload");
                return;
            }
            cam.setTemplate(new String(file.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            send(ex, 200, "text/html", "<html><body>upload ok</body></html>");
        } finally {
            ex.close();
        }
    }

    /** The value of a form field: after its headers' blank line, up to the next boundary line. */
    private static String part(String body, String boundary, String name) {
        // The form field is found by the first name="..." match anywhere in the body, and its
        // value is everything from the next blank line up to the next delimiter, so part headers
        // such as Content-Type or a filename are never parsed, unlike a full RFC 7578
        // multipart/form-data reader, which splits the body at delimiters first and reads each
        // part's headers.
        int i = body.indexOf("name=\"" + name + "\"");
        if (i < 0) return null;
        int start = body.indexOf("\r\n\r\n", i);
        if (start < 0) return null;
        start += 4;
        int end = body.indexOf("\r\n--" + boundary, start);
        return end < 0 ? null : body.substring(start, end);
    }

    /** Basic admin:admin; the template upload also accepts admin with an empty password (as CGI sends it). */
    private static boolean authorized(HttpExchange ex, boolean emptyPasswordOk) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.trim().startsWith("Basic ")) return false;
        String creds;
        try {
            // The MIME decoder skips characters outside the Base64 alphabet, so credentials with
            // stray characters still decode here, where the basic Base64 decoder that RFC 7617
            // Basic credentials call for would throw and the request would be refused.
            creds = new String(Base64.getMimeDecoder().decode(h.trim().substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return creds.equals(Camera.USER + ":" + Camera.PASSWORD) || (emptyPasswordOk && creds.equals(Camera.USER + ":"));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            String k = e < 0 ? kv : kv.substring(0, e), v = e < 0 ? "" : kv.substring(e + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;"); }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }
}
