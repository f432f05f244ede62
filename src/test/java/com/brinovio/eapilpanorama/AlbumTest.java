/*
 * Tests the album and the local player through the UI. Captures writes snapshots and clips with
 * chosen timestamps, the album screen groups them into day rows, each row holding a grid, and the
 * tests read the grids' adapters and views to check order, thumbnails, selection and deletion.
 * EPCursorLoader.updateGallery adds one file without a full reload, and several tests check that
 * this gives the same placement as a full load. The player tests open a clip or picture from a
 * grid cell, or open an alarm file through intentToAlarm. They then act on the seek bar, the play,
 * loop, mode and share buttons, drags, and Save, and check visibility, drawables, render state,
 * threads and files.
 */
package com.brinovio.eapilpanorama;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brinovio.eapilpanorama.core.EPApplication;
import com.brinovio.eapilpanorama.dao.LocalVideoInfoDao;
import com.brinovio.eapilpanorama.dao.PlayerMatrixState;
import com.brinovio.eapilpanorama.extendview.EPVideoImageManager;
import com.brinovio.eapilpanorama.ui.EPLocalPlayActivity;
import com.brinovio.eapilpanorama.ui.EPMainActivity;
import com.brinovio.eapilpanorama.ui.EPViedioFilectivity;
import com.brinovio.eapilpanorama.utility.EPCommonMethod;
import com.brinovio.eapilpanorama.utility.EPConstantValue.DeviceInfoType;
import com.brinovio.eapilpanorama.utility.utils.EPCursorLoader;
import com.brinovio.lib.BrinovioRenderSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Runs under Robolectric so that activities, views, broadcasts and files work in a local JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    /** 2024-05-02 10:00 and 2024-05-01 09:00, local time. */
    private static final long DAY_A = new java.util.GregorianCalendar(2024, 4, 2, 10, 0).getTimeInMillis() + 1;
    /**
     * GregorianCalendar months are zero-based, so 4 is May.
     */
    private static final long DAY_B = new java.util.GregorianCalendar(2024, 4, 1, 9, 0).getTimeInMillis() + 1;

    private final AppDriver driver = new AppDriver();

    private void openAlbum(int items) {
        driver.launch();
        driver.tap("Album");
        // Waits for the cells actually shown, not for the adapter count, so every row has been
        // laid out when this returns.
        driver.waitFor(() -> shownItems() == items, 10000);
    }

    /** The day rows of the album and their grids. */
    private GridView grid(int day) {
        RecyclerView days = (RecyclerView) driver.find("ep_recycler_main_album");
        // day is the index of a laid-out child of the RecyclerView, so it works only for rows
        // currently on screen; 0 is the top and newest day.
        return (GridView) days.getChildAt(day).findViewById(R.id.ep_local_video_grd);
    }

    private int shownItems() {
        RecyclerView days = (RecyclerView) driver.find("ep_recycler_main_album");
        // Adds up the grid children of every laid-out day row, which gives the number of cells
        // visible at the moment.
        int n = 0;
        for (int i = 0; i < days.getChildCount(); i++) {
            n += ((GridView) days.getChildAt(i).findViewById(R.id.ep_local_video_grd)).getChildCount();
        }
        return n;
    }

    private String pathAt(int day, int cell) {
        // Reads the path from the grid's adapter, not from the cell's view, so it names the item
        // the grid holds at that position.
        return ((LocalVideoInfoDao) grid(day).getAdapter().getItem(cell)).getVideoPath();
    }

    /** The thumbnail a grid cell shows; null while it shows the default image. */
    private static Bitmap thumb(View cell) {
        Drawable d = ((ImageView) cell.findViewById(R.id.ep_img_local_video)).getDrawable();
        // Any drawable that is not a BitmapDrawable, such as the default image, gives null.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static Set<Thread> players() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("simpleplayer") && t.isAlive()).collect(Collectors.toSet());
    }

    private static boolean shows(View view, int drawable) {
        Drawable.ConstantState state = view.getBackground().getConstantState();
        // Two drawables loaded from the same resource share a ConstantState, so comparing states
        // tells which image a view's background shows.
        return state.equals(AppDriver.app().getDrawable(drawable).getConstantState());
    }

    private View onScreen(int id) {
        return driver.current().findViewById(id);
    }

    /** Drags the seek bar's thumb to a fraction of its length, as a finger does. */
    private void drag(SeekBar bar, float fraction) {
        // The touch point lies inside the padded track: with a width of 500, padding of 10 on each
        // side and a fraction of 0.8, x is 10 + 0.8 × 480 = 394.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point 10 ms apart act as a tap on the track, which moves
        // the thumb there; idle then lets the listeners run.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        driver.idle();
    }

    @Test
    public void capturesShowUnderTheirDayNewestFirstAndANewOneJoinsWithoutReload() throws Exception {
        String older = Captures.snapshot(DAY_B);
        String clip = Captures.clip(DAY_A, 3);
        String shot = Captures.snapshot(DAY_A + 30000);
        Captures.toAlbum(driver, older, clip, shot);
        openAlbum(3);
        List<String> texts = driver.texts();
        // Text order shows the rows newest first: the 05/02 heading, then that day's clip length,
        // then the 05/01 heading.
        assertTrue(texts.toString(), texts.indexOf("2024/05/02") < texts.indexOf("00:00:03")
                && texts.indexOf("00:00:03") < texts.indexOf("2024/05/01"));
        // Within a day the snapshot taken 30 s later comes before the clip.
        assertEquals(shot, pathAt(0, 0));
        assertEquals(clip, pathAt(0, 1));
        assertEquals(older, pathAt(1, 0));

        String newer = Captures.snapshot(DAY_A + 60000);
        // updateGallery adds the one new file to the loaded album, and it must come first in its
        // day without a reload.
        EPCursorLoader.getInstance().updateGallery(newer);
        driver.waitFor(() -> shownItems() == 4, 10000);
        assertEquals(newer, pathAt(0, 0));

        // a recording whose length can't be read joins too, as a full load lists it
        String unreadable = EPApplication.getInstance().getRecordFileDirOut() + "epc_" + (DAY_A + 90000) + ".mp4";
        java.nio.file.Files.write(new File(unreadable).toPath(), new byte[]{1});
        // The file's time is set to match the time in its name, DAY_A plus 90 s, which makes it
        // the newest item.
        new File(unreadable).setLastModified(DAY_A + 90000);
        EPCursorLoader.getInstance().updateGallery(unreadable);
        driver.waitFor(() -> shownItems() == 5, 10000);
        assertEquals(unreadable, pathAt(0, 0));
    }

    @Test
    public void fullLoadListsEveryCaptureOfABusyDayNewestFirst() throws Exception {
        String[] paths = new String[34];
        for (int i = 0; i < 33; i++) {
            // Thirty-three snapshots one second apart fill one day with more items than a single
            // screen.
            paths[i] = Captures.snapshot(DAY_A + i * 1000);
        }
        // a recording whose name ends in 0, the newest of the day
        paths[33] = Captures.clip(DAY_A + 99999, 1);
        Captures.toAlbum(driver, paths);
        openAlbum(34);
        assertEquals(paths[33], pathAt(0, 0));
        assertEquals(paths[32], pathAt(0, 1));
        // Index 33 is the last cell, which holds the oldest snapshot, paths[0].
        assertEquals(paths[0], pathAt(0, 33));
    }

    @Test
    public void selectedItemsAreDeleted() throws Exception {
        String clip = Captures.clip(DAY_A, 3);
        String shot = Captures.snapshot(DAY_A + 30000);
        String older = Captures.snapshot(DAY_B);
        Captures.toAlbum(driver, clip, shot, older);
        openAlbum(3);
        driver.tap("Select");
        driver.tap("Delete");
        // Delete with nothing selected is refused with a toast.
        assertTrue(driver.texts().contains("toast: Select the items to delete first"));

        // Tapping the clip's length label selects the clip, and "choose all" on the second row
        // selects the older snapshot, which gives 2 items.
        driver.tap("00:00:03");
        RecyclerView days = (RecyclerView) driver.find("ep_recycler_main_album");
        days.getChildAt(1).findViewById(R.id.ep_tx_choose_all).performClick();
        driver.idle();
        // Only the clip in cell 1 shows its selection mark, so choose-all on one row does not
        // select cells in the other row.
        assertEquals(View.VISIBLE, grid(0).getChildAt(1).findViewById(R.id.ep_lr_del_choose).getVisibility());
        assertEquals(View.GONE, grid(0).getChildAt(0).findViewById(R.id.ep_lr_del_choose).getVisibility());
        driver.tap("Delete");
        assertTrue(driver.texts().contains("Delete the selected items (2)?"));
        // the album reloads once: one finished load
        List<Intent> loads = new ArrayList<>();
        // The receiver is registered only after the confirmation text appears, so it counts only
        // the loads that the deletion causes.
        LocalBroadcastManager.getInstance(AppDriver.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loads.add(intent);
            }
        }, new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED));
        driver.tap("Delete");
        driver.waitFor(() -> shownItems() == 1 && !driver.texts().contains("2024/05/01"), 10000);
        // The extra wait gives any second load time to arrive before the count is checked.
        driver.sleep(300);
        driver.pass(100);
        assertEquals(1, loads.size());
        assertEquals(shot, pathAt(0, 0));
        assertFalse(new File(clip).exists());
        assertFalse(new File(older).exists());
        assertTrue(new File(shot).exists());
        // After deletion the screen leaves selection mode and offers Select again.
        assertTrue(driver.texts().contains("Select"));
    }

    @Test
    public void aCellGivenToAnotherItemShowsThatItemOnly() throws Exception {
        String newest = Captures.snapshot(DAY_A);
        String clip = Captures.clip(DAY_B, 3);
        Captures.toAlbum(driver, newest, clip);
        // The count of retriever objects held before the album opens, which the end of the test
        // compares against.
        int held = MediaHost.Retriever.held.get();
        openAlbum(2);
        // a snapshot taken later that day joins it ahead of the recording, in the cell that showed it
        String shot = Captures.snapshot(DAY_B + 60000);
        EPCursorLoader.getInstance().updateGallery(shot);
        driver.waitFor(() -> shownItems() == 3, 10000);
        // The new snapshot is later on DAY_B than the clip, so it takes cell 0 of that row and the
        // clip moves to cell 1.
        assertEquals(shot, pathAt(1, 0));
        EPVideoImageManager thumbs = EPVideoImageManager.getInstance();
        // Waits until the clip's thumbnail is cached and cell 1 shows an image, so any late
        // thumbnail load has had time to land.
        driver.waitFor(() -> thumbs.getCahcedBitmap(clip) != null && thumb(grid(1).getChildAt(1)) != null, 20000);
        driver.sleep(300);
        driver.pass(100);
        // Cell 0 shows the snapshot's own bitmap, and not the clip's thumbnail left in the reused
        // view.
        assertTrue(thumbs.getCahcedBitmap(shot).sameAs(thumb(grid(1).getChildAt(0))));
        // Only one cell shows the clip length, so the reused cell no longer shows it.
        assertEquals(1, Collections.frequency(driver.texts(), "00:00:03"));
        // the recording's decoders are let go
        assertEquals(held, MediaHost.Retriever.held.get());
    }

    @Test
    public void picturesOfAnEpnc2CameraShrinkToUsableBitmaps() throws Exception {
        EPVideoImageManager thumbs = EPVideoImageManager.getInstance();
        // an alarm's picture on the alarm list, cached under its path
        Bitmap small = thumbs.getSmallBitmap(BitmapFactory.decodeFile(Captures.snapshot(DAY_A)), "alarm1.jpg", true, DeviceInfoType.EPNC2);
        assertFalse(small.isRecycled());
        // The version of getSmallBitmap that takes a path caches its result under that path, and
        // the same object comes back from the cache.
        assertSame(small, thumbs.getCahcedBitmap("alarm1.jpg"));
        // the two lenses of one picture
        for (Bitmap lens : thumbs.getSmallBitmap(BitmapFactory.decodeFile(Captures.snapshot(DAY_B)), DeviceInfoType.EPNC2)) {
            assertFalse(lens.isRecycled());
        }
    }

    @Test
    public void leavingThePlayerAtOnceStartsNoPlayback() throws Exception {
        Captures.toAlbum(driver, Captures.clip(DAY_A, 10));
        openAlbum(1);
        // Player threads that already exist are noted first, so only threads started by this visit
        // count.
        Set<Thread> before = players();
        driver.tap("00:00:10");
        assertTrue(driver.current() instanceof EPLocalPlayActivity);
        driver.back();
        assertTrue(driver.current() instanceof EPMainActivity);
        driver.pass(1000);
        Set<Thread> after = players();
        // Removing the earlier threads leaves only players started after opening the clip.
        after.removeAll(before);
        assertTrue(after.isEmpty());
    }

    @Test
    public void videoPlaysWithSeekPauseLoopModesAndBars() throws Exception {
        String clip = Captures.clip(DAY_A, 10);
        Captures.toAlbum(driver, clip);
        openAlbum(1);
        driver.tap("00:00:10");
        assertTrue(driver.current() instanceof EPLocalPlayActivity);
        // "00:10" is the 10 s clip's length; the loading view going away shows that playback has
        // started.
        driver.waitFor(() -> driver.texts().contains("00:10") && onScreen(R.id.ep_lr_local_loading).getVisibility() == View.GONE, 10000);
        assertTrue(driver.texts().contains("2024-05-02 10:00:00"));
        File frame = new File(AppDriver.app().getCacheDir(), "frame.bmp");
        BrinovioRenderSDK.getInstace().renderSaveScreenShot(frame.getPath());
        // The saved screenshot is expected to be a 320×180 frame at 3 bytes per pixel plus a
        // 54-byte header, 172,854 bytes in all.
        assertEquals(54 + 320 * 3 * 180, frame.length());

        drag((SeekBar) onScreen(R.id.ep_progress_local_bar), 0.8f);
        TextView current = (TextView) onScreen(R.id.ep_tx_local_current_time);
        // A drag to 0.8 of a 10 s clip puts the current time at 00:08.
        driver.waitFor(() -> current.getText().toString().equals("00:08"), 5000);

        driver.tap("Play");
        driver.waitFor(() -> shows(onScreen(R.id.ep_img_local_play), R.drawable.ep_img_pause), 5000);
        String paused = current.getText().toString();
        driver.sleep(1500);
        driver.pass(100);
        // The first Play tap pauses playback, so the time does not move over 1.5 s.
        assertEquals(paused, current.getText().toString());

        driver.tap("Loop");
        assertTrue(shows(onScreen(R.id.ep_img_local_reply), R.drawable.ep_img_loop));
        driver.tap("Play");
        driver.waitFor(() -> shows(onScreen(R.id.ep_img_local_play), R.drawable.ep_img_play), 5000);
        // With Loop on, playback that resumes runs past the end and the time starts again from
        // 00:00.
        driver.waitFor(() -> current.getText().toString().equals("00:00"), 5000);

        driver.tap("Mode");
        // Opening the mode choice hides the bottom bar, and picking Planet brings it back with the
        // Planet icon.
        assertEquals(View.GONE, onScreen(R.id.epr_local_bottom_container).getVisibility());
        driver.tap("Planet");
        assertTrue(shows(onScreen(R.id.ep_img_local_rotate), R.drawable.planet_mode_icon));
        assertEquals(View.VISIBLE, onScreen(R.id.epr_local_bottom_container).getVisibility());
        assertFalse(driver.texts().contains("Wide"));

        // A tap on the playing view hides the title and bottom bars, and a second tap shows them
        // again.
        driver.tap("ep_local_play_view");
        assertEquals(View.GONE, onScreen(R.id.epr_local_play_title).getVisibility());
        assertEquals(View.GONE, onScreen(R.id.epr_local_bottom_container).getVisibility());
        driver.tap("ep_local_play_view");
        assertEquals(View.VISIBLE, onScreen(R.id.epr_local_play_title).getVisibility());
        assertEquals(View.VISIBLE, onScreen(R.id.epr_local_bottom_container).getVisibility());

        driver.back();
        assertTrue(driver.current() instanceof EPMainActivity);
    }

    @Test
    public void imageOpensWithItsModeButtonAndIsShared() throws Exception {
        String shot = Captures.snapshot(DAY_A);
        Captures.toAlbum(driver, shot);
        openAlbum(1);
        grid(0).getChildAt(0).performClick();
        driver.waitFor(() -> onScreen(R.id.ep_lr_local_loading).getVisibility() == View.GONE, 10000);
        // A picture opens with no bottom bar, which is the playback bar in the video test.
        assertEquals(View.GONE, onScreen(R.id.epr_local_bottom_container).getVisibility());
        assertTrue(driver.texts().contains("2024-05-02 10:00:00"));

        driver.tap("ep_img_local_img_rotate");
        // The mode button hides while its choices are shown, and picking VR shows it again with
        // the VR icon.
        assertEquals(View.GONE, onScreen(R.id.ep_img_local_img_rotate).getVisibility());
        driver.tap("VR");
        assertTrue(shows(onScreen(R.id.ep_img_local_img_rotate), R.drawable.big_vr_icon));
        assertEquals(View.VISIBLE, onScreen(R.id.ep_img_local_img_rotate).getVisibility());

        driver.tap("Share");
        assertTrue(driver.current() instanceof EPViedioFilectivity);
        driver.tap("WeChat");
        // The share screen reports success with a toast after WeChat is chosen.
        driver.waitFor(() -> driver.texts().contains("toast: Shared"), 5000);
    }

    @Test
    public void aDragTurnsThePanoramaAndIsNoTap() throws Exception {
        Captures.toAlbum(driver, Captures.snapshot(DAY_A));
        openAlbum(1);
        grid(0).getChildAt(0).performClick();
        driver.waitFor(() -> onScreen(R.id.ep_lr_local_loading).getVisibility() == View.GONE, 10000);
        PlayerMatrixState before = new PlayerMatrixState();
        BrinovioRenderSDK.getInstace().getPlayerMatrixState(before);
        View view = onScreen(R.id.ep_local_play_view);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        // A horizontal move of 150 px over 100 ms is a drag, not a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 250, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 250, 200, 0));
        driver.idle();
        PlayerMatrixState after = new PlayerMatrixState();
        BrinovioRenderSDK.getInstace().getPlayerMatrixState(after);
        // The drag changes the longitude of the view.
        assertTrue(after.getLon() != before.getLon());
        // The title bar stays visible, so the drag was not treated as the tap that hides the bars.
        assertEquals(View.VISIBLE, onScreen(R.id.epr_local_play_title).getVisibility());
    }

    @Test
    public void anAlarmVideoIsSavedIntoTheAlbumOnce() throws Exception {
        // an alarm video downloaded from the alarm list into the video folder
        String alarm = EPApplication.getInstance().getRecordFileDirOut() + "101500_3.avi";
        // The clip is renamed to the HHmmss_n.avi form of a downloaded alarm video.
        new File(Captures.clip(DAY_A, 3)).renameTo(new File(alarm));
        openAlbum(0);
        // Opens the player on the alarm file the way the alarm list does; the strings and flags
        // are the ones the list passes.
        EPLocalPlayActivity.intentToAlarm(driver.current(), alarm, "Gar... 2024-05-02 10:00:00", null, true, false);
        driver.waitFor(() -> driver.texts().contains("00:03"), 10000);
        driver.tap("Save");
        driver.tap("Save");
        driver.waitFor(() -> driver.texts().contains("toast: Saved to the album"), 5000);
        // The saved copy is named epm_ plus the base name plus .mp4: 101500_3.avi becomes
        // epm_101500_3.mp4.
        String saved = EPApplication.getInstance().getRecordFileDirOut() + "epm_101500_3.mp4";
        assertTrue(new File(saved).exists());
        View save = onScreen(R.id.ep_lr_local_video_save);
        // Save turns disabled after one save, so the video can be saved only once.
        assertFalse(save.isEnabled());
        // with no share button, Save stays at the right end of the bar
        assertEquals(((View) save.getParent()).getWidth(), save.getRight());
        // the alarm list finds the saved copy of the camera's alarm file, and plays it as saved
        assertEquals(saved, EPCommonMethod.isExistFile("/mnt/sd/alarm/20240502/101500_3.avi"));
        driver.back();
        driver.waitFor(() -> shownItems() == 1, 10000);
        // Going back, the album lists the saved copy as its only item.
        assertEquals(saved, pathAt(0, 0));
    }

    @Test
    public void savingAnAlarmVideoThatIsGoneFails() throws Exception {
        String alarm = EPApplication.getInstance().getRecordFileDirOut() + "101500_4.avi";
        new File(Captures.clip(DAY_A, 3)).renameTo(new File(alarm));
        openAlbum(0);
        EPLocalPlayActivity.intentToAlarm(driver.current(), alarm, "Gar... 2024-05-02 10:00:00", null, true, false);
        driver.waitFor(() -> driver.texts().contains("00:03"), 10000);
        // The file is deleted after the player has loaded it, so the save finds it missing.
        new File(alarm).delete();
        driver.tap("Save");
        driver.tap("Save");
        assertTrue(driver.texts().contains("toast: Could not save the video"));
        // After the failure Save stays enabled, so the user can try again.
        assertTrue(onScreen(R.id.ep_lr_local_video_save).isEnabled());
    }
}
