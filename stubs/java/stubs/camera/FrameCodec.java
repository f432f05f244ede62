// Stand-in for the camera's video encoding (H.264 in the real device) and for the wire structs of the
// glnk SDK: a frame is a tiny description of a generated picture (size, time, camera seed, brightness),
// which SimplePlayer's stand-in "decodes" into I420 YUV. Also builds the stream-format bytes, the
// camera's audio and the JPEG pictures.
package stubs.camera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.imageio.ImageIO;

public final class FrameCodec {
    public static final int MAGIC = 0x53504631; // "SPF1"
    public static final int FRAME_BYTES = 29;
    public static final int VIDEO_FMT = 875967048;  // "H264" fourcc, as the app's format table expects
    public static final int AUDIO_FMT = 31270;
    public static final int FPS = 10, IFRAME_INTERVAL = 10, AUDIO_RATE = 8000;

    private FrameCodec() {}

    public static final class Frame {
        public int width, height, seq, seed, brightness;
        public long time;
        public boolean key;
    }

    /**
     * The frame is a fixed 29-byte big-endian record of picture parameters (magic, width, height,
     * sequence, time, seed, then one byte holding seven bits of brightness and the key flag in the
     * top bit), not compressed picture data as an H.264 access unit carries, so the picture is
     * drawn again from these values by toI420 rather than decoded.
     */
    public static byte[] encode(int w, int h, int seq, long time, int seed, int brightness, boolean key) {
        ByteBuffer b = ByteBuffer.allocate(FRAME_BYTES);
        b.putInt(MAGIC).putInt(w).putInt(h).putInt(seq).putLong(time).putInt(seed)
                .put((byte) ((brightness & 0x7f) | (key ? 0x80 : 0)));
        return b.array();
    }

    /** Parses a frame; null when the bytes are not one. */
    public static Frame parse(byte[] d, int len) {
        if (d == null || len < FRAME_BYTES || d.length < FRAME_BYTES) return null;
        ByteBuffer b = ByteBuffer.wrap(d, 0, FRAME_BYTES);
        if (b.getInt() != MAGIC) return null;
        Frame f = new Frame();
        f.width = b.getInt(); f.height = b.getInt(); f.seq = b.getInt(); f.time = b.getLong();
        f.seed = b.getInt();
        int last = b.get() & 0xff;
        f.brightness = last & 0x7f; f.key = (last & 0x80) != 0;
        if (f.width <= 0 || f.height <= 0 || f.width > 8192 || f.height > 8192 || (f.width & 1) != 0 || (f.height & 1) != 0) return null;
        return f;
    }

    /** Draws the frame: a lit lens circle (tinted per camera) with a bar that moves with time. */
    public static byte[] toI420(Frame f) {
        int w = f.width, h = f.height;
        byte[] out = new byte[w * h * 3 / 2];
        int cx = w / 2, cy = h / 2;
        double r = 0.46 * Math.min(w, h);
        int disc = 80 + (int) (f.brightness * 1.4);
        int barW = Math.max(2, w / 40);
        int barX = (int) (cx - r + (f.time / 20) % Math.max(1, (long) (2 * r)));
        for (int y = 0; y < h; y++) {
            int row = y * w;
            java.util.Arrays.fill(out, row, row + w, (byte) (16 + (y * 16 / h)));
            double dy = y - cy;
            if (Math.abs(dy) < r) {
                int half = (int) Math.sqrt(r * r - dy * dy);
                int a = Math.max(0, cx - half), z = Math.min(w, cx + half);
                java.util.Arrays.fill(out, row + a, row + z, (byte) disc);
                int ba = Math.max(a, barX), bz = Math.min(z, barX + barW);
                if (ba < bz) java.util.Arrays.fill(out, row + ba, row + bz, (byte) 235);
            }
        }
        int cw = w / 2, ch = h / 2, uOff = w * h, vOff = uOff + cw * ch;
        byte u = (byte) (128 + Math.floorMod(f.seed, 41) - 20), v = (byte) (128 + Math.floorMod(f.seed / 41, 41) - 20);
        double cr = r / 2;
        java.util.Arrays.fill(out, uOff, out.length, (byte) 128);
        for (int y = 0; y < ch; y++) {
            double dy = y - cy / 2.0;
            if (Math.abs(dy) >= cr) continue;
            int half = (int) Math.sqrt(cr * cr - dy * dy);
            int a = Math.max(0, cx / 2 - half), z = Math.min(cw, cx / 2 + half);
            java.util.Arrays.fill(out, uOff + y * cw + a, uOff + y * cw + z, u);
            java.util.Arrays.fill(out, vOff + y * cw + a, vOff + y * cw + z, v);
        }
        return out;
    }

