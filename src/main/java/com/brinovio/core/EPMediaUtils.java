/*
 * Builds the player's source string for pushed stream data from its format parameters.
 */
package com.brinovio.core;

/**
 * 播放器 SimplePlayer 的数据源参数
 */
public class EPMediaUtils {

    /**
     * 推送数据 (pushLangTaoAVData) 的数据源: 码流格式的各参数
     */
    public static String castParamsToPath(int dataType, int videoFmt, int fps, int width, int height, int iframe,
                                          int audioFmt, int channels, int sampleRate, int bits) {
        // Values are joined in a fixed order without escaping. For example, dataType 0, videoFmt 1
        // and fps 25 give "push:dataType=0&videoFmt=1&fps=25&...".
        return "push:dataType=" + dataType + "&videoFmt=" + videoFmt + "&fps=" + fps + "&width=" + width
                + "&height=" + height + "&iframe=" + iframe + "&audioFmt=" + audioFmt + "&channels=" + channels
                + "&sampleRate=" + sampleRate + "&bits=" + bits;
    }
}
