/*
 * Tests the alarm list by logging alice in with a stubbed cloud account and stubbed cameras that
 * hold motion alarms a set number of minutes old. openAlarms sets up this state and opens the
 * list, and time and recordFile turn the same minute offsets into the texts and file names the app
 * is expected to show or write. Every alarm time is based on one instance field, now, rounded to
 * whole seconds, so a time computed later in a test matches what the list shows. The tests cover
 * the by-time and by-camera views, the empty list, a camera removed partway through, and downloads
 * that succeed, break off, stall or are cut short by a logout.
 */
package com.brinovio.eapilpanorama;

import android.app.Dialog;
import android.widget.ImageView;

import com.brinovio.eapilpanorama.core.EPApplication;
import com.brinovio.eapilpanorama.ui.EPActivityMotionPage;
import com.brinovio.eapilpanorama.ui.EPLocalPlayActivity;
import com.brinovio.eapilpanorama.ui.EPLoginActivity;
import com.brinovio.eapilpanorama.ui.EPMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import stubs.camera.Camera;
import stubs.camera.Cameras;
import stubs.cloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alarm list as a user reaches it: logged in, main screen, "Alarms".
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * Same pattern as the list's time text, so time() strings can be looked up directly in the
     * shown texts.
     */
    private static final SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final AppDriver driver = new AppDriver();
    /**
     * Dropping the milliseconds keeps alarm times on whole seconds: for example 1714644000123
     * becomes 1714644000000, so formatting it gives the same text the list shows.
     */
    private final long now = System.currentTimeMillis() / 1000 * 1000;

    /** A camera of alice's with motion alarms that many minutes ago; alice logged in, on the alarm list. */
    private Camera openAlarms(String gid, int... minutesAgo) {
        CloudServer.addUser("alice", "secret123");
        CloudServer.addCamera("alice", "uuid-" + gid, gid, "Garden", "EPNC1");
        // The camera is added under gid, and CloudServer lists it as uuid- plus gid, so the two
        // sides refer to the same device.
        Camera camera = Cameras.add(gid);
        for (int m : minutesAgo) {
            // Each offset in minutes becomes one motion alarm at now minus m·60000 ms; a null
            // result would mean no alarm was made.
            assertNotNull(camera.motion(now - m * 60_000L));
        }
        driver.logIn("alice", "secret123");
        driver.waitFor(() -> driver.current() instanceof EPMainActivity && driver.texts().contains("Garden"), 10000);
        driver.tap("Alarms");
        assertTrue(driver.current() instanceof EPActivityMotionPage);
        if (minutesAgo.length > 0) {
            // Waiting only for the first offset's time is enough to know the list has loaded its
            // alarms; the 20 s limit allows for thumbnails.
            driver.waitFor(() -> driver.texts().contains(time(minutesAgo[0])), 20000);
        }
        return camera;
    }

    private String time(int minutesAgo) {
        // 60_000L keeps the product in long arithmetic, so large minute counts cannot overflow
        // int.
        return DF.format(new Date(now - minutesAgo * 60_000L));
    }

    /**
     * The name is the HHmmss of the alarm made 10 minutes ago, plus _ and the alarm number, plus
     * .mp4, so it fits only tests that call openAlarms with 10; for example 10:15:00 and alarm 1
     * give 101500_1.mp4.
     */
    private File recordFile(int alarmNo) {
        return new File(EPApplication.getInstance().getRecordFileDirOut(),
                new SimpleDateFormat("HHmmss").format(new Date(now - 10 * 60_000L)) + "_" + alarmNo + ".mp4");
    }

    private Dialog dialog() {
        // The download and progress dialogs are read back through Robolectric's record of the
        // newest dialog.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void cameraWithTwoAlarmsShowsThemByTimeAndByCamera() {
        openAlarms("gid-a1", 10, 30);
        // The first ten characters of a time are the date, which the by-time view shows as its day
        // heading.
        String day10 = time(10).substring(0, 10), day30 = time(30).substring(0, 10);
        assertTrue(driver.texts().containsAll(java.util.Arrays.asList("By time", "By camera", day10, day30, time(30))));
        assertFalse(driver.texts().contains("No alarms in the last 48 hours"));
        ImageView thumb = (ImageView) driver.find("ep_img_alarm_thumb");
        assertNotNull(thumb.getDrawable());

        driver.tap("By camera");
        // In the by-camera view the camera's name comes right after the "By camera" tab in the
        // text order.
        assertEquals("Garden", driver.texts().get(driver.texts().indexOf("By camera") + 1));
        assertTrue(driver.texts().containsAll(java.util.Arrays.asList(time(10), time(30))));
    }

    @Test
    public void cameraWithoutAlarmsShowsTheFailureText() {
        openAlarms("gid-a2");
        driver.waitFor(() -> driver.texts().contains("No alarms in the last 48 hours"), 10000);
    }

    @Test
    public void theLastCameraGoneBeforeItsThumbnailsLeavesTheOthersListed() {
        CloudServer.addUser("alice", "secret123");
        // Hall is made first, so the camera stand-in's LAN side turns to Garden only when its thumbnails are fetched
        Camera hall = Cameras.add("gid-b2");
        Camera garden = Cameras.add("gid-b1");
        CloudServer.addCamera("alice", "uuid-gid-b1", "gid-b1", "Garden", "EPNC1");
        CloudServer.addCamera("alice", "uuid-gid-b2", "gid-b2", "Hall", "EPNC1");
        assertNotNull(garden.motion(now - 10 * 60_000L));
        assertNotNull(hall.motion(now - 30 * 60_000L));
        driver.logIn("alice", "secret123");
        driver.waitFor(() -> driver.texts().containsAll(java.util.Arrays.asList("Garden", "Hall")), 10000);
        driver.tap("Alarms");
        // both cameras' alarms are read; Hall is unplugged before its thumbnails are fetched
        driver.waitFor(() -> Cameras.lanCamera() == garden, 10000);
        Cameras.remove("gid-b2");
        driver.waitFor(() -> driver.texts().contains(time(10)), 10000);
        // the thumbnails' 20 s timeout (a timer on the wall clock) has passed
        driver.sleep(21000);
        driver.pass(100);
        // Garden's alarm stays listed after Hall's thumbnail fetch fails, and no empty text
        // replaces it.
        assertTrue(driver.texts().contains(time(10)));
        assertFalse(driver.texts().contains("No alarms in the last 48 hours"));
    }

    @Test
    public void anAlarmVideoDownloadsAndPlays() {
        Cameras.setSpeed(30);
        openAlarms("gid-a3", 10);
        driver.tap(time(10));
        assertTrue(driver.texts().contains("Download this alarm video?"));
        driver.tap("OK");
        driver.waitFor(() -> driver.texts().contains("toast: Alarm video downloaded"), 20000);
        assertFalse(dialog().isShowing());
        File video = recordFile(1);
        // A non-empty file, not just an existing one, shows that data was written.
        assertTrue(video.length() > 0);
        assertTrue(driver.texts().contains("Downloaded"));

        driver.tap(time(10));
        assertTrue(driver.current() instanceof EPLocalPlayActivity);
        assertEquals(video.getPath(), driver.current().getIntent().getStringExtra("videoPath"));
        // An alarm file opened from the list is passed to the player with hasSave false; the
        // default of true makes this check fail if the extra is absent.
        assertFalse(driver.current().getIntent().getBooleanExtra("hasSave", true));
    }

    @Test
    public void aDownloadThatBreaksOffRemovesTheFile() {
        Camera camera = openAlarms("gid-a4", 10);
        driver.tap(time(10));
        driver.tap("OK");
        File video = recordFile(1);
        // The file existing shows the download has started, so the card change lands partway
        // through.
        driver.waitFor(video::exists, 10000);
        camera.setTfCard(0);
        driver.waitFor(() -> driver.texts().contains("toast: Alarm video download failed"), 10000);
        assertFalse(dialog().isShowing());
        assertFalse(video.exists());
    }

    @Test
    public void aDownloadWithoutProgressTimesOutAfter30s() {
        Camera camera = openAlarms("gid-a5", 10);
        camera.setAwake(false);
        driver.tap(time(10));
        driver.tap("OK");
        // 35000 ms leaves room past the 30 s no-progress limit named in this test.
        driver.waitFor(() -> driver.texts().contains("toast: Alarm video download failed"), 35000);
        assertFalse(dialog().isShowing());
        // the download was stopped: a camera waking now sends nothing more
        camera.setAwake(true);
        driver.sleep(1000);
        assertFalse(recordFile(1).exists());
    }

    @Test
    public void logoutClosesTheDialogsAndTheService() {
        openAlarms("gid-a6", 10);
        driver.tap(time(10));
        driver.tap("OK");
        Dialog progress = dialog();
        assertTrue(progress.isShowing());
        // alice logs in on another phone: the push makes this one log out
        CloudServer.login("alice", "other-phone");
        driver.waitFor(() -> driver.texts().contains("Log in again"), 10000);
        driver.tap("Log in again");
        driver.waitFor(() -> driver.current() instanceof EPLoginActivity, 10000);
        assertFalse(progress.isShowing());
        // After the logout no service stays bound to the app.
        assertTrue(shadowOf(AppDriver.app()).getBoundServiceConnections().isEmpty());
    }
}