    public static BufferedImage toImage(byte[] yuv, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int uOff = w * h, vOff = uOff + (w / 2) * (h / 2);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int Y = yuv[y * w + x] & 0xff, ci = (y / 2) * (w / 2) + x / 2;
                int U = (yuv[uOff + ci] & 0xff) - 128, V = (yuv[vOff + ci] & 0xff) - 128;
                int r = clamp(Y + 1.402 * V), g = clamp(Y - 0.344 * U - 0.714 * V), b = clamp(Y + 1.772 * U);
                img.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        return img;
    }

    private static int clamp(double d) { return d < 0 ? 0 : d > 255 ? 255 : (int) d; }

    public static byte[] jpeg(Frame f) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ImageIO.write(toImage(toI420(f), f.width, f.height), "jpg", bos);
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads a picture file into {yuv, width, height}; null if it is not a readable image. */
    public static Object[] readImage(File file) {
        try {
            BufferedImage img = ImageIO.read(file);
            if (img == null) return null;
            int w = img.getWidth() & ~1, h = img.getHeight() & ~1;
            if (w == 0 || h == 0) return null;
            byte[] out = new byte[w * h * 3 / 2];
            int uOff = w * h, vOff = uOff + (w / 2) * (h / 2);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int p = img.getRGB(x, y), r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                    out[y * w + x] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
                    if ((x & 1) == 0 && (y & 1) == 0) {
                        int ci = (y / 2) * (w / 2) + x / 2;
                        out[uOff + ci] = (byte) clamp(128 - 0.169 * r - 0.331 * g + 0.5 * b);
                        out[vOff + ci] = (byte) clamp(128 + 0.5 * r - 0.419 * g - 0.081 * b);
                    }
                }
            }
            return new Object[]{out, w, h};
        } catch (Exception e) {
            return null;
        }
    }

    /** The bytes that glnk.client.GlnkStreamFormat.getGlnkStreamFormat parses: ten little-endian ints. */
    public static byte[] streamFormat(int w, int h) {
        ByteBuffer b = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(1).putInt(VIDEO_FMT).putInt(FPS).putInt(w).putInt(h).putInt(IFRAME_INTERVAL)
                .putInt(AUDIO_FMT).putInt(1).putInt(AUDIO_RATE).putInt(16);
        return b.array();
    }

    /** The bytes that glnk.client.GlnkSwitchRespFormat.getGlnkSwitchRespFormat parses: result, width, height. */
    public static byte[] switchResp(int result, int w, int h) {
        return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(result).putInt(w).putInt(h).array();
    }

    /** Camera microphone: a 440 Hz tone, 8 kHz, one byte per sample. */
    public static byte[] audio(long startMs, int ms) {
        byte[] a = new byte[AUDIO_RATE * ms / 1000];
        long s0 = startMs * AUDIO_RATE / 1000;
        for (int i = 0; i < a.length; i++) a[i] = (byte) (Math.sin(2 * Math.PI * 440 * (s0 + i) / AUDIO_RATE) * 60);
        return a;
    }
}
