package com.brinovio.eapilpanorama;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.camera.Camera;
import stubs.camera.Cameras;
import stubs.camera.Pairing;
import stubs.cloud.CloudServer;

/**
 * The start (README): the app in its host, Robolectric, with the stand-ins running. An account made
 * on the server stand-in (-Daccount=name:password[:e-mail], -Dcameras=name:type[:alarms],...), captures made
 * earlier in the live view (-Dcaptures=snapshots:clips, in the album), the launcher
 * from the manifest, then the user's steps (-Dsteps="tap X;type id=text;back;wait ms"), where X is a
 * view id name or a visible text, and text "mail:<address>" types the code last e-mailed there. After each step it prints the screen's texts and saves
 * target/start/<n>.png. The phone is on the Wi-Fi -Dwifi=SSID. Others act with "camera reads|hears gid uuid
 * type" (a camera reads the QR code last shown or hears the phone's last sound, and registers), "camera sleeps|unplugged|plugged
 * gid" (the camera goes to sleep, is unknown to the camera SDK, is a new camera again) and
 * "server method args" (a CloudServer call, e.g. "server login alice other-phone": a login elsewhere),
 * "phone user path json" (that user's other phone, logged in there, sends this request to the server);
 * "drag <view> <dx>" drags a view sideways by dx pixels (the history ruler: 20 pixels a minute).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver();
        // the native graphics set up their file access at the first decode: done here on the main thread, since
        // when two of the app's background threads do it at once the process aborts
        File first = File.createTempFile("decode", ".jpg");
        android.graphics.BitmapFactory.decodeFile(first.getPath());
        first.delete();
        CameraSide phone = new CameraSide();
        android.graphics.Bitmap shownQr = null;
        String[] account = System.getProperty("account", "").split(":");
        if (account.length >= 2) {
            if (account.length > 2) {
                CloudServer.addUser(account[0], account[1], account[2]);
            } else {
                CloudServer.addUser(account[0], account[1]);
            }
            int n = 0;
            for (String camera : System.getProperty("cameras", "").split(",")) {
                String[] c = camera.split(":");
                if (c.length >= 2) {
                    n++;
                    CloudServer.addCamera(account[0], "uuid" + n, "gid" + n, c[0], c[1]);
                    Camera cam = Cameras.add("gid" + n);
                    for (int k = 1; c.length > 2 && k <= Integer.parseInt(c[2]); k++) {
                        cam.motion(System.currentTimeMillis() - k * 25 * 60_000L);
                    }
                }
            }
        }
        String[] captures = System.getProperty("captures", "").split(":");
        if (captures.length == 2) {
            List<String> files = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (int i = 0; i < Integer.parseInt(captures[0]); i++) {
                files.add(Captures.snapshot(now - (i + 1) * 60000L));
            }
            for (int i = 0; i < Integer.parseInt(captures[1]); i++) {
                files.add(Captures.clip(now - (i + 1) * 90000L, 5));
            }
            Captures.toAlbum(driver, files.toArray(new String[0]));
        }
        driver.launch();
        if (!System.getProperty("wifi", "").isEmpty()) {
            CameraSide.phoneOnWifi(System.getProperty("wifi"));
        }
        show(driver, 0, "start");
        int i = 0;
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            String arg = step.contains(" ") ? step.substring(step.indexOf(' ') + 1) : "";
            if (step.startsWith("tap ")) {
                driver.tap(arg);
            } else if (step.startsWith("type ")) {
                String text = arg.substring(arg.indexOf('=') + 1);
                if (text.startsWith("mail:")) {
                    // the code that the server stand-in last "e-mailed" to that address, as the user reads it
                    text = String.valueOf(CloudServer.outbox(text.substring(5)));
                }
                driver.type(arg.substring(0, arg.indexOf('=')), text);
            } else if (step.startsWith("camera ")) {
                String[] a = arg.split(" ");
                if (a[0].equals("sleeps")) {
                    Cameras.get(a[1]).setAwake(false);
                } else if (a[0].equals("unplugged")) {
                    Cameras.remove(a[1]);
                } else if (a[0].equals("plugged")) {
                    Cameras.add(a[1]);
                } else {
                    int reply = a[0].equals("reads") ? Pairing.readQrCode(shownQr, a[1], a[2], a[3])
                            : Pairing.hearSound(phone.played(), a[1], a[2], a[3]);
                    System.out.println("   (camera " + a[1] + ": server reply " + reply + ")");
                }
            } else if (step.startsWith("server ")) {
                server(arg.split(" "));
            } else if (step.startsWith("phone ")) {
                String[] a = arg.split(" ", 3);
                System.out.println("   (server reply to " + a[0] + "'s other phone: " + PushTest.call(a[0], a[1], a[2]) + ")");
            } else if (step.startsWith("drag ")) {
                driver.drag(driver.find(arg.split(" ")[0]), Integer.parseInt(arg.split(" ")[1]));
            } else if (step.equals("back")) {
                driver.back();
            } else if (step.startsWith("wait ")) {
                long end = System.currentTimeMillis() + Long.parseLong(arg);
                while (System.currentTimeMillis() < end) {
                    driver.sleep(20);
                    driver.pass(20);
                }
            } else {
                throw new IllegalArgumentException("unknown step: " + step);
            }
            show(driver, ++i, step);
            if (driver.current() instanceof com.brinovio.eapilpanorama.ui.EPAddDevQRActivity) {
                shownQr = CameraSide.shownQr(driver);
            }
        }
    }

    /** A static CloudServer call by name, with text and number arguments. */
    private static void server(String[] a) throws Exception {
        for (java.lang.reflect.Method m : CloudServer.class.getMethods()) {
            if (m.getName().equals(a[0]) && m.getParameterCount() == a.length - 1) {
                Object[] args = new Object[a.length - 1];
                for (int i = 0; i < args.length; i++) {
                    args[i] = m.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(a[i + 1]) : a[i + 1];
                }
                System.out.println("   (server " + a[0] + ": " + m.invoke(null, args) + ")");
                return;
            }
        }
        throw new IllegalArgumentException("no CloudServer." + a[0] + " with " + (a.length - 1) + " arguments");
    }

    private static void show(AppDriver driver, int n, String step) throws Exception {
        File png = new File("target/start/" + n + ".png");
        driver.screenshot(png);
        System.out.println("== " + n + ": " + step + " -> " + driver.current().getClass().getSimpleName() + " (" + png + ")");
        for (String text : driver.texts()) {
            System.out.println("   " + text);
        }
    }
}
