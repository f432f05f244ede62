// Stand-in for the panoramic Wi-Fi camera itself (the device that the LangTao/glnk SDK and the LAN web
// interface talk to): one in-memory camera per gid with its settings JSON, TF card, recordings, alarm
// files, firmware, lens template, image/exposure settings and awake/asleep state.
// Seeding (tests, start): Cameras.add(gid) then setAwake, setTfCard, addRecording, motion, setFirmware,
// setTemplate. An upgrade installs the version server's latest firmware (stubs.cloud.CloudServer.firmware()).
package stubs.camera;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stubs.cloud.CloudServer;
import stubs.cloud.Rc4Base64;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Camera {
    public static final String USER = "admin", PASSWORD = "admin";
    private static final String[] DAYS = {"sun", "mon", "tue", "wed", "thur", "fri", "sat"};
    private static final String PERIOD = "([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d-([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d";
    private static final String[][] CGI_FIELDS = {
            // group, name, min, max, default
            {"ExposureInfo", "ExposureMode", "0", "4", "0"}, {"ExposureInfo", "ScenceSelect", "0", "1", "1"},
            {"ExposureInfo", "SlowShutter", "0", "1", "0"}, {"ExposureInfo", "AGCMax", "0", "1", "1"},
            {"ExposureInfo", "AGCManual", "0", "100", "50"}, {"ExposureInfo", "ShutterMax", "0", "10000", "30"},
            {"ExposureInfo", "ShutterManual", "0", "10000", "25"}, {"ExposureInfo", "ICRSwitch", "0", "1", "1"},
            {"ExposureInfo", "ICREnable", "0", "3", "0"}, {"ExposureInfo", "ICRTimer", "0", "86400", "0"},
            {"ExposureInfo", "ICRC2BThr", "0", "255", "10"}, {"ExposureInfo", "ICRB2CThr", "0", "255", "20"},
            {"ExposureInfo", "ColorMode", "0", "1", "0"}, {"ExposureInfo", "HLCSwitch", "0", "1", "0"},
            {"ExposureInfo", "BLCSwitch", "0", "1", "0"}, {"ExposureInfo", "ELCLevel", "0", "255", "2"},
            {"ImageInfo", "Format", "0", "5", "0"}, {"ImageInfo", "Hue", "0", "100", "50"},
            {"ImageInfo", "Brightness", "0", "100", "50"}, {"ImageInfo", "Saturation", "0", "100", "50"},
            {"ImageInfo", "Contrast", "0", "100", "50"}, {"ImageInfo", "Sharpness", "0", "100", "50"},
            {"ImageInfo", "Denoise", "0", "100", "50"}, {"ImageInfo", "Gamma", "0", "100", "50"}};
    private static final String[] ICR = {"auto", "timer", "color", "bw"};

    public final String gid;
    public final int seed;
    private final JsonObject desc = new JsonObject();
    private final Map<String, Integer> cgi = new HashMap<>();
    private boolean awake = true, bound = true, talking;
    private long cardMB = 32 * 1024, talkBytes, openSince;
    private final List<long[]> segs = new ArrayList<>();   // {start, end, motion 0/1}
    private final List<Alarm> alarms = new ArrayList<>();
    private String[] firmware = {"EPNC1_V1.0.0", "201801010000", "com.brinovio.eapilpanorama", "eapil"};
    private String template;
    private int alarmSeq;
    private final List<Consumer<Boolean>> listeners = new CopyOnWriteArrayList<>();

    public static final class Alarm {
        public String id, thumbPath, videoPath;
        public long time;
        int w, h;
        byte[] thumb, video;
    }

    Camera(String gid) {
        this.gid = gid;
        this.seed = gid.hashCode();
        openSince = System.currentTimeMillis();
        desc.addProperty("camera_status", "wake_up");
        desc.addProperty("talking_notice", "on");
        desc.addProperty("watching_notice_status", "on");
        desc.addProperty("ict_status", "auto");
        desc.addProperty("sensitivity", "5");
        desc.addProperty("push_alarm", "true");
        JsonObject period = new JsonObject();
        for (String d : DAYS) period.addProperty(d, "00:00:00-23:59:59");
        desc.add("detecting_period", period);
        desc.addProperty("detecting_area", "");
        desc.addProperty("ssid", "EP-Home");
        desc.addProperty("wifi_quality", "80");
        desc.addProperty("resolution", "1920*1080");
        for (String[] f : CGI_FIELDS) cgi.put(f[0] + "." + f[1], Integer.parseInt(f[4]));
        Random r = new Random(seed);
        StringBuilder t = new StringBuilder();
        for (int i = 0; i < 96; i++) t.append(Integer.toHexString(r.nextInt(16)));
        template = t.toString();
    }

    // ---- seeding API ----

    public synchronized boolean isAwake() { return awake; }

    public void setAwake(boolean on) {
        synchronized (this) {
            if (awake == on) return;
            awake = on;
            desc.addProperty("camera_status", on ? "wake_up" : "sleep");
            long now = System.currentTimeMillis();
            if (!on && openSince > 0) { segs.add(new long[]{openSince, now, 0}); openSince = 0; }
            if (on && cardMB > 0) openSince = now;
        }
        for (Consumer<Boolean> l : listeners) l.accept(on);
    }

    /** Card size in MB; 0 takes the card out (its recordings and alarms go with it). */
    public synchronized void setTfCard(long totalMB) {
        cardMB = totalMB;
        formatCard();
    }

    public synchronized boolean hasCard() { return cardMB > 0; }

    /** The Wi-Fi that the camera joined when it paired (a camera seeded by Cameras.add is on "EP-Home"). */
    public synchronized void joinWifi(String ssid) { desc.addProperty("ssid", ssid); }

    public synchronized void addRecording(long start, long end, boolean motion) {
        if (cardMB > 0 && end > start) segs.add(new long[]{start, end, motion ? 1 : 0});
    }

    /** Motion in front of the lens at `when`: makes an alarm (thumbnail, video, motion recording) if
     *  motion detection is on for that time. Returns the alarm id, or null. */
    public synchronized String motion(long when) {
        if (!awake || cardMB <= 0 || intValue(desc.get("sensitivity").getAsString()) <= 0) return null;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(when);
        String p = desc.getAsJsonObject("detecting_period").get(DAYS[c.get(Calendar.DAY_OF_WEEK) - 1]).getAsString();
        if (!p.matches(PERIOD)) return null;
        String tod = new SimpleDateFormat("HH:mm:ss").format(c.getTime());
        if (tod.compareTo(p.substring(0, 8)) < 0 || tod.compareTo(p.substring(9)) > 0) return null;
        Alarm a = new Alarm();
        a.id = String.format("%s-%04d", Integer.toHexString(seed & 0xffff), ++alarmSeq);
        a.time = when;
        int[] size = mainSize();
        a.w = size[0]; a.h = size[1];
        String base = "/mnt/sd/alarm/" + new SimpleDateFormat("yyyyMMdd/HHmmss").format(c.getTime()) + "_" + alarmSeq;
        a.thumbPath = base + ".jpg";
        a.videoPath = base + ".avi";
        alarms.add(a);
        segs.add(new long[]{when - 30000, when + 30000, 1});
        return a.id;
    }

    /** What the camera reports as its firmware: HD version, release time (plain text). */
    public synchronized void setFirmware(String hdVersion, String releaseTime) { firmware = new String[]{hdVersion, releaseTime, firmware[2], firmware[3]}; }

    public synchronized String getTemplate() { return template; }

    public synchronized void setTemplate(String t) { template = t; }

    public synchronized long talkBytes() { return talkBytes; }

    public synchronized boolean isBound() { return bound; }

    // ---- used by the SDK stand-ins and the LAN interface ----

    public void addListener(Consumer<Boolean> l) { listeners.add(l); }

    public void removeListener(Consumer<Boolean> l) { listeners.remove(l); }

    public static boolean login(String user, String pwd) { return USER.equals(user) && PASSWORD.equals(pwd); }

    public synchronized int[] mainSize() {
        String[] p = desc.get("resolution").getAsString().split("\\*");
        return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1])};
    }

    public synchronized int brightness() { return cgi.get("ImageInfo.Brightness"); }

    /** Recorded spans (normal and motion) overlapping [from, to], the running recording included. */
    public synchronized List<long[]> recordings(long from, long to) {
        List<long[]> out = new ArrayList<>();
        for (long[] s : allSegs()) if (s[1] >= from && s[0] <= to) out.add(s);
        out.sort(Comparator.comparingLong(s -> s[0]));
        return out;
    }

    private List<long[]> allSegs() {
        List<long[]> all = new ArrayList<>(segs);
        if (openSince > 0) all.add(new long[]{openSince, System.currentTimeMillis(), 0});
        return all;
    }

    /** t itself if something was recorded at t, else the start of the next recording, else -1. */
    public synchronized long nextRecorded(long t) {
        long best = -1;
        for (long[] s : allSegs()) {
            if (s[0] <= t && t <= s[1]) return t;
            if (s[0] > t && (best < 0 || s[0] < best)) best = s[0];
        }
        if (best < 0 && openSince > 0 && t > System.currentTimeMillis()) return t; // recording goes on
        return best;
    }

    public synchronized List<Alarm> alarms(long from, long to, int count) {
        List<Alarm> out = new ArrayList<>();
        for (Alarm a : alarms) if (a.time >= from && a.time <= to) out.add(a);
        out.sort((x, y) -> Long.compare(y.time, x.time));
        return out.size() > count ? out.subList(0, count) : out;
    }

    /** A file on the TF card (alarm thumbnails and videos); null if there is none. */
    public synchronized byte[] readFile(String path) {
        for (Alarm a : alarms) {
            if (a.thumbPath.equals(path)) {
                if (a.thumb == null) a.thumb = FrameCodec.jpeg(frame(320, 180, 0, a.time, true));
                return a.thumb;
            }
            if (a.videoPath.equals(path)) {
                if (a.video == null) a.video = clip(a.time - 30000, 60000, a.w, a.h);
                return a.video;
            }
        }
        return null;
    }

    public FrameCodec.Frame frame(int w, int h, int seq, long time, boolean key) {
        FrameCodec.Frame f = new FrameCodec.Frame();
        f.width = w; f.height = h; f.seq = seq; f.time = time; f.seed = seed; f.brightness = brightness(); f.key = key;
        return f;
    }

    private byte[] clip(long start, int ms, int w, int h) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ClipFile.Writer wr = new ClipFile.Writer(bos, 1, w, h, FrameCodec.FPS, 1 << 20, 0, 0, 0,
                    Collections.singletonMap("comment", template));
            for (int i = 0; i * 100 < ms; i++) {
                boolean key = i % FrameCodec.IFRAME_INTERVAL == 0;
                byte[] d = FrameCodec.encode(w, h, i, start + i * 100L, seed, brightness(), key);
                wr.write(true, i * 100, key, d, d.length);
            }
            wr.close();
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** Firmware as the device reports it: each field RC4+Base64-encoded (stubs.cloud.Rc4Base64). */
    public synchronized String[] firmwareReported() {
        String[] out = new String[firmware.length];
        for (int i = 0; i < out.length; i++) out[i] = Rc4Base64.encode(firmware[i]);
        return out;
    }

    /** The package an upgrade fetches: the version server's latest (CloudServer.firmware(), "HD_RT"), if it differs. */
    private String[] upgradePackage() {
        String v = CloudServer.firmware();
        int cut = v == null ? -1 : v.lastIndexOf('_');
        if (cut <= 0 || v.equals(firmware[0] + "_" + firmware[1])) return null;
        return new String[]{v.substring(0, cut), v.substring(cut + 1)};
    }

    public synchronized boolean upgradeAvailable() { return awake && upgradePackage() != null; }

    /** Installs the upgrade package; false if there is none or the camera sleeps. */
    public synchronized boolean installUpgrade() {
        String[] p = upgradePackage();
        if (p == null || !awake) return false;
        firmware = new String[]{p[0], p[1], firmware[2], firmware[3]};
        return true;
    }

    public synchronized boolean startTalk() {
        if (talking || !awake) return false;
        talking = true;
        return true;
    }

    public synchronized void talkData(int n) { if (talking) talkBytes += n; }

    public synchronized void stopTalk() { talking = false; }

    // ---- settings JSON (what the SDK's transRequest carries) ----

    public String trans(String json) {
        JsonObject req;
        try {
            req = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return error("bad request");
        }
        String cmd = req.has("CMD") ? req.get("CMD").getAsString() : "";
        switch (cmd) {
            case "get_all": {
                JsonObject r = new JsonObject();
                r.addProperty("CODE", 0);
                r.add("DESC", descWithCard());
                return r.toString();
            }
            case "set": {
                JsonObject d = req.has("DESC") && req.get("DESC").isJsonObject() ? req.getAsJsonObject("DESC") : null;
                if (d == null) return error("DESC missing");
                return set(d);
            }
            case "format_tf":
                synchronized (this) {
                    if (cardMB <= 0) return error("no TF card");
                    formatCard();
                }
                return ok();
            case "unbind":
                synchronized (this) { bound = false; }
                return ok();
            default:
                return error("unknown CMD " + cmd);
        }
    }

    private synchronized JsonObject descWithCard() {
        JsonObject d = desc.deepCopy();
        long secs = 0;
        for (long[] s : union()) secs += (s[1] - s[0]) / 1000;
        double kb = cardMB <= 0 ? 0 : secs * 16.0 + alarms.size() * 200.0;
        d.addProperty("used_space", kb < 1024 ? String.format(Locale.US, "%.1fKB", kb)
                : kb < 1024 * 1024 ? String.format(Locale.US, "%.1fMB", kb / 1024)
                : String.format(Locale.US, "%.1fGB", kb / 1024 / 1024));
        d.addProperty("total_space", String.format(Locale.US, "%.1fGB", Math.max(0, cardMB) / 1024.0));
        return d;
    }

    private List<long[]> union() {
        List<long[]> all = allSegs();
        all.sort(Comparator.comparingLong(s -> s[0]));
        List<long[]> out = new ArrayList<>();
        for (long[] s : all) {
            long[] last = out.isEmpty() ? null : out.get(out.size() - 1);
            if (last != null && s[0] <= last[1]) last[1] = Math.max(last[1], s[1]);
            else out.add(new long[]{s[0], s[1]});
        }
        return out;
    }

    private String set(JsonObject d) {
        JsonObject clean = new JsonObject();
        for (Map.Entry<String, JsonElement> e : d.entrySet()) {
            String k = e.getKey();
            JsonElement v = e.getValue();
            String s = v.isJsonPrimitive() ? v.getAsString() : null;
            switch (k) {
                case "camera_status":
                    if (!"wake_up".equals(s) && !"sleep".equals(s)) return error("bad " + k);
                    break;
                case "talking_notice": case "watching_notice_status":
                    if ("true".equals(s) || "on".equals(s)) s = "on";
                    else if ("false".equals(s) || "off".equals(s)) s = "off";
                    else return error("bad " + k);
                    break;
                case "ict_status":
                    if (!Arrays.asList(ICR).contains(s)) return error("bad " + k);
                    break;
                case "sensitivity":
                    if (s == null || intValue(s) < 0 || intValue(s) > 10) return error("bad " + k);
                    s = String.valueOf(intValue(s));
                    break;
                case "push_alarm":
                    if (!"true".equals(s) && !"false".equals(s)) return error("bad " + k);
                    break;
                case "detecting_area":
                    if (s == null) return error("bad " + k);
                    break;
                case "resolution":
                    if (!"1920*1080".equals(s) && !"2592*1520".equals(s)) return error("bad " + k);
                    break;
                case "detecting_period": {
                    if (!v.isJsonObject()) return error("bad " + k);
                    JsonObject p;
                    synchronized (this) { p = desc.getAsJsonObject(k).deepCopy(); }
                    for (Map.Entry<String, JsonElement> day : v.getAsJsonObject().entrySet()) {
                        String val = day.getValue().isJsonNull() ? "" : day.getValue().getAsString();
                        if (!Arrays.asList(DAYS).contains(day.getKey()) || !(val.isEmpty() || val.matches(PERIOD)))
                            return error("bad " + k + "." + day.getKey());
                        p.addProperty(day.getKey(), val);
                    }
                    clean.add(k, p);
                    continue;
                }
                default:
                    return error("cannot set " + k);
            }
            clean.addProperty(k, s);
        }
        Boolean wake = null;
        synchronized (this) {
            for (Map.Entry<String, JsonElement> e : clean.entrySet()) {
                if (e.getKey().equals("camera_status")) wake = e.getValue().getAsString().equals("wake_up");
                else desc.add(e.getKey(), e.getValue());
            }
        }
        if (wake != null) setAwake(wake);
        return ok();
    }

    private void formatCard() {
        segs.clear();
        alarms.clear();
        openSince = awake && cardMB > 0 ? System.currentTimeMillis() : 0;
    }

    private static int intValue(String s) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return -1; }
    }

    private static String ok() { return "{\"CODE\":0}"; }

    private static String error(String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("CODE", -1);
        r.addProperty("MSG", msg);
        return r.toString();
    }

    // ---- LAN web interface (CGI) values ----

    /** Current values of a CGI group in order, or null for an unknown group. */
    synchronized Map<String, Integer> cgiGroup(String group) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (String[] f : CGI_FIELDS) {
            if (!f[0].equals(group)) continue;
            int v = cgi.get(group + "." + f[1]);
            if (f[1].equals("ICREnable")) v = Arrays.asList(ICR).indexOf(desc.get("ict_status").getAsString());
            out.put(f[1], v);
        }
        return out.isEmpty() ? null : out;
    }

    /** Sets CGI values; returns null when all were valid and stored, else what was wrong. */
    synchronized String cgiSet(String group, Map<String, String> params) {
        Map<String, Integer> ok = new LinkedHashMap<>();
        for (Map.Entry<String, String> p : params.entrySet()) {
            String[] f = null;
            for (String[] c : CGI_FIELDS) if (c[0].equals(group) && c[1].equals(p.getKey())) f = c;
            if (f == null) return "unknown field " + p.getKey();
            int v = intValue(p.getValue());
            if (v < Integer.parseInt(f[2]) || v > Integer.parseInt(f[3])) return "bad value " + p.getKey();
            ok.put(p.getKey(), v);
        }
        for (Map.Entry<String, Integer> e : ok.entrySet()) {
            cgi.put(group + "." + e.getKey(), e.getValue());
            if (e.getKey().equals("ICREnable")) desc.addProperty("ict_status", ICR[e.getValue()]);
        }
        return null;
    }
}
