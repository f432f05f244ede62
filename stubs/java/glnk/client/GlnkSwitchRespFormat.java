// Stand-in for glnk.client.GlnkSwitchRespFormat of the glnk P2P SDK: the answer to a stream switch, which
// arrives as bytes in DataSourceCallBack.onSwitchStreamResp (result, width, height as little-endian ints).
package glnk.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GlnkSwitchRespFormat {
    private int width, height;

    /** Parses the switch answer; null if the bytes are missing or too short. */
    public static GlnkSwitchRespFormat getGlnkSwitchRespFormat(byte[] data) {
        if (data == null || data.length < 12) return null;
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        GlnkSwitchRespFormat f = new GlnkSwitchRespFormat();
        f.width = b.getInt(4); f.height = b.getInt(8);
        return f;
    }

    public int GetVideoWidth() { return width; }
    public int GetVideoHeight() { return height; }
}
