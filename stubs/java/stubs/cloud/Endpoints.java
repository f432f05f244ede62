// Stand-in for the cloud server's endpoints (part of CloudServer): each reads the JSON/query the app's call
// sites send and answers with the JSON their dao classes read. Runs under CloudServer's lock.
// Reply codes: 0 ok, 100001 bad request, 100002 wrong name or password, 100027 e-mail already registered,
// 100028 wrong or expired e-mail code, 100029 no account with that e-mail, 100030 current e-mail does not match,
// 100031 e-mail cannot be sent, 101001 no such camera of yours, 101002 share limit (2) reached,
// 101003 share code unknown or used, 101004 cannot use this share, 101005 camera bound to another user,
// 101006 unknown camera, 101007 unknown user token, 101008 no such share.
package stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import stubs.cloud.CloudServer.Camera;
import stubs.cloud.CloudServer.MailCode;
import stubs.cloud.CloudServer.Share;
import stubs.cloud.CloudServer.User;

final class Endpoints {
    static final class Unauthorized extends RuntimeException {}

    static final long CODE_LIFETIME_MS = 10 * 60 * 1000;
    static final int MAX_SHARES = 2;

    private Endpoints() {}

    /** The answer for a path of the :8800 server; null for an unknown path. */
    static JsonElement handle(String path, Map<String, String> query, JsonObject body, String auth) {
        switch (path) {
            // ---- accounts
            case "/user/login": {
                User u = CloudServer.findUser(str(body, "username"));
                String pw = str(body, "password");
                if (u == null || pw == null || !pw.equalsIgnoreCase(u.md5)) return code(100002);
                JsonObject r = code(0);
                r.addProperty("token", startSession(u, str(body, "alias")));
                r.addProperty("username", u.username);
                r.addProperty("email", u.email);
                r.addProperty("phone", (String) null);
                r.addProperty("picUrl", picUrl(u.username));
                return r;
            }
            case "/user/logout": {
                User u = need(auth);
                u.token = null;
                u.alias = null;
                return code(0);
            }
            case "/user/sendCodeToEmail": {
                User u = need(auth);
                String cmd = str(body, "cmd");
                if (!"bind".equals(cmd) && !"change".equals(cmd)) return code(100001);
                String email = str(body, "email");
                if (!deliverable(email)) return code(100031);
                if (CloudServer.findUser(email) != null) return code(100027);
                JsonObject r = code(0);
                r.addProperty("token", sendMail(u, email, cmd));
                return r;
            }
            case "/user/confirmEmailcode": {
                MailCode m = auth == null ? null : CloudServer.mailCodes.get(auth.trim());
                if (m == null || "reset".equals(m.cmd)) throw new Unauthorized();
                if (!m.code.equals(str(body, "verifycode")) || m.expires < System.currentTimeMillis()) return code(100028);
                m.verified = true;
                return code(0);
            }
            case "/user/verifyCurrentEmail": {
                User u = need(auth);
                return code(u.email != null && u.email.equalsIgnoreCase(str(body, "currentEmail")) ? 0 : 100030);
            }
            case "/user/bindEmail": {
                User u = need(auth);
                String cmd = str(body, "cmd"), email = str(body, "newEmail");
                String key = null;
                for (Map.Entry<String, MailCode> e : CloudServer.mailCodes.entrySet()) {
                    MailCode m = e.getValue();
                    if (u.username.equals(m.user) && m.cmd.equals(cmd) && m.verified && m.email.equalsIgnoreCase(email))
                        key = e.getKey();
                }
                if (key == null) return code(100028);
                if ("change".equals(cmd) && (u.email == null || !u.email.equalsIgnoreCase(str(body, "currentEmail"))))
                    return code(100030);
                User other = CloudServer.findUser(email);
                if (other != null && other != u) return code(100027);
                CloudServer.mailCodes.remove(key);
                u.email = email;
                JsonObject r = code(0);
                r.addProperty("token", u.token);
                return r;
            }
            case "/user/sendResetCode": {
                User u = CloudServer.findUser(str(body, "email"));
                if (u == null || u.email == null) return code(100029);
                sendMail(u, u.email, "reset");
                return code(0);
            }
            case "/user/verifyResetCode": {
                User u = CloudServer.findUser(str(body, "email"));
                if (u == null || u.email == null) return code(100029);
                for (Map.Entry<String, MailCode> e : CloudServer.mailCodes.entrySet()) {
                    MailCode m = e.getValue();
                    if (u.username.equals(m.user) && "reset".equals(m.cmd) && m.code.equals(str(body, "verifycode"))
                            && m.expires >= System.currentTimeMillis()) {
                        m.verified = true;
                        JsonObject r = code(0);
                        r.addProperty("token", e.getKey());
                        return r;
                    }
                }
                return code(100028);
            }
            case "/user/verifyresetpasswd": {
                MailCode m = auth == null ? null : CloudServer.mailCodes.get(auth.trim());
                if (m == null || !"reset".equals(m.cmd) || !m.verified) throw new Unauthorized();
                String pw = str(body, "password");
                if (pw == null || !pw.matches("[0-9a-fA-F]{32}")) return code(100001);
                CloudServer.mailCodes.remove(auth.trim());
                User u = CloudServer.users.get(m.user);
                u.md5 = pw.toLowerCase();
                u.token = null;                          // other devices must log in again
                u.alias = null;
                return code(0);
            }
            // ---- cameras
            case "/camera/list": {
                User u = need(auth);
                JsonArray a = new JsonArray();
                for (Camera c : CloudServer.cameras.values()) if (c.owner.equals(u.username)) a.add(info(c, null));
                for (Share s : CloudServer.shares)
                    if (u.username.equals(s.user)) a.add(info(CloudServer.cameras.get(s.uuid), s.code));
                JsonObject r = code(0);
                r.add("cameras", a);
                return r;
            }
            case "/camera/register":
                return code(register(str(body, "token"), str(body, "uuid"), str(body, "gid"), str(body, "type"), str(body, "template")));
            case "/camera/rename": {
                Camera c = own(need(auth), str(body, "cameraid"));
                String name = str(body, "name");
                if (c == null) return code(101001);
                if (name == null || name.trim().isEmpty()) return code(100001);
                c.name = name.trim();
                return code(0);
            }
            case "/camera/remove": {
                User u = need(auth);
                String uuid = query.get("cameraid");
                Camera c = own(u, uuid);
                if (c != null) {
                    CloudServer.cameras.remove(uuid);
                    stopSharing(c);
                    return code(0);
                }
                boolean left = CloudServer.shares.removeIf(s -> s.uuid.equals(uuid) && u.username.equals(s.user));
                return code(left ? 0 : 101001);
            }
            case "/camera/shutdown": {
                Camera c = own(need(auth), str(body, "uuid"));
                if (c == null) return code(101001);
                for (Share s : CloudServer.shares) if (s.uuid.equals(c.uuid) && s.user != null) pushUuid(s.user, 8, c.uuid);
                return code(0);
            }
            case "/user/updateCameraMatrix": {
                Camera c = own(need(auth), str(body, "uuid"));
                if (c == null) return code(101001);
                c.matrix = str(body, "matrix");
                return code(0);
            }
            // ---- sharing
            case "/user/queryCameraShareInfo": {
                Camera c = own(need(auth), query.get("cameraid"));
                JsonObject r = code(c == null ? 101001 : 0);
                JsonArray a = new JsonArray();
                if (c != null) for (Share s : CloudServer.shares) {
                    if (!s.uuid.equals(c.uuid) || s.user == null) continue;
                    JsonObject e = new JsonObject();
                    e.addProperty("name", s.user);
                    a.add(e);
                }
                r.add("usergroup", a);
                return r;
            }
            case "/camera/share/create": {
                Camera c = own(need(auth), str(body, "cameraid"));
                if (c == null) return code(101001);
                if (usedShares(c.uuid) >= MAX_SHARES) return code(101002);
                Share pending = null;
                for (Share s : CloudServer.shares) if (s.uuid.equals(c.uuid) && s.user == null) pending = s;
                JsonObject r = code(0);
                r.addProperty("sharecode", (pending != null ? pending : CloudServer.newShare(c)).code);
                return r;
            }
            case "/camera/share/use": {
                User u = need(auth);
                String sc = str(body, "sharecode");
                Share s = sc == null ? null : CloudServer.shareByCode(sc);
                if (s == null || s.user != null) return code(101003);
                if (s.owner.equals(u.username)) return code(101004);
                for (Share o : CloudServer.shares) if (o.uuid.equals(s.uuid) && u.username.equals(o.user)) return code(101004);
                if (usedShares(s.uuid) >= MAX_SHARES) return code(101002);
                s.user = u.username;
                JsonObject m = new JsonObject();
                m.addProperty("sharecode", s.code);
                m.addProperty("nickname", u.username);
                CloudServer.pushTo(s.owner, 7, m);
                JsonObject r = code(0);
                r.add("camera", info(CloudServer.cameras.get(s.uuid), s.code));
                return r;
            }
            case "/camera/share/remove": {
                Camera c = own(need(auth), str(body, "cameraid"));
                if (c == null) return code(101001);
                String name = str(body, "name");
                if (name == null || name.isEmpty()) {
                    stopSharing(c);
                    return code(0);
                }
                for (Iterator<Share> i = CloudServer.shares.iterator(); i.hasNext(); ) {
                    Share s = i.next();
                    if (!s.uuid.equals(c.uuid) || !name.equals(s.user)) continue;
                    i.remove();
                    JsonObject m = new JsonObject();
                    m.addProperty("sharecode", s.code);
                    m.addProperty("uuid", s.uuid);
                    CloudServer.pushTo(name, 101014, m);
                    return code(0);
                }
                return code(101008);
            }
            // ---- push queue of the JPush stand-in
            case "/push/poll": {
                JsonArray a = new JsonArray();
                String alias = query.get("alias");
                if (alias != null && CloudServer.queues.containsKey(alias))
                    for (JsonObject m : CloudServer.queues.remove(alias)) a.add(m);
                return a;
            }
            default:
                return null;
        }
    }

