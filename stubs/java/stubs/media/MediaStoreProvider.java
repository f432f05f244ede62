// Stand-in for Android's media store and media scanner (the system's MediaProvider behind
// content://media and MediaScannerConnection), which the host here does not run: an in-memory table per
// kind (video, images, other files) with the columns the app reads (_id, _data, _display_name, mime_type,
// duration in ms, date_modified in s). An insert of a path already listed updates that row; the mime type
// comes from the file name and the duration from the clip (MediaFiles), as the system's scan does.
// query() knows "column=?" selections and "column [asc|desc]" orders. scanFile() scans on its own thread and
// then calls back with the row's uri (null when the file is gone); like the system's scanner it takes one
// file at a time, in the order asked. Registered by the test driver.
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaStoreProvider extends ContentProvider {

    private static final ExecutorService scanner = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "media-scanner");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, List<ContentValues>> tables = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** "video", "images" or "file": the table an uri such as content://media/external/video/media names. */
    private static String table(Uri uri) {
        List<String> seg = uri.getPathSegments();
        return seg.size() > 1 ? seg.get(1) : "file";
    }

    private static String mimeType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".mp4")) return "video/mp4";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        if (path == null) return null;
        List<ContentValues> rows = tables.computeIfAbsent(table(uri), k -> new ArrayList<>());
        ContentValues row = null;
        for (ContentValues r : rows) if (path.equals(r.getAsString(MediaStore.MediaColumns.DATA))) row = r;
        if (row == null) {
            row = new ContentValues();
            row.put(MediaStore.MediaColumns._ID, nextId++);
            rows.add(row);
        }
        File file = new File(path);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(path));
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        long duration = MediaFiles.duration(file);
        if (duration >= 0) row.put(MediaStore.Video.VideoColumns.DURATION, duration);
        row.putAll(values);
        return ContentUris.withAppendedId(uri, row.getAsLong(MediaStore.MediaColumns._ID));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> rows = new ArrayList<>(tables.getOrDefault(table(uri), new ArrayList<>()));
        if (selection != null) {
            String column = selection.replaceAll("\\s*=\\s*\\?\\s*$", "").trim();
            rows.removeIf(r -> !String.valueOf(selectionArgs[0]).equals(r.getAsString(column)));
        }
        if (sortOrder != null) {
            String[] order = sortOrder.trim().split("\\s+");
            Comparator<ContentValues> c = Comparator.comparing(r -> r.getAsLong(order[0]) == null ? 0L : r.getAsLong(order[0]));
            rows.sort(order.length > 1 && order[1].equalsIgnoreCase("desc") ? c.reversed() : c);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues r : rows) {
            Object[] line = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) line[i] = r.get(projection[i]);
            cursor.addRow(line);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /** The system's scan of files: enters each in the store, then calls back (on the scanner's thread). */
    public static void scanFile(final Context context, String[] paths, final MediaScannerConnection.OnScanCompletedListener callback) {
        for (final String path : paths) {
            scanner.execute(() -> {
                Uri uri = null;
                if (new File(path).isFile()) {
                    String mime = mimeType(path);
                    Uri table = mime.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : mime.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Files.getContentUri("external");
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, path);
                    uri = context.getContentResolver().insert(table, values);
                }
                if (callback != null) callback.onScanCompleted(path, uri);
            });
        }
    }
}
