// Stand-in for the camera side of the LangTao/glnk cloud: the registry of the cameras that exist (by gid),
// which one sits on the phone's LAN, and how fast recordings play back. Tests and the start seed it:
// Cameras.add(gid) makes a camera known; a gid never added is unknown to every SDK call.
package stubs.camera;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Cameras {
    private static final Map<String, Camera> ALL = new ConcurrentHashMap<>();
    private static volatile Camera first, lan;
    private static volatile double speed = Double.parseDouble(System.getProperty("camera.speed", "1"));

    private Cameras() {}

    /** Makes the camera known (idempotent) and returns it. */
    public static synchronized Camera add(String gid) {
        Camera c = ALL.get(gid);
        if (c == null) {
            c = new Camera(gid);
            ALL.put(gid, c);
            if (first == null) first = c;
        }
        return c;
    }

    /** Forgets every camera (tests: each starts with none) and plays at the configured speed again. */
    public static synchronized void reset() {
        ALL.clear();
        first = lan = null;
        speed = Double.parseDouble(System.getProperty("camera.speed", "1"));
    }

    /** Makes the camera unknown (unplugged), on its LAN interface too; add(gid) then makes a new one. */
    public static synchronized void remove(String gid) {
        Camera c = ALL.remove(gid);
        if (first == c) first = null;
        if (lan == c) lan = null;
    }

    /** The camera with this gid, or null if it is unknown. */
    public static Camera get(String gid) { return gid == null ? null : ALL.get(gid); }

    /** History playback speed (1 = real time); a recording clip of 30 s takes 30 s / speed. */
    public static void setSpeed(double s) { speed = s > 0 ? s : 1; }

    public static double speed() { return speed; }

    /** The loopback address of the LAN web interface (system property camera.lan.ip). */
    public static String lanIp() { return System.getProperty("camera.lan.ip", "127.0.0.2"); }

    /** The camera the LAN interface answers for: the one last connected through the SDK, else the first added. */
    public static Camera lanCamera() { return lan != null ? lan : first; }

    /** An SDK session reached the camera: it is now the LAN camera. */
    public static void connected(Camera c) {
        lan = c;
        CameraLan.start();
    }
}
