/*
 * Drives the live view screen the way a user does: each test registers a camera with Cameras, logs
 * its owner in through CloudServer and the driver, opens the camera from the list, then taps views
 * by resource id or by text and waits until the screen and the camera agree. Screen state is read
 * through three helpers: the current activity's name, the texts on screen (toasts appear as
 * "toast: …"), and whether a view is shown. The history tests drag the time ruler, which maps 20
 * pixels to a minute, and check the minute under its centre. A few tests use the scale view, the
 * renderer and the date formatter directly, with no screen.
 */
package com.brinovio.eapilpanorama;

import android.view.View;
import android.widget.ImageView;

import com.brinovio.eapilpanorama.dao.BrinovioPanoMarkerDao;
import com.brinovio.eapilpanorama.dao.LangTaoHisDao;
import com.brinovio.eapilpanorama.media.IjkVideoView;
import com.brinovio.eapilpanorama.utility.EPConstantValue;
import com.brinovio.eapilpanorama.utility.EPScaleView;
import com.brinovio.eapilpanorama.utility.EPVideoProgress;
import com.brinovio.eapilpanorama.utility.utils.EPDateUtils;
import com.brinovio.lib.BrinovioRenderSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import stubs.camera.Camera;
import stubs.camera.Cameras;
import stubs.camera.ClipFile;
import stubs.cloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Live view (EPRemotePlayActivity) as a user reaches it: log in, tap the camera in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

    private final AppDriver driver = new AppDriver();

    /**
     * Simple class name of the foreground activity, compared with plain strings such as
     * "EPRemotePlayActivity".
     */
    private String screen() {
        return driver.current().getClass().getSimpleName();
    }

    private boolean shows(String text) {
        // The driver's list of texts on screen, which the assertions below show also carries
        // toasts with a "toast: " prefix.
        return driver.texts().contains(text);
    }

    private boolean visible(String id) {
        // isShown is false when the view or any of its ancestors is not visible, so a view inside
        // a hidden bar counts as hidden.
        return driver.find(id).isShown();
    }

    /** Logs in the owner of camera gid (named "Garden") and opens it from the camera list. */
    private void open(String gid, boolean playing) {
        // The owner and camera are registered on the server before login, so the camera list holds
        // "Garden" right after it.
        CloudServer.addUser("alice", "secret123");
        // The uuid is built from the gid, so each test's camera gets its own server record.
        CloudServer.addCamera("alice", "uuid-" + gid, gid, "Garden", "EPNC1");
        driver.logIn("alice", "secret123");
        driver.waitFor(() -> shows("Garden"), 10000);
        driver.tap("Garden");
        // Tapping the camera must lead straight to live view.
        assertEquals("EPRemotePlayActivity", screen());
        if (playing) {
            // Playback has started once the loading indicator is gone and the resolution label
            // "SD" shows; a sleeping camera never gets there, so callers can skip this wait.
            driver.waitFor(() -> !visible("ep_lr_loading_video") && shows("SD"), 10000);
        }
    }

    @Test
    public void livePictureResolutionMuteAndViewModes() {
        Camera camera = Cameras.add("gid-live");
        open("gid-live", true);
        assertTrue(shows("Garden"));
        // Opens the resolution choice; "Ultra HD" is then picked by its text.
        driver.tap("ep_tx_res_fisrt");
        driver.tap("Ultra HD");
        // Asks the camera itself for its settings until they carry the new resolution, so the
        // choice reached the device and not only the label.
        driver.waitFor(() -> camera.trans("{\"CMD\":\"get_all\"}").contains("2592*1520"), 10000);
        // The label must read "Ultra HD" and the resolution button must take taps again before the
        // next step.
        driver.waitFor(() -> shows("Ultra HD") && driver.find("ep_tx_res_fisrt").isClickable(), 10000);

        driver.tap("ep_chk_voice");
        // One tap unchecks the voice check box, muting the sound.
        assertTrue(!((android.widget.CheckBox) driver.find("ep_chk_voice")).isChecked());
        driver.tap("epl_remote_file_roate_container");
        driver.tap("Planet");
        // Switching the view mode to "Planet" leaves the bottom bar shown.
        assertTrue(visible("epr_layout_remote_bottom"));
        // tapping the picture hides the bars, tapping again shows them
        driver.find("ep_view_remote_play").performClick();
        // Lets posted UI work run before visibility is read, so the bars have changed by the time
        // they are checked.
        driver.idle();
        assertFalse(visible("epr_remote_top_bar"));
        driver.find("ep_view_remote_play").performClick();
        driver.idle();
        assertTrue(visible("epr_remote_top_bar"));
    }

    @Test
    public void talkSendsTheMicrophoneToTheCamera() {
        Camera camera = Cameras.add("gid-talk");
        open("gid-talk", true);
        driver.tap("epl_remote_talk_container");
        // The intercom counts as open only once the prompt shows and the camera has received
        // microphone bytes.
        driver.waitFor(() -> shows("Intercom open, speak now") && camera.talkBytes() > 0, 10000);
        driver.tap("epl_remote_talk_container");
        // The second tap closes the intercom; the byte count taken now must not grow afterwards.
        long sent = camera.talkBytes();
        driver.pass(1000);
        driver.sleep(300);
        // The count is unchanged after both the driver's pass and a real sleep, so no audio
        // reached the camera once talk was closed.
        assertEquals(sent, camera.talkBytes());
    }

    @Test
    public void snapshotSavesTheFrameAndOpensFromItsThumbnail() {
        Cameras.add("gid-cut");
        open("gid-cut", true);
        // Directory where snapshots and their thumbnails are written.
        File dir = new File(com.brinovio.eapilpanorama.core.EPApplication.getInstance().getImageFileDirOut());
        driver.tap("epl_remote_cut_container");
        // the snapshot and its thumbnail are written first, then the thumbnail shows
        driver.waitFor(() -> dir.listFiles((d, name) -> name.endsWith("_mini.jpg")).length > 0
                && ((ImageView) driver.find("ep_img_remote_cut")).getDrawable() != null, 10000);
        // Exactly one thumbnail with the "ep_" prefix: one tap makes one snapshot.
        File[] images = dir.listFiles((d, name) -> name.startsWith("ep_") && name.endsWith("_mini.jpg"));
        assertEquals(1, images.length);
        // Tapping the thumbnail opens the snapshot in EPLocalPlayActivity; going back must return
        // to live play with "SD" shown.
        driver.tap("epl_remote_cut_img_container");
        assertEquals("EPLocalPlayActivity", screen());
        driver.back();
        driver.waitFor(() -> screen().equals("EPRemotePlayActivity") && shows("SD"), 10000);
    }

    /** Drags the history ruler by this many minutes (positive: back in time). */
    private void dragRuler(int minutes) {
        View ruler = driver.find("ep_hs_scale");
        // a frame has shown the ruler with the history found: it stands at now
        ruler.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(ruler.getWidth(), ruler.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
        // At 20 pixels a minute, a 150-minute drag moves the finger 3000 pixels.
        driver.drag(ruler, minutes * 20);
    }

    @Test
    public void historyPlaysTheChosenRecordingAndGoesBackToLive() {
        Camera camera = Cameras.add("gid-his");
        long now = System.currentTimeMillis();
        // A one-hour recording that ended two hours ago, so it covers 120 to 180 minutes before
        // now.
        camera.addRecording(now - 3 * 3600_000L, now - 2 * 3600_000L, false);
        open("gid-his", true);
        // EP_HIS_LONG is the ruler's length in minutes, with now at its end, so this minute lies
        // 150 back, inside the recording; the wait ends once the search results have reached the
        // ruler.
        driver.waitFor(() -> ((EPVideoProgress) driver.find("ep_remote_progress_bar")).hasVideo(EPConstantValue.EP_HIS_LONG - 150), 10000);
        dragRuler(150);
        // The back-to-live button shows only while history plays, and loading must have ended as
        // well.
        driver.waitFor(() -> visible("ep_chk_back_real") && !visible("ep_lr_loading_video"), 15000);
        // the ruler (a minute each 20 pixels from its start, 36 hours back) holds the minute played
        View ruler = driver.find("ep_hs_scale");
        // Minute under the ruler's centre: scroll plus half the width, less 60 pixels before the
        // ruler's start, over 20 pixels; for example scrollX 2860 and width 400 give (2860 − 60 +
        // 200) / 20 = 150.
        int minute = (ruler.getScrollX() - 60 + ruler.getWidth() / 2) / 20;
        // Five minutes of slack are allowed; the failure message shows the minute found.
        assertTrue(String.valueOf(minute), Math.abs(EPConstantValue.EP_HIS_LONG - 150 - minute) <= 5);
        driver.tap("ep_chk_back_real");
        // Returning to live hides the button and live play resumes with "SD".
        driver.waitFor(() -> !visible("ep_chk_back_real") && shows("SD"), 10000);
    }

    @Test
    public void theRulersStartPullsOlderHistoryWhoseRecordingPlays() {
        Camera camera = Cameras.add("gid-older");
        long now = System.currentTimeMillis();
        camera.addRecording(now - 3 * 3600_000L, now - 2 * 3600_000L, false);
        camera.addRecording(now - 40 * 3600_000L, now - 39 * 3600_000L, false); // before the 36 hours searched first
        open("gid-older", true);
        EPVideoProgress progress = (EPVideoProgress) driver.find("ep_remote_progress_bar");
        driver.waitFor(() -> progress.hasVideo(EPConstantValue.EP_HIS_LONG - 150), 10000);
        // Dragging 30 minutes past the ruler's start asks for older history.
        dragRuler(EPConstantValue.EP_HIS_LONG + 30);
        // the ruler now spans 72 hours and shows the older recording
        int older = 2 * 2160 - 40 * 60 + 30;
        // EP_HIS_LONG is read on each check and must have grown from 36 to 72 hours before the
        // older minute counts.
        driver.waitFor(() -> EPConstantValue.EP_HIS_LONG == 2 * 2160 && progress.hasVideo(older)
                && visible("ep_chk_back_real") && !visible("ep_lr_loading_video"), 15000);
        View ruler = driver.find("ep_hs_scale");
        // Drags by the distance from the current centre minute back to the older recording;
        // positive moves back in time.
        dragRuler((ruler.getScrollX() - 60 + ruler.getWidth() / 2) / 20 - older);
        // Done once playback sits within five minutes of that minute and has finished loading.
        driver.waitFor(() -> Math.abs((ruler.getScrollX() - 60 + ruler.getWidth() / 2) / 20 - older) <= 5
                && !visible("ep_lr_loading_video"), 15000);
    }

    @Test
    public void aRecordingJustAfterNewYearsEveStaysOnTheRuler() {
        // The scale view is built directly, with no activity or camera behind it.
        EPScaleView ruler = new EPScaleView(AppDriver.app());
        List<LangTaoHisDao> normal = new ArrayList<>(List.of(new LangTaoHisDao(
                new GregorianCalendar(2026, Calendar.JANUARY, 1, 0, 5), new GregorianCalendar(2026, Calendar.JANUARY, 1, 0, 20))));
        // No second list is given; the ruler starts at 23:50 on the day before the recording, so
        // the recording's minutes are counted across the change of day and year.
        ruler.setHisDaos(normal, new ArrayList<>(), new GregorianCalendar(2025, Calendar.DECEMBER, 31, 23, 50));
        // minutes 15 to 30 after the ruler's start
        assertFalse(ruler.hasVideo(10));
        // Minute 15 is the first with video and 29 the last whole one before the recording ends at
        // 30; 10 and 40 lie outside it.
        assertTrue(ruler.hasVideo(15));
        assertTrue(ruler.hasVideo(29));
        assertFalse(ruler.hasVideo(40));
    }

    @Test
    public void downloadRecordsAClipFromTheHistory() {
        Camera camera = Cameras.add("gid-down");
        long now = System.currentTimeMillis();
        // Recording from an hour ago until a minute ago, so the ruler minute 30 before its end has
        // video.
        camera.addRecording(now - 3600_000L, now - 60_000L, false);
        open("gid-down", true);
        Cameras.setSpeed(40);
        // the ruler shows the recording found on the camera
        driver.waitFor(() -> ((EPVideoProgress) driver.find("ep_remote_progress_bar")).hasVideo(EPConstantValue.EP_HIS_LONG - 30), 10000);
        driver.tap("epl_remote_file_download");
        // The toast marks the clip as saved.
        driver.waitFor(() -> shows("toast: Video saved to the album"), 20000);
        File[] clips = new File(com.brinovio.eapilpanorama.core.EPApplication.getInstance().getRecordFileDirOut())
                .listFiles((dir, name) -> name.startsWith("epc_"));
        // Exactly one clip with the "epc_" prefix lands in the record directory.
        assertEquals(1, clips.length);
        ClipFile.Clip clip = ClipFile.read(clips[0]);
        assertNotNull(clip);
        // ClipFile must read the written clip, and a duration of at least 29_000 shows it holds
        // recorded content rather than an empty file.
        assertTrue(clip.duration() >= 29_000);
        // The progress text must disappear once the download has ended.
        driver.waitFor(() -> !driver.texts().contains("Downloading the video…"), 5000);
    }

    @Test
    public void cancellingADownloadDropsItsClipAndKeepsTheSnapshot() {
        Camera camera = Cameras.add("gid-cancel");
        long now = System.currentTimeMillis();
        camera.addRecording(now - 3600_000L, now - 60_000L, false);
        open("gid-cancel", true);
        File images = new File(com.brinovio.eapilpanorama.core.EPApplication.getInstance().getImageFileDirOut());
        driver.tap("epl_remote_cut_container");
        // A snapshot is taken first, so the image directory holds files the cancelled download
        // must leave alone.
        driver.waitFor(() -> images.listFiles((d, name) -> name.endsWith("_mini.jpg")).length > 0
                && ((ImageView) driver.find("ep_img_remote_cut")).getDrawable() != null, 10000);
        // File count after the snapshot; cancelling must neither add nor delete files here.
        int snapshots = images.listFiles().length;
        driver.waitFor(() -> ((EPVideoProgress) driver.find("ep_remote_progress_bar")).hasVideo(EPConstantValue.EP_HIS_LONG - 30), 10000);
        driver.tap("epl_remote_file_download");
        // The download is running once its progress text shows.
        driver.waitFor(() -> shows("Downloading the video…"), 10000);
        // Leaving live view while the download runs cancels it.
        driver.back();
        driver.waitFor(() -> screen().equals("EPMainActivity"), 10000);
        // A short real pause lets any late writes of the cancelled download land before the
        // directories are counted.
        driver.sleep(500);
        assertEquals(snapshots, images.listFiles().length);
        // No "epc_" clip is left behind.
        assertEquals(0, new File(com.brinovio.eapilpanorama.core.EPApplication.getInstance().getRecordFileDirOut())
                .listFiles((dir, name) -> name.startsWith("epc_")).length);
    }

    @Test
    public void aSleepingCameraIsWokenFromTheOpenDevicePanel() {
        Camera camera = Cameras.add("gid-sleep");
        // The camera starts asleep, so open() is told not to wait for playback.
        camera.setAwake(false);
        open("gid-sleep", false);
        // The off message appears instead of the picture.
        driver.waitFor(() -> shows("The camera is off"), 10000);
        driver.tap("ep_btn_open_device");
        // The tap must wake the camera and playback must finish loading.
        driver.waitFor(() -> camera.isAwake() && !visible("ep_lr_loading_video"), 10000);
        // The bottom controls show once the camera plays.
        assertTrue(visible("epr_remote_bottom_container"));
    }

    @Test
    public void aCameraLostWhilePlayingOffersReconnectOrExit() {
        Cameras.add("gid-gone");
        open("gid-gone", true);
        // Removing the camera while it plays must raise the lost-connection prompt.
        Cameras.remove("gid-gone");
        driver.waitFor(() -> shows("The connection to the camera was lost"), 10000);
        // The camera comes back before Reconnect is tapped, so the reconnect finds it and play
        // resumes.
        Cameras.add("gid-gone");
        driver.tap("Reconnect");
        driver.waitFor(() -> !visible("ep_lr_loading_video") && shows("SD"), 10000);
    }

    @Test
    public void firmwareUpgradeInstallsAndTheCameraReportsBack() {
        Camera camera = Cameras.add("gid-fw");
        // The server offers a firmware for model "EPNC1", the model the camera is given in open().
        CloudServer.setFirmware("EPNC1_V1.0.1_201906010000");
        open("gid-fw", true);
        // The offer appears once live view has started.
        driver.waitFor(() -> shows("A new firmware is available for this camera. Update now?"), 10000);
        driver.tap("Update");
        driver.waitFor(() -> shows("The camera is installing the firmware and restarts. Please wait."), 10000);
        // The camera received the offered version: its first reported value, decoded with decode3,
        // equals the version's leading part.
        assertTrue(new com.langtao.gsdk.utils.RC4_Base64_encode_decode().decode3(camera.firmwareReported()[0]).equals("EPNC1_V1.0.1"));
        // Time is moved on through the install and restart in two steps, with a real pause between
        // them so background work can run.
        driver.pass(95_000);
        driver.sleep(300);
        driver.pass(10_000);
        // After the restart the app reports success and returns to the main screen.
        driver.waitFor(() -> shows("toast: Firmware updated") && screen().equals("EPMainActivity"), 10000);
    }

    @Test
    public void autoCalibrationFromSettingsSavesTheTemplateToTheCamera() {
        Camera camera = Cameras.add("gid-cal");
        // The template the camera holds before calibration.
        String before = camera.getTemplate();
        open("gid-cal", true);
        driver.tap("ep_lr_remote_setting");
        driver.tap("epl_device_auto");
        driver.waitFor(() -> shows("Place the camera so that the whole lens is lit, then start the calibration."), 10000);
        driver.tap("Start");
        driver.waitFor(() -> shows("Calibration finished. Save the result to the camera, or calibrate again."), 10000);
        driver.tap("Save");
        driver.waitFor(() -> shows("toast: Calibration saved to the camera"), 10000);
        // Saving must have replaced the camera's template.
        assertTrue(!before.equals(camera.getTemplate()));
    }

    /** The renderer is one object, also when released and set up again, and its listeners hear each event once. */
    @Test
    public void theRendererKeepsItsCalibrationStateAndTellsEachListenerOnce() {
        // starting a calibration clears the flag, which the other accessor must see
        BrinovioRenderSDK.getInstace().setHasFinishAutoCal(false);
        // getInstace and getInstance must reach the same object, so the flag set through one reads
        // back through the other.
        assertFalse(BrinovioRenderSDK.getInstance().isHasFinishAutoCal());
        BrinovioRenderSDK.getInstance().setHasFinishAutoCal(true);
        new IjkVideoView(AppDriver.app()); // sets the renderer up, as the live view does
        // Releasing and setting up the renderer twice must leave one instance and no extra
        // listeners.
        for (int i = 0; i < 2; i++) {
            BrinovioRenderSDK.getInstace().unInitBrinovioRenderSDK(AppDriver.app());
            BrinovioRenderSDK.getInstace().initRender();
        }
        // One-element array so the anonymous listener can count.
        int[] markers = {0};
        BrinovioRenderSDK.BrinovioSDKCallback listener = new BrinovioRenderSDK.BrinovioSDKCallback() {
            public void onAutoCalSuccess(String skyTransJSON) {}
            public void onAutoCallFailed() {}
            public void onSaveFileSuccess() {}
            public void onMarkerCallback(BrinovioPanoMarkerDao marker) { markers[0]++; }
        };
        BrinovioRenderSDK.getInstace().addListener(listener);
        // A 4 × 4 RGBA frame at 4 bytes per pixel, 64 bytes in all.
        BrinovioRenderSDK.getInstace().renderPanoMakerTransRGBAData(new byte[4 * 4 * 4], 4, 4);
        // Runs the posted callbacks so the listener has heard the event before the count is read.
        driver.idle();
        // The listener is removed so later tests do not hear this renderer's events.
        BrinovioRenderSDK.getInstace().removeListener(listener);
        // One marker event, not one per setup round.
        assertEquals(1, markers[0]);
    }

    @Test
    public void timesWrittenOnTwoThreadsAtOnceStayRight() throws Exception {
        // the history ruler labels its marks on the main thread while a worker stamps the log
        List<String> wrong = Collections.synchronizedList(new ArrayList<>());
        // Two threads format different times at once; any mixing between their calls shows up as a
        // wrong text or an exception in the list.
        Thread worker = new Thread(() -> formats(1714550400000L, wrong));
        worker.start();
        formats(1714644000000L, wrong);
        // Waits for the worker before the list is read.
        worker.join();
        assertTrue(wrong.toString(), wrong.isEmpty());
    }

    private static void formats(long time, List<String> wrong) {
        // A fresh formatter local to this call gives the expected text.
        String expected = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
        // Up to 20000 rounds, stopping early once either thread has recorded a failure.
        for (int i = 0; i < 20000 && wrong.isEmpty(); i++) {
            try {
                String text = EPDateUtils.translateFromatThree(time);
                if (!text.equals(expected)) {
                    wrong.add(text + " for " + expected);
                }
            } catch (Exception e) {
                // Exceptions count as failures too.
                wrong.add(e.toString());
            }
        }
    }
}
