/*
 * Loads the app's own panorama videos and photos from the system media store on background tasks,
 * then groups them by local day and sorts them newest first. startLoadMedia clears the shared
 * static lists and day set and queues one image and one video MediaLoaderRunnable. Each loader
 * appends its rows to localVideoInfoDaos and sets its finish flag, and a loader that finds the
 * other flag already set calls sortsMedia. sortsMedia builds one LocalVideoInfoEntry per date
 * through computeDataSet, sorts them, sets hasAllFinish and sends a local
 * ACTION_MEDIA_SCANNER_FINISHED broadcast. updateGallery adds one newly written file into the same
 * day groups under the mediaInfos lock, re-sorts and broadcasts "EP_MESSAGE_NEW_LOADED".
 */
package com.brinovio.eapilpanorama.utility.utils;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.brinovio.eapilpanorama.core.EPApplication;
import com.brinovio.eapilpanorama.dao.LocalVideoInfoDao;
import com.brinovio.eapilpanorama.dao.LocalVideoInfoEntry;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 通过系统库查询图片&视频
 * 加载完毕之后会按照日期分组
 */
public class EPCursorLoader {

    /**
     * Image columns to query; of these only DATA, the file path, is read below, looked up by
     * column name.
     */
    private static final String[] STORE_IMAGES = {MediaStore.Images.Media.DATA,
            MediaStore.Images.ImageColumns.LONGITUDE,
            MediaStore.Images.Media._ID};

    /**
     * Video columns to query; DURATION is read as milliseconds and passed to convertHour.
     */
    private static final String[] STORE_VIDEO = {MediaStore.Video.Media.DATA,//路径 /sdcard/...  可以通过这个创建文件对象
            MediaStore.Video.Media.DURATION,//时长
            MediaStore.Video.Media._ID};

    /**
     * The queries return rows newest-modified first, but the order callers see comes from the
     * comparators after grouping.
     */
    private static final String IMAGE_ORDER = MediaStore.Images.Media.DATE_MODIFIED + " desc";
    private static final String VIDEO_ORDER = MediaStore.Video.Media.DATE_MODIFIED + " desc";

    /**
     * 返回全部图片
     */
    private static final Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    /**
     * Video counterpart of mImageUri, the external-storage video table.
     */
    private static final Uri mvideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    /**
     * Single instance, created on the first getInstance call.
     */
    private static EPCursorLoader _instance = null;

    /**
     * Shared by both loader threads and the scan callback; convertDate is synchronized because its
     * Calendar and formatter hold state between calls.
     */
    private static DateParseUtils dateParseUtils = new DateParseUtils();
    /**
     * 返回文件名,视频长度以及该文件保存的日期(取每天的第一个日期)。
     */
    private static List<LocalVideoInfoEntry> mediaInfos = Collections.synchronizedList(new ArrayList<LocalVideoInfoEntry>());

    /**
     * Flat list of every item found by both loaders; computeDataSet groups it into mediaInfos, and
     * only startLoadMedia clears it.
     */
    private static List<LocalVideoInfoDao> localVideoInfoDaos = Collections.synchronizedList(new ArrayList<LocalVideoInfoDao>());
    /**
     * 日期集合,为了分组
     */
    private static Set<String> dateSet = new HashSet<>();

    /**
     * Volatile so that each loader thread sees the flag the other one sets when it finishes.
     */
    private volatile boolean hasFinishVideo = false;
    private volatile boolean hasFinishImage = false;
    /**
     * Set to true after sorting, both when sorting succeeds and when it throws.
     */
    private boolean hasAllFinish = false;

    /**
     * 广播发送
     */
    private static LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(EPApplication.getInstance());


    /**
     * Private, so instances come only from getInstance.
     */
    private EPCursorLoader() {

    }

    /**
     * Clears the shared lists and day set first, so a reload does not add to the groups from the
     * last load; the two runnables run on the application executor and may finish in either order.
     */
    public void startLoadMedia() {
        mediaInfos.clear();
        localVideoInfoDaos.clear();
        dateSet.clear();
        // Both flags are reset so the sort waits for the two new loaders to finish, not the old
        // ones.
        hasFinishVideo = hasFinishImage = false;
        EPApplication.getInstance().getExecutor().execute(new MediaLoaderRunnable(false));
        EPApplication.getInstance().getExecutor().execute(new MediaLoaderRunnable(true));
    }

    /**
     * Creates the instance on the first call and returns the same one after that.
     */
    public static EPCursorLoader getInstance() {
        if (_instance == null) {
            _instance = new EPCursorLoader();
        }
        return _instance;
    }

