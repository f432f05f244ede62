package com.brinovio.eapilpanorama;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.media.MediaFiles;
import stubs.media.MediaStoreProvider;

/**
 * The host's media services, which Robolectric's own shadows leave out (they neither scan nor decode):
 * the media scanner and MediaMetadataRetriever hand on to the media stand-ins (stubs.media). Named in
 * robolectric.properties; the driver registers the media store provider.
 */
public class MediaHost {

    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            MediaStoreProvider.scanFile(context, paths, callback);
        }
    }

    @Implements(MediaMetadataRetriever.class)
    public static class Retriever {
        /** Retrievers given a file and not released yet (the platform's decoders held). */
        public static final AtomicInteger held = new AtomicInteger();
        private File file;

        @Implementation
        protected void setDataSource(String path) {
            if (path == null || !new File(path).isFile()) {
                throw new IllegalArgumentException("no file " + path);
            }
            file = new File(path);
            held.incrementAndGet();
        }

        @Implementation
        protected void release() {
            if (file != null) {
                file = null;
                held.decrementAndGet();
            }
        }

        @Implementation
        protected String extractMetadata(int keyCode) {
            long duration = file == null ? -1 : MediaFiles.duration(file);
            return keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION && duration >= 0 ? String.valueOf(duration) : null;
        }

        @Implementation
        protected Bitmap getFrameAtTime() {
            return file == null ? null : MediaFiles.firstFrame(file);
        }
    }
}
