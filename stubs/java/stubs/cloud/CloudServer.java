// Stand-in for the app's cloud server: accounts, e-mail codes, cameras, sharing, the push queue behind the
// JPush stand-in, and the firmware version check. Serves api.service.example, public.service.example and
// api.panocam.example on 127.0.0.1:8800, and version.example / yitong.goolink.org (/g_version_match.php)
// on 127.0.0.1:443, over HTTPS with the stand-in certificate of stubs/cloud-tls.p12 (the JVM's default key and
// trust store, set in surefire's argLine). In-memory state; JDK HttpsServer + Gson. Endpoints: see Endpoints.java.
package stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public final class CloudServer {
    static final class User { String username, md5, email, token, alias; }
    static final class Camera { String uuid, gid, name, type, template, matrix, owner; }
    static final class Share { String code, uuid, owner, user; }              // user == null: code not used yet
    static final class MailCode { String email, code, cmd, user; long expires; boolean verified; }

    static final Map<String, User> users = new LinkedHashMap<>();            // by username
    static final Map<String, Camera> cameras = new LinkedHashMap<>();        // by uuid
    static final List<Share> shares = new ArrayList<>();
    static final Map<String, MailCode> mailCodes = new HashMap<>();          // by code token
    static final Map<String, String> outbox = new HashMap<>();               // e-mail (lower case) -> last code
    static final Map<String, List<JsonObject>> queues = new HashMap<>();     // push alias -> messages
    static String firmware;
    static final SecureRandom random = new SecureRandom();
    private static boolean started;

    private CloudServer() {}

    public static synchronized void start() {
        if (started) return;
        final HttpServer[] s = new HttpServer[2];
        final IOException[] err = new IOException[1];
        // HttpServer's dispatcher thread inherits daemon status from the thread that starts it.
        Thread t = new Thread(() -> {
            try {
                s[0] = create("api.service.example", 8800, CloudServer::serveApi);
            } catch (IOException e) {
                err[0] = e;
                return;
            }
            try {
                s[1] = create("version.example", 443, CloudServer::serveVersion);
            } catch (IOException e) {
                System.err.println("CloudServer: version check not served, port 443: " + e);
            }
        });
        t.setDaemon(true);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (err[0] != null) throw new IllegalStateException("CloudServer: cannot listen on port 8800", err[0]);
        started = true;
    }

    /** Listens on the address that the hosts file gives the host name (127.0.0.1 in stubs/hosts). */
    private static HttpServer create(String host, int port, HttpHandler h) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        try {
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        server.createContext("/", h);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread th = new Thread(r, "cloud-" + port);
            th.setDaemon(true);
            return th;
        }));
        server.start();
        return server;
    }

    public static synchronized void reset() {
        users.clear();
        cameras.clear();
        shares.clear();
        mailCodes.clear();
        outbox.clear();
        queues.clear();
        firmware = null;
    }

    // ---------------------------------------------------------------- Java API (tests, start harness, camera stand-in)

    public static void addUser(String username, String plainPassword) {
        addUser(username, plainPassword, null);
    }

    public static synchronized void addUser(String username, String plainPassword, String email) {
        if (findUser(username) != null || (email != null && findUser(email) != null))
            throw new IllegalArgumentException("name or e-mail taken: " + username);
        User u = new User();
        u.username = username;
        u.md5 = md5(plainPassword);
        u.email = email;
        users.put(username, u);
    }

    public static void addCamera(String username, String uuid, String gid, String name, String type) {
        addCamera(username, uuid, gid, name, type, null);
    }

    /** A camera bound to the user; template = its lens template as the camera list hands it out (may be null). */
    public static synchronized void addCamera(String username, String uuid, String gid, String name, String type, String template) {
        if (users.get(username) == null) throw new IllegalArgumentException("no user " + username);
        Camera c = new Camera();
        c.uuid = uuid;
        c.gid = gid;
        c.name = name;
        c.type = type;
        c.template = template;
        c.owner = username;
        cameras.put(uuid, c);
    }

    /** Shares the owner's camera with another user (an already used share code); returns the share code. */
    public static synchronized String shareCamera(String ownerUsername, String uuid, String toUsername) {
        Camera c = cameras.get(uuid);
        if (c == null || !c.owner.equals(ownerUsername) || users.get(toUsername) == null || ownerUsername.equals(toUsername))
            throw new IllegalArgumentException("cannot share " + uuid + " with " + toUsername);
        Share s = newShare(c);
        s.user = toUsername;
        return s.code;
    }

    /** Queues a push message to the user's current alias; false if the user has none (not logged in). */
    public static synchronized boolean push(String username, int code, String recvMessageJson) {
        User u = users.get(username);
        if (u == null || u.alias == null) return false;
        queue(u.alias, code, recvMessageJson);
        return true;
    }

    /** The last code "sent" to this e-mail address, or null. */
    public static synchronized String outbox(String email) {
        return email == null ? null : outbox.get(email.toLowerCase());
    }

    /** Latest firmware, compared with the camera's decode(HDVersion) + "_" + decode(releaseTime); null: none. */
    public static synchronized void setFirmware(String latestVersion) {
        firmware = latestVersion;
    }

    public static synchronized String firmware() {
        return firmware;
    }

    public static synchronized String tokenOf(String username) {
        User u = users.get(username);
        return u == null ? null : u.token;
    }

    public static synchronized String aliasOf(String username) {
        User u = users.get(username);
        return u == null ? null : u.alias;
    }

    public static synchronized String emailOf(String username) {
        User u = users.get(username);
        return u == null ? null : u.email;
    }

    public static synchronized boolean passwordIs(String username, String plainPassword) {
        User u = users.get(username);
        return u != null && u.md5.equals(md5(plainPassword));
    }

    /** Logs the user in as the login endpoint does (no password); returns the new token. */
    public static synchronized String login(String username, String alias) {
        return Endpoints.startSession(users.get(username), alias);
    }

    /** What the camera does after reading the Wi-Fi QR code (same as POST /camera/register); returns the reply code. */
    public static synchronized int registerCamera(String userToken, String uuid, String gid, String type, String template) {
        return Endpoints.register(userToken, uuid, gid, type, template);
    }

    /** Camera state as JSON {uuid, gid, name, sharecode:null, template, matrix, type, owner, shares:[{sharecode, user}]}, or null; user null = code not used yet. */
    public static synchronized String camera(String uuid) {
        Camera c = cameras.get(uuid);
        if (c == null) return null;
        JsonObject o = Endpoints.info(c, null);
        o.addProperty("owner", c.owner);
        JsonArray a = new JsonArray();
        for (Share s : shares) {
            if (!s.uuid.equals(uuid)) continue;
            JsonObject e = new JsonObject();
            e.addProperty("sharecode", s.code);
            e.addProperty("user", s.user);
            a.add(e);
        }
        o.add("shares", a);
        return o.toString();
    }

    /** The messages waiting for an alias, as the poll would return them (not removed). */
    public static synchronized String queued(String alias) {
        JsonArray a = new JsonArray();
        List<JsonObject> q = queues.get(alias);
        if (q != null) for (JsonObject m : q) a.add(m);
        return a.toString();
    }

    // ---------------------------------------------------------------- shared helpers

    static User findUser(String nameOrEmail) {
        if (nameOrEmail == null || nameOrEmail.isEmpty()) return null;
        for (User u : users.values())
            if (u.username.equals(nameOrEmail) || (u.email != null && u.email.equalsIgnoreCase(nameOrEmail))) return u;
        return null;
    }

    static void queue(String alias, int code, String recvMessage) {
        JsonObject m = new JsonObject();
        m.addProperty("code", code);
        m.addProperty("recvMessage", recvMessage);
        queues.computeIfAbsent(alias, k -> new ArrayList<>()).add(m);
    }

    static void pushTo(String username, int code, JsonObject recvMessage) {
        push(username, code, recvMessage.toString());
    }

    static Share newShare(Camera c) {
        Share s = new Share();
        do {
            s.code = randomText("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 8);
        } while (shareByCode(s.code) != null);
        s.uuid = c.uuid;
        s.owner = c.owner;
        shares.add(s);
        return s;
    }

    static Share shareByCode(String code) {
        for (Share s : shares) if (s.code.equalsIgnoreCase(code)) return s;
        return null;
    }

    static String randomText(String alphabet, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return b.toString();
    }

    static String newToken() {
        return randomText("0123456789abcdef", 32);
    }

    static String md5(String s) {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Authorization = Base64("session:seconds:md5hex(token:seconds)"); the user, or null. */
    static User authenticate(String header) {
        if (header == null) return null;
        String text;
        try {
            text = new String(Base64.getMimeDecoder().decode(header.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int b = text.lastIndexOf(':'), a = b < 0 ? -1 : text.lastIndexOf(':', b - 1);
        if (a <= 0) return null;
        User u = findUser(text.substring(0, a));
        if (u == null || u.token == null) return null;
        return md5(u.token + ":" + text.substring(a + 1, b)).equalsIgnoreCase(text.substring(b + 1)) ? u : null;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static void serveApi(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            if (path.startsWith("/user/avatar/")) {
                String name = URLDecoder.decode(path.substring(13).replaceFirst("\\.png$", ""), "UTF-8");
                byte[] png;
                synchronized (CloudServer.class) {
                    png = users.containsKey(name) ? Endpoints.avatar(name) : null;
                }
                reply(x, png == null ? 404 : 200, "image/png", png == null ? new byte[0] : png);
                return;
            }
            Map<String, String> query = new HashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) query.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            JsonObject body = parseBody(x.getRequestBody());
            JsonElement out;
            synchronized (CloudServer.class) {
                out = Endpoints.handle(path, query, body, x.getRequestHeaders().getFirst("Authorization"));
            }
            if (out == null) reply(x, 404, "application/json; charset=utf-8", "{}".getBytes(StandardCharsets.UTF_8));
            else reply(x, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Endpoints.Unauthorized e) {
            reply(x, 401, "application/json; charset=utf-8", "{\"code\":401}".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void serveVersion(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        byte[] out;
        synchronized (CloudServer.class) {
            if (path.equals("/g_version_match.php")) out = Endpoints.versionMatch(parseBody(x.getRequestBody()))
                    .toString().getBytes(StandardCharsets.UTF_8);
            else if (path.startsWith("/firmware/") && firmware != null && path.equals("/firmware/" + firmware + ".bin"))
                out = Endpoints.firmwareImage(firmware);
            else out = null;
        }
        if (out == null) reply(x, 404, "text/plain", new byte[0]);
        else reply(x, 200, path.endsWith(".bin") ? "application/octet-stream" : "application/json; charset=utf-8", out);
    }

    private static JsonObject parseBody(InputStream in) throws IOException {
        String s = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(s);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static void reply(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(body);
        }
    }
}