    /**
     * Reports whether a sort pass has ended, whether it succeeded or threw.
     */
    public boolean isHasAllFinish() {
        return hasAllFinish;
    }


    /**
     * Returns the live synchronized list itself; code that iterates it must hold its lock, as
     * sortsMedia and updateGallery do.
     */
    public static List<LocalVideoInfoEntry> getMediaInfos() {
        return mediaInfos;
    }

    /**
     * 媒体信息排序(出数据后)
     * 按日期归纳并按日期降序排序
     */
    private void sortsMedia() {
        // Sorting runs as its own task on the executor, so the loader thread that triggered it can
        // return.
        EPApplication.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Checks both flags again; if one loader has not finished yet, the task does
                // nothing.
                if (hasFinishImage && hasFinishVideo) {
                    if (mediaInfos != null) {
                        // updateGallery and the album read and change the lists under this lock
                        synchronized (mediaInfos) {
                            try {
                                // Grouping must run first, so that mediaInfos holds the day
                                // entries before they are sorted.
                                computeDataSet();
                                EPMediaSortCompator compator = new EPMediaSortCompator();
                                for (LocalVideoInfoEntry child : mediaInfos) {
                                    if (child.getVideoInfos() != null) {
                                        // Within each day the items are sorted newest first by
                                        // their time value.
                                        java.util.Collections.sort(child.getVideoInfos(), compator);
                                    }
                                }
                                EPDateSortCompator dateSortCompator = new EPDateSortCompator();
                                // Days are then ordered by their first item; this relies on the
                                // per-day sort above having put each day's newest item first.
                                java.util.Collections.sort(mediaInfos, dateSortCompator);
                                hasAllFinish = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                                // The flag is set even on failure, so isHasAllFinish still reports
                                // that loading has ended.
                                hasAllFinish = true;
                            }
                        }
                    }
                    // The broadcast goes out whenever both loaders have finished, even if sorting
                    // threw.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED);
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * 根据 日期 对video 进行分类
     */
    private void computeDataSet() {
        // The first item seen for a date creates that day's entry; later items with the same date
        // are appended to it. For example, items dated 2017/07/14, 2017/07/13 and 2017/07/14 give
        // two entries, the first holding two items.
        for (LocalVideoInfoDao videoInfoDao : localVideoInfoDaos) {
            if (!dateSet.contains(videoInfoDao.getDate())) {
                LocalVideoInfoEntry videoInfoEntry = new LocalVideoInfoEntry();
                videoInfoEntry.setVideoDate(videoInfoDao.getDate());
                List<LocalVideoInfoDao> videoList = new ArrayList<>();
                videoList.add(0, videoInfoDao);
                videoInfoEntry.setVideoInfos(videoList);
                videoInfoEntry.setCheck(false);
                mediaInfos.add(videoInfoEntry);
                dateSet.add(videoInfoDao.getDate());
            } else {
                // The date is already in dateSet, so the loop looks for the entry with that date.
                if (mediaInfos != null) {
                    for (LocalVideoInfoEntry dayEntry : mediaInfos) {
                        if (dayEntry != null && dayEntry.getVideoDate() != null) {
                            if (dayEntry.getVideoDate().equals(videoInfoDao.getDate())) {
                                // An item the day already holds, as judged by
                                // LocalVideoInfoDao.equals, is not added a second time.
                                if (!(dayEntry.getVideoInfos().contains(videoInfoDao))) {
                                    dayEntry.getVideoInfos().add(videoInfoDao);
                                }
                                break;
                            }
                        } else {
                            // A null entry or an entry with no date ends the whole grouping pass,
                            // so items later in the flat list stay ungrouped.
                            return;
                        }
                    }
                } else {
                    return;
                }

            }
        }
    }

    /**
     * Clears only the day set; mediaInfos keeps its entries, so grouping run afterwards would add
     * new entries for dates it already holds.
     */
    public static void removeSet() {
        if (dateSet != null) {
            dateSet.clear();
        }
    }

    /**
     * Asks the media scanner to scan the file; all the work happens in the completion callback.
     */
    public void updateGallery(String filename) {
        MediaScannerConnection.scanFile(EPApplication.getInstance(), new String[]{filename}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String s, Uri uri) {
                try {
                    File file = new File(filename);
                    // the loaders' grouping and the album read the lists under the same lock
                    synchronized (mediaInfos) {
                        //视频
                        if (file.exists()) {
                            // Unlike the loader, any name ending in .mp4 that holds epc_ or epm_ is
                            // taken here, with no digit rule.
                            if (filename.matches(".+\\.mp4") && (filename.contains("epc_") || filename.contains("epm_"))) {
                                // Inserts a media store row for the file, so a later loader query
                                // can find it.
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Video.Media.DATA, filename);
                                // The display name is the bare file name: for /sdcard/x/epc_1.mp4 it is
                                // "epc_1.mp4".
                                values.put(MediaStore.Video.Media.DISPLAY_NAME, filename.substring(filename.lastIndexOf("/") + 1));
                                EPApplication.getInstance().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                                // The duration is read from the file itself, because the new row
                                // does not provide one.
                                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                mmr.setDataSource(filename);
                                LocalVideoInfoDao videoInfoDao = new LocalVideoInfoDao();
                                // As in the loader, the file's modification time gives both the
                                // day key and the sort time.
                                long time = file.lastModified();
                                String videoDate = dateParseUtils.convertDate(time, true);
                                String durationText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                mmr.release();
                                // A file with no readable duration is listed as 00:00:00, as the
                                // loader lists it from the media store.
                                long duration = durationText == null ? 0 : Long.parseLong(durationText);
                                videoInfoDao.setVideo(true);
                                videoInfoDao.setVideoPath(filename);
                                videoInfoDao.setVideoLength(dateParseUtils.convertHour(duration));
                                videoInfoDao.setDate(videoDate);
                                videoInfoDao.setTime(time);
                                videoInfoDao.setChoosen(false);
                                // Same grouping rule as computeDataSet; a null entry or date
                                // returns with no re-sort and no broadcast.
                                if (dateSet.contains(videoInfoDao.getDate())) {
                                    if (mediaInfos != null) {
                                        for (LocalVideoInfoEntry dayEntry : mediaInfos) {
                                            if (dayEntry != null && dayEntry.getVideoDate() != null) {
                                                if (dayEntry.getVideoDate().equals(videoInfoDao.getDate())) {
                                                    if (!(dayEntry.getVideoInfos().contains(videoInfoDao))) {
                                                        dayEntry.getVideoInfos().add(videoInfoDao);
                                                    }
                                                    break;
                                                }
                                            } else {
                                                return;
                                            }
                                        }
                                    } else {
                                        return;
                                    }
                                } else {
                                    // First item for this date: a new day entry is created and its
                                    // date is recorded in dateSet.
                                    LocalVideoInfoEntry videoInfoEntry = new LocalVideoInfoEntry();
                                    videoInfoEntry.setVideoDate(videoInfoDao.getDate());
                                    List<LocalVideoInfoDao> videoList = new ArrayList<>();
                                    videoList.add(0, videoInfoDao);
                                    videoInfoEntry.setVideoInfos(videoList);
                                    videoInfoEntry.setCheck(false);
                                    mediaInfos.add(videoInfoEntry);
                                    dateSet.add(videoInfoDao.getDate());
                                }
                            }
                            // 照片
                            if (filename.matches(".+\\.jpg") && filename.contains("ep_")) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DATA, filename);
                                values.put(MediaStore.Images.Media.DISPLAY_NAME, filename.substring(filename.lastIndexOf("/") + 1));
                                EPApplication.getInstance().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                LocalVideoInfoDao imgInfo = new LocalVideoInfoDao();
                                long time = file.lastModified();
                                String videoDate = dateParseUtils.convertDate(time, true);
                                imgInfo.setVideo(false);
                                imgInfo.setVideoPath(filename);
                                // A length of "0" marks a photo, the same value the image loader
                                // sets.
                                imgInfo.setVideoLength("0");
                                imgInfo.setDate(videoDate);
                                imgInfo.setTime(time);
                                imgInfo.setChoosen(false);
                                // Same lookup-or-create grouping as for videos above.
                                if (dateSet.contains(imgInfo.getDate())) {
                                    if (mediaInfos != null) {
                                        for (LocalVideoInfoEntry dayEntry : mediaInfos) {
                                            if (dayEntry != null && dayEntry.getVideoDate() != null) {
                                                if (dayEntry.getVideoDate().equals(imgInfo.getDate())) {
                                                    if (!(dayEntry.getVideoInfos().contains(imgInfo))) {
                                                        dayEntry.getVideoInfos().add(imgInfo);
                                                    }
                                                    break;
                                                }
                                            } else {
                                                return;
                                            }
                                        }
                                    } else {
                                        return;
                                    }
                                } else {
                                    LocalVideoInfoEntry videoInfoEntry = new LocalVideoInfoEntry();
                                    videoInfoEntry.setVideoDate(imgInfo.getDate());
                                    List<LocalVideoInfoDao> videoList = new ArrayList<>();
                                    videoList.add(0, imgInfo);
                                    videoInfoEntry.setVideoInfos(videoList);
                                    videoInfoEntry.setCheck(false);
                                    mediaInfos.add(videoInfoEntry);
                                    dateSet.add(imgInfo.getDate());
                                }
                            }
                            // Every scan re-sorts all days, in the same two steps as sortsMedia:
                            // first within each day, then the days themselves.
                            if (mediaInfos != null) {
                                try {
                                    EPMediaSortCompator compator = new EPMediaSortCompator();
                                    for (LocalVideoInfoEntry child : mediaInfos) {
                                        if (child.getVideoInfos() != null) {
                                            java.util.Collections.sort(child.getVideoInfos(), compator);
                                        }
                                    }
                                    EPDateSortCompator dateSortCompator = new EPDateSortCompator();
                                    java.util.Collections.sort(mediaInfos, dateSortCompator);
                                    // Set to true here as well, including when the sort throws.
                                    hasAllFinish = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    hasAllFinish = true;
                                }
                            }
                            // This action differs from the full-load broadcast, so receivers can
                            // tell a single new item from a finished reload.
                            Intent intent = new Intent();
                            intent.setAction("EP_MESSAGE_NEW_LOADED");
                            // The manager is fetched again if the static field is null.
                            if (localBroadcastManager == null) {
                                localBroadcastManager = LocalBroadcastManager.getInstance(EPApplication.getInstance());
                            }
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Orders items newest first. For example, items with times 1000 and 2000 sort as 2000 then
     * 1000.
     */
    private class EPMediaSortCompator implements Comparator<LocalVideoInfoDao> {
        @Override
        public int compare(LocalVideoInfoDao lhs, LocalVideoInfoDao rsh) {
            try {
                Date lDate = new Date(lhs.getTime());
                Date rDate = new Date(rsh.getTime());
                // Newer items move ahead.
                return rDate.compareTo(lDate);
            } catch (Exception e) {
            }
            // Reached only if reading a time throws; in that case lhs is reported as coming first.
            return -1;
        }
    }

    /**
     * Orders day entries by the time of each day's first item, newest day first.
     */
    private class EPDateSortCompator implements Comparator<LocalVideoInfoEntry> {
        @Override
        public int compare(LocalVideoInfoEntry lhs, LocalVideoInfoEntry rsh) {
            try {
                // A null entry on either side is reported as coming first on the left.
                if (lhs == null || rsh == null) {
                    return -1;
                }
                //降序
                if (lhs.getVideoInfos() != null && lhs.getVideoInfos().size() != 0 &&
                        rsh.getVideoInfos() != null && rsh.getVideoInfos().size() != 0) {
                    // Index 0 holds the day's newest item, because the per-day sort always runs
                    // before this comparator.
                    long lTime = lhs.getVideoInfos().get(0).getTime();
                    long rTime = rsh.getVideoInfos().get(0).getTime();
                    // Days whose newest item is later come first.
                    return Long.compare(rTime, lTime);
                } else {
                    // A day with no items is placed before a day with items.
                    return Boolean.compare(rsh.getVideoInfos() == null || rsh.getVideoInfos().isEmpty(),
                            lhs.getVideoInfos() == null || lhs.getVideoInfos().isEmpty());
                }
            } catch (Exception e) {
            }
            // Reached only if an exception is thrown; lhs is reported as coming first.
            return -1;
        }
    }

    /**
     * Turns times into day keys and durations into display text for the loaders and the scan
     * callback.
     */
    private static class DateParseUtils {
        /**
         * Formats in local time as "yyyy/MM/dd"; these strings are the keys in dateSet and the
         * dates stored on day entries.
         */
        private SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        private Calendar gc = Calendar.getInstance();

        /**
         * With ms false the value is taken as seconds and multiplied by 1000 first. The result is
         * the local day, e.g. "2017/07/14". Synchronized: both loaders share gc and format.
         */
        public synchronized String convertDate(long time, boolean ms) {
            // Every call in this class passes true, because file.lastModified() is already in
            // milliseconds.
            if (ms) {
                gc.setTimeInMillis(time);
            } else {
                gc.setTimeInMillis(time * 1000);
            }
            Date videoDate = gc.getTime();
            return format.format(videoDate);
        }

        /**
         * 返回 00:00:00 时分秒的数值
         *
         * @param dur 毫秒为单位
         */
        public String convertHour(long dur) {
            // Converts milliseconds to whole seconds, dropping any remainder. For example, 3725000
            // ms gives 3725 s, which is hour 1, minutes (3725-3600)/60 = 2 and sec 125 % 60 = 5,
            // so the result is "01:02:05". Hours above 99 print with more digits.
            long seconds = dur / 1000;
            long hour = seconds / 3600;
            long minutes = (seconds - hour * 3600) / 60;
            long sec = (seconds - hour * 3600) % 60;
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minutes, sec);
        }
    }

    /**
     * One instance loads videos and another loads photos; each one reports its own finish flag.
     */
    private class MediaLoaderRunnable implements Runnable {
        private boolean isLoadVideo;

        MediaLoaderRunnable(boolean isLoadVideo) {
            this.isLoadVideo = isLoadVideo;
        }

        @Override
        public void run() {
            // Results are first collected in a local list, so the shared list receives a single
            // addAll from each loader.
            List<LocalVideoInfoDao> dataDaos = new ArrayList<>();
            if (isLoadVideo) {
                // Only rows with the MIME type video/mp4 are queried, newest-modified first.
                Cursor mCursor = EPApplication.getInstance().getContentResolver().query(mvideoUri, STORE_VIDEO, "mime_type=?",
                        new String[]{"video/mp4"},
                        VIDEO_ORDER);
                // A null cursor still sets the finish flag below, so the sort is not held up by a
                // failed query.
                if (mCursor != null) {
                    try {
                        while (mCursor.moveToNext()) {
                            String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                            // Only names with epc_ or epm_ that end in digits before .mp4 count.
                            if (path.matches(".*[0-9]+\\.mp4") && (path.contains("epc_") || path.contains("epm_"))) {
                                File file = new File(path);
                                // Rows whose file no longer exists on disk are skipped.
                                if (file.exists()) {
                                    LocalVideoInfoDao videoInfoDao = new LocalVideoInfoDao();
                                    long dur = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                                    // The day key comes from the file's modification time, not
                                    // from the media store row.
                                    String videoDate = dateParseUtils.convertDate(file.lastModified(), true);
                                    videoInfoDao.setVideo(true);
                                    videoInfoDao.setVideoPath(path);
                                    videoInfoDao.setDate(videoDate);
                                    videoInfoDao.setTime(file.lastModified());
                                    videoInfoDao.setChoosen(false);
                                    videoInfoDao.setVideoLength(dateParseUtils.convertHour(dur));
                                    dataDaos.add(videoInfoDao);
                                }
                            }
                        }
                    } finally {
                        // closed even when a row can't be read
                        mCursor.close();
                    }
                    // The results are added before the flag is set, since the other loader decides
                    // from this flag whether to start sorting.
                    localVideoInfoDaos.addAll(dataDaos);
                    hasFinishVideo = true;
                    // If the image loader has already finished, this thread starts the sort.
                    if (hasFinishImage) {
                        sortsMedia();
                    }
                } else {
                    // No cursor, so nothing is added, but the loader still counts as finished.
                    hasFinishVideo = true;
                    if (hasFinishImage) {
                        sortsMedia();
                    }
                }
            } else {
                // Only rows with the MIME type image/jpeg are queried, newest-modified first.
                Cursor mCursor = EPApplication.getInstance().getContentResolver().query(mImageUri, STORE_IMAGES, "mime_type=?",
                        new String[]{"image/jpeg"}, IMAGE_ORDER);
                if (mCursor != null) {
                    try {
                        while (mCursor.moveToNext()) {
                            String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            // Keeps paths that contain ep_ and skips any path that contains _mini.
                            if (path.contains("ep_") && !path.contains("_mini")) {
                                File file = new File(path);
                                if (file.exists()) {
                                    LocalVideoInfoDao imgInfo = new LocalVideoInfoDao();
                                    String videoDate = dateParseUtils.convertDate(file.lastModified(), true);
                                    imgInfo.setVideo(false);
                                    imgInfo.setVideoPath(path);
                                    imgInfo.setVideoLength("0");
                                    imgInfo.setDate(videoDate);
                                    imgInfo.setTime(file.lastModified());
                                    imgInfo.setChoosen(false);
                                    dataDaos.add(imgInfo);
                                }
                            }
                        }
                    } finally {
                        // closed even when a row can't be read
                        mCursor.close();
                    }
                    // As with videos, the items are added to the shared list before the flag is
                    // set, because the video loader checks this flag to decide whether to sort.
                    localVideoInfoDaos.addAll(dataDaos);
                    hasFinishImage = true;
                    if (hasFinishVideo) {
                        sortsMedia();
                    }
                } else {
                    // No cursor, so nothing is added, but the image loader still counts as
                    // finished.
                    hasFinishImage = true;
                    if (hasFinishVideo) {
                        sortsMedia();
                    }
                }
            }

        }
    }
}
