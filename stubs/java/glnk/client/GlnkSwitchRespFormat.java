// Stand-in for glnk.client.GlnkSwitchRespFormat of the glnk P2P SDK: the answer to a stream switch, which
// arrives as bytes in DataSourceCallBack.onSwitchStreamResp (result, width, height as little-endian ints).
package glnk.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GlnkSwitchRespFormat {
    private int result, width, height;

    /** Parses the switch answer; null if the bytes are missing or too short. */
    public static GlnkSwitchRespFormat getGlnkSwitchRespFormat(byte[] data) {
        if (data == null || data.length < 12) return null;
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        GlnkSwitchRespFormat f = new GlnkSwitchRespFormat();
        f.result = b.getInt(); f.width = b.getInt(); f.height = b.getInt();
        return f;
    }

    /** 0 when the camera switched. */
    public int GetResult() { return result; }
    public int GetVideoWidth() { return width; }
    public int GetVideoHeight() { return height; }
}