    /** New token for the user; the alias now belongs to this user; a previous session on another alias gets code 1. */
    static String startSession(User u, String alias) {
        if (u == null) throw new IllegalArgumentException("no such user");
        if (alias != null && alias.isEmpty()) alias = null;
        if (u.token != null && u.alias != null && !u.alias.equals(alias)) {
            JsonObject m = new JsonObject();
            m.addProperty("token", u.token);
            CloudServer.queue(u.alias, 1, m.toString());
        }
        for (User o : CloudServer.users.values()) if (o != u && alias != null && alias.equals(o.alias)) o.alias = null;
        u.token = CloudServer.newToken();
        u.alias = alias;
        return u.token;
    }

    /** A camera that read the Wi-Fi QR code registers itself for the token's user; the result is pushed to that user. */
    static int register(String userToken, String uuid, String gid, String type, String template) {
        User u = null;
        for (User x : CloudServer.users.values()) if (x.token != null && x.token.equals(userToken)) u = x;
        if (u == null) return 101007;
        if (uuid == null || uuid.isEmpty() || gid == null || gid.isEmpty() || !("EPNC1".equals(type) || "EPNC2".equals(type))) {
            pushUuid(u.username, 6, uuid);
            return 101006;
        }
        Camera c = CloudServer.cameras.get(uuid);
        if (c != null && !c.owner.equals(u.username)) {
            pushUuid(u.username, 5, uuid);
            return 101005;
        }
        if (c == null) {
            c = new Camera();
            c.uuid = uuid;
            c.owner = u.username;
            c.name = type + " " + uuid.substring(Math.max(0, uuid.length() - 4));
            CloudServer.cameras.put(uuid, c);
        }
        c.gid = gid;
        c.type = type;
        if (template != null) c.template = template;
        JsonObject m = new JsonObject();
        m.addProperty("uuid", uuid);
        m.addProperty("code", 0);
        CloudServer.pushTo(u.username, 2, m);
        return 0;
    }

