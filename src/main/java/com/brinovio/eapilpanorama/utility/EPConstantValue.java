/*
 * Shared constants and enums: the history timeline length (2160 minutes, matching 36 hours),
 * device models, resolutions, help-centre categories, file kinds, and the mapping from device
 * audio-format codes to player formats.
 */
package com.brinovio.eapilpanorama.utility;

/**
 * 常量定义
 */
public class EPConstantValue {

    //历史时间轴的长度(分钟), 加载更多历史时翻倍
    public static int EP_HIS_LONG = 2160;
    //历史时间轴的长度(小时)
    public static int EP_HIS_TIME = 36;

    //设备型号
    public enum DeviceInfoType {
        EPNC1, EPNC2
    }

    //清晰度
    public enum DeviceRes {
        High, Low, Chao
    }

    //帮助中心的设备类型与问题分类
    public enum DeviceType {
        PANOC, PANO, CONTENT, PANOC_CONNECT, PANOC_FUNCTION, PANOC_TF, PANOC_SHARE
    }

    //帮助内容
    public enum QuestType {
        PANOC_ADD_QR_VOICE, PANOC_WIFI_ERROR
    }

    //文件类型
    public enum VideoType {
        LOCALVIDEO, LOCALIMG, REMOTEVIDEO, REMOTEIMG
    }

    //设备音频格式, ordinal 为播放器的音频格式
    public enum EP_WAVE_FORMAT {
        /**
         * Player formats follow declaration order (WAVE_UNKNOWN 0, WAVE_7A26 1, WAVE_7A19 2,
         * WAVE_7A25 3), so inserting or reordering constants shifts them.
         */
        WAVE_UNKNOWN(-1), WAVE_7A26(31270), WAVE_7A19(31257), WAVE_7A25(31269);

        private final int deviceFormat;

        EP_WAVE_FORMAT(int deviceFormat) {
            this.deviceFormat = deviceFormat;
        }

        /**
         * Linear search by device code. For example, 31257 gives WAVE_7A19, ordinal 2.
         */
        public static EP_WAVE_FORMAT getValue(int deviceFormat) {
            for (EP_WAVE_FORMAT format : values()) {
                if (format.deviceFormat == deviceFormat) {
                    return format;
                }
            }
            // Any unlisted code, and -1 itself, gives WAVE_UNKNOWN, ordinal 0.
            return WAVE_UNKNOWN;
        }
    }
}
