/*
 * Robolectric tests drive the app through AppDriver to the device settings of one camera. The
 * camera is registered in Cameras, and its owner and camera are registered on CloudServer. Each
 * test then logs in, taps the camera in the list and opens settings from the live view. Checks use
 * three sources: the screen's texts and toggles, the camera's own state read back with a get_all
 * command, and the server's records and push queues. The helpers chain: open calls live, then
 * settings, which waits through loaded. Each test uses its own gid, since Cameras and CloudServer
 * are static registries that all tests share.
 */
package com.brinovio.eapilpanorama;

import android.app.Activity;
import android.content.Intent;

import com.brinovio.eapilpanorama.dao.EPDownLoadTimeDao;
import com.brinovio.eapilpanorama.dao.LangTaoDeviceInfoAll;
import com.brinovio.eapilpanorama.ui.EPDeviceSettingActivity;
import com.brinovio.eapilpanorama.ui.EPMainActivity;
import com.brinovio.eapilpanorama.ui.EPRemotePlayActivity;
import com.brinovio.eapilpanorama.utility.EPCommonMethod;
import com.brinovio.eapilpanorama.utility.EPUtilsClass;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.camera.Camera;
import stubs.camera.Cameras;
import stubs.cloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device settings of camera "Garden" (owner alice), opened as the live view's settings button
 * opens them, against the camera and server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own driver.
     */
    private final AppDriver driver = new AppDriver();

    /**
     * Toasts show up in these texts with a "toast: " prefix, which is how the tests check
     * messages.
     */
    private boolean shows(String text) {
        return driver.texts().contains(text);
    }

    /**
     * Toggles are found by view id name, and their state is read from the activated flag, not from
     * a checked state.
     */
    private boolean on(String toggle) {
        return driver.find(toggle).isActivated();
    }

    /**
     * Reads the camera's state straight from the camera, apart from the app, so tests can see what
     * a tap actually sent.
     */
    private static JsonObject desc(Camera camera) {
        return JsonParser.parseString(camera.trans("{\"CMD\":\"get_all\"}")).getAsJsonObject().getAsJsonObject("DESC");
    }

    /** Waits until the settings screen shows the camera's status. */
    private void loaded() {
        // "On" or "Off" appears only once the status row is filled, so this marks the screen as
        // loaded; it gives up after 10 s.
        driver.waitFor(() -> shows("On") || shows("Off"), 10000);
    }

    /** Logs alice in and opens "Garden" from the camera list; the live view has read the camera's status and version. */
    private void live(String gid) {
        // bob exists so that tests can share the camera with him; the camera's server uuid is
        // "uuid-" plus the gid, for example "uuid-gid-m".
        CloudServer.addUser("alice", "secret123");
        CloudServer.addUser("bob", "secret456");
        CloudServer.addCamera("alice", "uuid-" + gid, gid, "Garden", "EPNC1");
        driver.logIn("alice", "secret123");
        driver.waitFor(() -> shows("Garden"), 10000);
        driver.tap("Garden");
        // This waits for the two reflected fields as well as "SD", because the settings button
        // hands on what the live view read; tapping earlier would open settings without the
        // status.
        driver.waitFor(() -> shows("SD") && liveRead("infoAll") && liveRead("currentDeviceVersion"), 10000);
    }

    /** The live view's field, as it has filled it from the camera's answers. */
    private Object liveField(String field) {
        // Reads a private field of the current activity, so the live view must be on top; any
        // other activity makes get throw IllegalArgumentException.
        try {
            java.lang.reflect.Field f = EPRemotePlayActivity.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(driver.current());
        } catch (ReflectiveOperationException e) {
            // A renamed field fails the test here rather than reading as null.
            throw new IllegalStateException(e);
        }
    }

    /** Whether the live view has filled this field from the camera's answer. */
    private boolean liveRead(String field) {
        return liveField(field) != null;
    }

    /** The live view's settings button. */
    private Activity settings() {
        driver.tap("ep_lr_remote_setting");
        loaded();
        // Returns the settings activity itself so its result intent can be read through shadowOf
        // after close or back.
        return driver.current();
    }

    /** The settings of "Garden", reached from the camera list through the live view. */
    private Activity open(String gid) {
        live(gid);
        return settings();
    }

    @Test
    public void statusComesFromTheCamera() {
        Camera camera = Cameras.add("gid-s");
        camera.trans("{\"CMD\":\"set\",\"DESC\":{\"talking_notice\":\"off\",\"ict_status\":\"color\"}}");
        open("gid-s");
        // The share row starts at "0/2" here; the other tests see it become "2/2" and then "1/2"
        // as shares change. Waiting for it means the share count has been fetched.
        driver.waitFor(() -> shows("0/2"), 10000);
        assertTrue(shows("0MB/32.0G") && shows("Garden") && shows("EPNC1_V1.0.0_201801010000") && shows("Latest version") && shows("30s"));
        assertTrue(shows("On"));
        assertTrue(on("ep_view_toggle_pano") && on("ep_view_toggle_video"));
        assertFalse(on("ep_view_toggle_audio") || on("ep_view_toggle_night") || on("ep_view_toggle_timestamp"));
    }

    @Test
    public void togglesSendTheirCommandsAndSwitchingOffTellsTheServer() {
        Camera camera = Cameras.add("gid-t");
        open("gid-t");
        // bob gets a share and a login on "bob-phone" first, so the server has a queue for his
        // phone when the camera is switched off.
        String code = CloudServer.shareCamera("alice", "uuid-gid-t", "bob");
        CloudServer.login("bob", "bob-phone");
        driver.tap("ep_view_toggle_audio");
        // Each toggle writes to the camera, and the wait polls the camera's reported value until
        // it flips.
        driver.waitFor(() -> desc(camera).get("talking_notice").getAsString().equals("off"), 10000);
        driver.tap("ep_view_toggle_video");
        driver.waitFor(() -> desc(camera).get("watching_notice_status").getAsString().equals("off"), 10000);
        driver.tap("ep_view_toggle_night");
        driver.waitFor(() -> desc(camera).get("ict_status").getAsString().equals("color"), 10000);
        driver.tap("ep_view_toggle_timestamp");
        // The timestamp toggle sends nothing to the camera; it is kept locally per gid.
        assertTrue(EPCommonMethod.getIsShowTimeStamp(driver.current(), "gid-t"));
        // The activity is kept before the pano tap so its result can still be read after close
        // finishes it.
        Activity settings = driver.current();
        driver.tap("ep_view_toggle_pano");
        // Switching pano off puts the camera to sleep and queues a push for bob's phone that names
        // the camera's uuid.
        driver.waitFor(() -> !camera.isAwake() && CloudServer.queued("bob-phone").contains("uuid-gid-t"), 10000);
        assertTrue(code != null && CloudServer.queued("bob-phone").contains("\"code\":8"));
        driver.tap("ep_lr_sys_setting_close");
        Intent result = shadowOf(settings).getResultIntent();
        // The close button hands back "sleep", type 0 and the camera name to the live view.
        assertEquals("sleep", result.getStringExtra("isClose"));
        assertEquals(0, result.getIntExtra("type", -1));
        assertEquals("Garden", result.getStringExtra("dev"));
    }

    @Test
    public void aToggleThatFailsIsPutBack() {
        Cameras.add("gid-f").trans("{\"CMD\":\"set\",\"DESC\":{\"talking_notice\":\"off\"}}");
        live("gid-f");
        // the live view read the status, then the camera cannot be reached any more
        Cameras.reset();
        // Settings still opens with the status the live view read earlier, so the toggles show the
        // preset values although the camera is gone.
        settings();
        assertTrue(!on("ep_view_toggle_audio") && on("ep_view_toggle_video"));
        // With the camera unreachable, a tap flips the toggle and then the failed command flips it
        // back. Audio returns to off and video to on.
        driver.tap("ep_view_toggle_audio");
        driver.waitFor(() -> !on("ep_view_toggle_audio"), 10000);
        driver.tap("ep_view_toggle_video");
        driver.waitFor(() -> on("ep_view_toggle_video"), 10000);
        // This waits 2 s more to show that audio does not flip again later.
        driver.pass(2000);
        assertFalse(on("ep_view_toggle_audio"));
    }

    @Test
    public void mountOrientationGoesToTheRendererAndTheServer() {
        Cameras.add("gid-m");
        Activity settings = open("gid-m");
        driver.tap("epl_device_rotation");
        driver.tap("Downward");
        assertTrue(shows("Downward"));
        // The chosen orientation reaches the server's record for the camera, not only the screen.
        driver.waitFor(() -> CloudServer.camera("uuid-gid-m").contains(",1\""), 10000);
        driver.back();
        // Going back returns the render matrix as a string; for Downward it has type 1 and -1 at
        // index 5.
        String matrix = shadowOf(settings).getResultIntent().getStringExtra("matrix");
        assertEquals(1, EPCommonMethod.getMatrixType(matrix));
        assertEquals(-1f, EPCommonMethod.getMatrix(matrix)[5], 0);
    }

    @Test
    public void downloadLengthIsKeptPerCamera() {
        Cameras.add("gid-d");
        open("gid-d");
        driver.tap("epl_device_download_time");
        driver.tap("2min");
        // The length is stored in the local database under the gid, in seconds: "2min" is 120.
        assertEquals(120, EPUtilsClass.getDb().findById("gid-d", EPDownLoadTimeDao.class).getTime());
        driver.back();
        // Reopening settings from the live view reads the stored value back, so it shows "2min"
        // again.
        settings();
        assertTrue(shows("2min"));
    }

    @Test
    public void clearingTheTfCardAndAnEmptyCard() {
        Camera camera = Cameras.add("gid-tf");
        // One recording from an hour ago to a minute ago; after clearing, none is left in the
        // window from 0 to two minutes ago.
        camera.addRecording(System.currentTimeMillis() - 3_600_000, System.currentTimeMillis() - 60_000, false);
        Activity settings = open("gid-tf");
        driver.tap("epl_storage_card_management");
        driver.tap("Clear");
        driver.waitFor(() -> shows("toast: TF card cleared"), 10000);
        assertTrue(camera.recordings(0, System.currentTimeMillis() - 120_000).isEmpty());
        // the card is taken out: the camera refuses to clear it
        camera.setTfCard(0);
        driver.tap("epl_storage_card_management");
        driver.tap("Clear");
        driver.waitFor(() -> shows("toast: Could not clear the TF card"), 10000);
        driver.back();
        // The result still reports clearTF after the later failed attempt, because the first clear
        // succeeded.
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("clearTF", false));
        // the live view reads the camera's status again, which its settings button hands on
        driver.waitFor(() -> ((LangTaoDeviceInfoAll) liveField("infoAll")).getDESC().getTotal_space().equals("0.0GB"), 10000);
        driver.tap("ep_lr_remote_setting");
        driver.waitFor(() -> shows("No TF card"), 10000);
        driver.tap("epl_storage_card_management");
        // With no card, the management row only shows a toast and opens nothing.
        assertTrue(shows("toast: No TF card"));
    }

    @Test
    public void renameShowsTheNewNameHereAndInTheCameraList() {
        Cameras.add("gid-n");
        Activity settings = open("gid-n");
        driver.tap("epl_device_setting_name");
        driver.type("ep_edit_named_name", "Porch");
        driver.tap("ep_btn_named_ok");
        // Renaming returns to the same settings instance, which now shows the new name.
        driver.waitFor(() -> driver.current() == settings && shows("Porch"), 10000);
        assertTrue(CloudServer.camera("uuid-gid-n").contains("\"name\":\"Porch\""));
        driver.tap("ep_lr_sys_setting_close");
        assertEquals("Porch", shadowOf(settings).getResultIntent().getStringExtra("dev"));
        // After close, the camera list shows the new name in place of the old one.
        driver.waitFor(() -> shows("Porch") && !shows("Garden"), 10000);
    }

    @Test
    public void wifiInfoShowsTheCamerasNetwork() {
        Cameras.add("gid-w");
        open("gid-w");
        driver.tap("epl_device_setting_rel");
        // The Wi-Fi name and signal come from the camera's reply, not from the phone.
        assertTrue(shows("EP-Home") && shows("80%"));
    }

    @Test
    public void motionAlarmSettingsGoToTheCamera() {
        Camera camera = Cameras.add("gid-a");
        open("gid-a");
        driver.tap("epl_device_motion");
        // A camera with nothing set shows Medium sensitivity and an all-day period.
        assertTrue(shows("Medium") && shows("00:00:00-23:59:59"));
        driver.tap("epl_device_sensibility");
        driver.tap("Low");
        driver.tap("epl_device_motion_time");
        driver.type("ep_edit_motion_mon", "25:00:00-20:00:00");
        driver.tap("ep_btn_motion_save");
        // An hour of 25 is rejected with a toast, and the period is not saved.
        assertTrue(shows("toast: Enter each day as HH:mm:ss-HH:mm:ss"));
        driver.type("ep_edit_motion_mon", "08:00:00-20:00:00");
        driver.tap("ep_btn_motion_save");
        assertTrue(shows("08:00:00-20:00:00"));
        driver.tap("epl_device_sense_area");
        driver.tap("1");
        driver.tap("ep_btn_motion_save");
        driver.tap("epr_motion_close");
        // Settings reach the camera only when the motion screen closes; Low arrives as sensitivity
        // "3".
        driver.waitFor(() -> desc(camera).get("sensitivity").getAsString().equals("3"), 10000);
        JsonObject d = desc(camera);
        assertEquals("08:00:00-20:00:00", d.getAsJsonObject("detecting_period").get("mon").getAsString());
        assertEquals("0111111111111111", d.get("detecting_area").getAsString());
        assertTrue(shows("On"));
        // the screen sets its toggles from the status without changing it
        driver.tap("epl_device_motion");
        assertTrue(shows("Low") && on("ep_view_toggle_alarm"));
        driver.back();
        // The 2 s wait shows that opening and leaving the screen sends no change, so sensitivity
        // stays "3".
        driver.pass(2000);
        assertEquals("3", desc(camera).get("sensitivity").getAsString());
        driver.tap("epl_device_motion");
        driver.tap("ep_view_toggle_alarm");
        driver.back();
        // Turning the alarm toggle off sets the camera's sensitivity to "0", and the settings row
        // shows "Off".
        driver.waitFor(() -> desc(camera).get("sensitivity").getAsString().equals("0") && shows("Off"), 10000);
    }

    @Test
    public void sharesAreCountedListedAndRemoved() {
        Cameras.add("gid-sh");
        CloudServer.addUser("carol", "secret789");
        open("gid-sh");
        // The shares are made after settings opened, so the list must fetch them from the server
        // when it opens.
        CloudServer.shareCamera("alice", "uuid-gid-sh", "bob");
        CloudServer.shareCamera("alice", "uuid-gid-sh", "carol");
        driver.tap("epl_device_video_share");
        driver.waitFor(() -> shows("bob") && shows("carol"), 10000);
        driver.back();
        // The count on the settings row is refreshed on return from the share list.
        driver.waitFor(() -> shows("2/2"), 10000);
        driver.tap("epl_device_video_share");
        driver.waitFor(() -> shows("bob"), 10000);
        // Delete removes bob's share, both from the list and from the server record.
        driver.tap("Delete");
        driver.waitFor(() -> shows("toast: Share removed") && !shows("bob"), 10000);
        assertFalse(CloudServer.camera("uuid-gid-sh").contains("bob"));
        driver.back();
        driver.waitFor(() -> shows("1/2"), 10000);
    }

    @Test
    public void firmwareUpgradeWhenTheServerHasANewerVersion() {
        Camera camera = Cameras.add("gid-fw");
        CloudServer.setFirmware("EPNC1_V1.0.1_201906010000");
        live("gid-fw");
        // the live view offers it first
        driver.waitFor(() -> shows("A new firmware is available for this camera. Update now?"), 10000);
        driver.tap("Later");
        settings();
        // Settings shows the server's newer version even after the live view's offer was put off.
        driver.waitFor(() -> shows("New version 201906010000"), 10000);
        driver.tap("epl_device_setting_update");
        driver.tap("Upgrade");
        driver.waitFor(() -> shows("201906010000") && shows("Latest version"), 10000);
        // The camera reports its firmware encoded, and it is decoded here to compare with the
        // server's version.
        assertEquals("EPNC1_V1.0.1", new com.langtao.gsdk.utils.RC4_Base64_encode_decode().decode3(camera.firmwareReported()[0]));
    }

    @Test
    public void calibrationNeedsTheCamerasNetwork() {
        Cameras.add("gid-c");
        live("gid-c");
        // the live view reached the camera from outside its Wi-Fi
        driver.current().startActivityForResult(new Intent(driver.current(), EPDeviceSettingActivity.class)
                .putExtra("uuid", "uuid-gid-c").putExtra("name", "Garden").putExtra("gid", "gid-c").putExtra("inner", false), 2);
        // Settings opened this way starts its activity with "inner" false and request code 2.
        loaded();
        driver.tap("epl_device_auto");
        // Calibration is refused with this message when inner is false.
        assertTrue(shows("To calibrate, the phone must be on the same Wi-Fi as the camera"));
        driver.tap("Got it");
        driver.back();
        // Opened through the button this time, calibration goes ahead and hands back type 1 in the
        // result.
        Activity settings = settings();
        driver.tap("epl_device_auto");
        assertEquals(1, shadowOf(settings).getResultIntent().getIntExtra("type", 0));
    }

    @Test
    public void deletingTheCameraUnbindsItAndLeavesTheList() {
        Camera camera = Cameras.add("gid-del");
        open("gid-del");
        driver.tap("ep_btn_delete_device");
        driver.tap("Delete");
        // Deleting returns to the main screen with a toast, and the list ends up empty.
        driver.waitFor(() -> driver.current() instanceof EPMainActivity && shows("toast: Camera deleted"), 10000);
        driver.waitFor(() -> shows("No camera yet"), 10000);
        // The camera is unbound both on the camera and on the server.
        assertFalse(camera.isBound());
        assertEquals(null, CloudServer.camera("uuid-gid-del"));
    }

    @Test
    public void anExpiredSessionOnDeleteLogsOut() {
        Cameras.add("gid-401");
        open("gid-401");
        // the session token is replaced on the server (no push reaches this phone)
        CloudServer.login("alice", CloudServer.aliasOf("alice"));
        driver.tap("ep_btn_delete_device");
        driver.tap("Delete");
        // The server rejects the old token, so the app asks to log in again and the camera stays
        // on the server.
        driver.waitFor(() -> shows("Log in again"), 10000);
        assertTrue(CloudServer.camera("uuid-gid-401") != null);
    }
}