    /** POST /g_version_match.php {appCom, HDVersion, releaseTime, solCom} (RC4+Base64 values). */
    static JsonObject versionMatch(JsonObject b) {
        String hd = null, rt = null;
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            if (!e.getValue().isJsonPrimitive()) continue;
            if (e.getKey().equalsIgnoreCase("HDVersion")) hd = Rc4Base64.decode(e.getValue().getAsString());
            if (e.getKey().equalsIgnoreCase("releaseTime")) rt = Rc4Base64.decode(e.getValue().getAsString());
        }
        String v = CloudServer.firmware;
        boolean newer = v != null && hd != null && !v.equals(hd + "_" + rt);
        JsonObject r = new JsonObject();
        r.addProperty("re", Rc4Base64.encode(newer ? "1" : "0"));
        if (newer) {
            r.addProperty("downurl", Rc4Base64.encode("https://version.example/firmware/" + v + ".bin"));
            r.addProperty("md5", Rc4Base64.encode(CloudServer.md5(firmwareImage(v))));
            r.addProperty("version", Rc4Base64.encode(v));
        }
        return r;
    }

    static byte[] firmwareImage(String version) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 256; i++) s.append("FW ").append(version).append(' ').append(i).append('\n');
        return s.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A generated avatar (PNG): a disk in a colour taken from the user name. */
    static byte[] avatar(String username) throws IOException {
        int n = 96, rgb = Integer.parseInt(CloudServer.md5(username).substring(0, 6), 16);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < n; y++) {
                z.write(0);                                              // filter: none
                for (int x = 0; x < n; x++) {
                    int dx = x - n / 2, dy = y - n / 2, c = dx * dx + dy * dy < 40 * 40 ? rgb : 0xffffff;
                    z.write(c >> 16); z.write(c >> 8); z.write(c);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream hdr = new ByteArrayOutputStream();
        new DataOutputStream(hdr).write(new byte[] {0, 0, 0, (byte) n, 0, 0, 0, (byte) n, 8, 2, 0, 0, 0});
        chunk(d, "IHDR", hdr.toByteArray());
        chunk(d, "IDAT", raw.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- helpers

    private static String picUrl(String username) {
        try {
            return "public.service.example:8800/user/avatar/" + URLEncoder.encode(username, "UTF-8") + ".png";
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new code for this user and purpose; it replaces the user's earlier ones for the same purpose. */
    private static String sendMail(User u, String email, String cmd) {
        CloudServer.mailCodes.values().removeIf(old -> u.username.equals(old.user) && cmd.equals(old.cmd));
        MailCode m = new MailCode();
        m.email = email;
        m.cmd = cmd;
        m.user = u.username;
        m.code = CloudServer.randomText("0123456789", 6);
        m.expires = System.currentTimeMillis() + CODE_LIFETIME_MS;
        String token = CloudServer.newToken();
        CloudServer.mailCodes.put(token, m);
        CloudServer.outbox.put(email.toLowerCase(), m.code);
        return token;
    }

    private static boolean deliverable(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static void stopSharing(Camera c) {
        for (Iterator<Share> i = CloudServer.shares.iterator(); i.hasNext(); ) {
            Share s = i.next();
            if (!s.uuid.equals(c.uuid)) continue;
            i.remove();
            if (s.user != null) pushUuid(s.user, 8, c.uuid);
        }
    }

    private static void pushUuid(String username, int code, String uuid) {
        JsonObject m = new JsonObject();
        m.addProperty("uuid", uuid);
        CloudServer.pushTo(username, code, m);
    }

    private static int usedShares(String uuid) {
        int n = 0;
        for (Share s : CloudServer.shares) if (s.uuid.equals(uuid) && s.user != null) n++;
        return n;
    }

    static JsonObject info(Camera c, String sharecode) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", c.uuid);
        o.addProperty("gid", c.gid);
        o.addProperty("name", c.name);
        o.addProperty("sharecode", sharecode);
        o.addProperty("template", c.template);
        o.addProperty("matrix", c.matrix);
        o.addProperty("type", c.type);
        return o;
    }

    private static Camera own(User u, String uuid) {
        Camera c = uuid == null ? null : CloudServer.cameras.get(uuid);
        return c != null && c.owner.equals(u.username) ? c : null;
    }

    private static User need(String auth) {
        User u = CloudServer.authenticate(auth);
        if (u == null) throw new Unauthorized();
        return u;
    }

    private static JsonObject code(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        return o;
    }

    private static String str(JsonObject b, String key) {
        JsonElement e = b.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }
}
