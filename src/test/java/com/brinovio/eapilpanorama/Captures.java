package com.brinovio.eapilpanorama;

import com.brinovio.eapilpanorama.core.EPApplication;
import com.brinovio.eapilpanorama.dao.LocalVideoInfoEntry;
import com.brinovio.eapilpanorama.utility.utils.EPCursorLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import stubs.camera.ClipFile;
import stubs.camera.FrameCodec;

/**
 * Captures made earlier in the live view: files named and placed as the live view saves them, each handed
 * to the album as the live view does (EPCursorLoader.updateGallery).
 */
public class Captures {

    /** A snapshot (ep_<ms>.jpg in the image folder) of a camera picture. */
    public static String snapshot(long time) throws Exception {
        String path = EPApplication.getInstance().getImageFileDirOut() + "ep_" + time + ".jpg";
        FrameCodec.Frame f = FrameCodec.parse(FrameCodec.encode(320, 180, 0, time, 7, 60, true), FrameCodec.FRAME_BYTES);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(FrameCodec.jpeg(f));
        }
        new File(path).setLastModified(time);
        return path;
    }

    /** A recording (epc_<ms>.mp4 in the video folder) as the recorder writes it. */
    public static String clip(long time, int seconds) throws Exception {
        String path = EPApplication.getInstance().getRecordFileDirOut() + "epc_" + time + ".mp4";
        try (ClipFile.Writer w = new ClipFile.Writer(new FileOutputStream(path), FrameCodec.VIDEO_FMT, 320, 180, 10, 0,
                FrameCodec.AUDIO_FMT, 8000, 1, new HashMap<>())) {
            for (int i = 0; i <= seconds * 10; i++) {
                byte[] frame = FrameCodec.encode(320, 180, i, time + i * 100L, 7, 60, i % 10 == 0);
                w.write(true, i * 100, i % 10 == 0, frame, frame.length);
            }
        }
        new File(path).setLastModified(time);
        return path;
    }

    /** Hands the files to the album and waits until the media scanner has entered them all. */
    public static void toAlbum(AppDriver driver, String... paths) {
        for (String path : paths) {
            EPCursorLoader.getInstance().updateGallery(path);
        }
        driver.waitFor(() -> {
            int n = 0;
            for (LocalVideoInfoEntry day : EPCursorLoader.getMediaInfos()) {
                n += day.getVideoInfos().size();
            }
            return n == paths.length;
        }, 10000);
    }
}
