// Stand-in for the video container (MP4/AVI in the real product): the trivial file format that the
// SimpleRecorder stand-in writes, the camera stand-in serves as alarm videos, and SimplePlayer reads back.
// Layout: "SPCLIP01", video codec/w/h/fps/bitrate, audio codec/rate/channels, meta pairs, then records
// (type 1 video / 2 audio, timestamp ms, key flag, length, bytes) until end of file.
package stubs.camera;

import java.io.*;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ClipFile {
    private static final byte[] MAGIC = "SPCLIP01".getBytes();

    private ClipFile() {}

    public static final class Rec {
        public boolean video, key;
        public int ts;
        public byte[] data;
    }

    public static final class Clip {
        public int vcodec, width, height, fps, acodec, rate, channels;
        public final Map<String, String> meta = new LinkedHashMap<>();
        public final List<Rec> recs = new ArrayList<>();

        /** ms between the first and the last video record. */
        public long duration() {
            int first = -1, last = -1;
            for (Rec r : recs) if (r.video) { if (first < 0) first = r.ts; last = r.ts; }
            return first < 0 ? 0 : last - first;
        }
    }

    public static final class Writer implements Closeable {
        private final DataOutputStream out;

        public Writer(OutputStream os, int vcodec, int w, int h, int fps, int bitrate, int acodec, int rate, int ch,
                      Map<String, String> meta) throws IOException {
            out = new DataOutputStream(new BufferedOutputStream(os));
            out.write(MAGIC);
            for (int v : new int[]{vcodec, w, h, fps, bitrate, acodec, rate, ch}) out.writeInt(v);
            out.writeInt(meta.size());
            for (Map.Entry<String, String> e : meta.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeUTF(e.getValue() == null ? "" : e.getValue());
            }
        }

        public void write(boolean video, int ts, boolean key, byte[] data, int len) throws IOException {
            out.writeByte(video ? 1 : 2);
            out.writeInt(ts);
            out.writeBoolean(key);
            out.writeInt(len);
            out.write(data, 0, len);
        }


        @Override public void close() throws IOException { out.close(); }
    }

    /** Reads a clip; null if the file is missing or not a clip. A cut-off last record is dropped. */
    public static Clip read(File f) {
        try (InputStream in = new FileInputStream(f)) {
            return read(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static Clip read(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(is));
        byte[] m = new byte[MAGIC.length];
        try {
            in.readFully(m);
        } catch (EOFException e) {
            return null;
        }
        if (!java.util.Arrays.equals(m, MAGIC)) return null;
        Clip c = new Clip();
        c.vcodec = in.readInt(); c.width = in.readInt(); c.height = in.readInt(); c.fps = in.readInt();
        in.readInt(); // bitrate
        c.acodec = in.readInt(); c.rate = in.readInt(); c.channels = in.readInt();
        int n = in.readInt();
        for (int i = 0; i < n; i++) c.meta.put(in.readUTF(), in.readUTF());
        try {
            while (true) {
                int type = in.read();
                if (type < 0) break;
                Rec r = new Rec();
                r.video = type == 1;
                r.ts = in.readInt();
                r.key = in.readBoolean();
                int len = in.readInt();
                if (len < 0 || len > (64 << 20)) break;
                r.data = new byte[len];
                in.readFully(r.data);
                c.recs.add(r);
            }
        } catch (EOFException ignored) {
            // a recording cut off mid-record keeps what was complete
        }
        return c;
    }
}
