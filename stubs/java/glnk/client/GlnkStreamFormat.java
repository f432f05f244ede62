// Stand-in for glnk.client.GlnkStreamFormat of the glnk P2P SDK: the stream format that arrives as bytes in
// DataSourceCallBack.onAVStreamFormat (ten little-endian ints, see stubs.camera.FrameCodec.streamFormat).
package glnk.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GlnkStreamFormat {
    private int dataType, videofmt, videoFramerate, videoWidth, videoHeight, videoIFrameInterval,
            audiofmt, audioChannels, audioSampleRate, audioBitsPerSample;

    /** Parses the format bytes; null if they are missing or too short. */
    public static GlnkStreamFormat getGlnkStreamFormat(byte[] data) {
        if (data == null || data.length < 40) return null;
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        GlnkStreamFormat f = new GlnkStreamFormat();
        f.dataType = b.getInt(); f.videofmt = b.getInt(); f.videoFramerate = b.getInt();
        f.videoWidth = b.getInt(); f.videoHeight = b.getInt(); f.videoIFrameInterval = b.getInt();
        f.audiofmt = b.getInt(); f.audioChannels = b.getInt(); f.audioSampleRate = b.getInt();
        f.audioBitsPerSample = b.getInt();
        return f;
    }

    public int getDataType() { return dataType; }
    public void setDataType(int t) { dataType = t; }
    public int getVideofmt() { return videofmt; }
    public int getVideoFramerate() { return videoFramerate; }
    public int getVideoWidth() { return videoWidth; }
    public int getVideoHeight() { return videoHeight; }
    public int getVideoIFrameInterval() { return videoIFrameInterval; }
    public int getAudiofmt() { return audiofmt; }
    public int getAudioChannels() { return audioChannels; }
    public int getAudioSampleRate() { return audioSampleRate; }
    public int getAudioBitsPerSample() { return audioBitsPerSample; }
}
