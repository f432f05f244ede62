// Stand-in for the platform's media decoding (MediaMetadataRetriever, the media scanner's probe) of the
// clip files that stand in for MP4 here (stubs.camera.ClipFile): the clip's length and its first picture.
package stubs.media;

import android.graphics.Bitmap;

import java.io.File;

import stubs.camera.ClipFile;
import stubs.camera.FrameCodec;

public final class MediaFiles {

    private MediaFiles() {}

    /** Length of a clip in ms; -1 when the file is not a clip. */
    public static long duration(File file) {
        ClipFile.Clip clip = ClipFile.read(file);
        return clip == null ? -1 : clip.duration();
    }

    /** The clip's first video frame as a picture; null when the file is not a clip. */
    public static Bitmap firstFrame(File file) {
        ClipFile.Clip clip = ClipFile.read(file);
        if (clip == null) return null;
        for (ClipFile.Rec r : clip.recs) {
            FrameCodec.Frame f = r.video ? FrameCodec.parse(r.data, r.data.length) : null;
            if (f == null) continue;
            int[] argb = FrameCodec.toImage(FrameCodec.toI420(f), f.width, f.height)
                    .getRGB(0, 0, f.width, f.height, null, 0, f.width);
            return Bitmap.createBitmap(argb, f.width, f.height, Bitmap.Config.ARGB_8888);
        }
        return null;
    }
}
