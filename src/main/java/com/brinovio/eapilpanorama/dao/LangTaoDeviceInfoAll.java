/*
 * Mirrors the device's get_all reply. The upper-case CODE and DESC fields carry the reply's key
 * names, DESC holds each setting as a string, and detecting_period nests one window per weekday.
 * All three classes are Serializable, because Java serialization of the outer object requires its
 * nested field types to be serializable too.
 */
package com.brinovio.eapilpanorama.dao;

import java.io.Serializable;

/**
 * 设备的全部状态 (get_all 的应答): {"CODE":0,"DESC":{...}}
 */
public class LangTaoDeviceInfoAll implements Serializable {

    /**
     * Spelled as the reply's key, and it has no setter.
     */
    private int CODE;
    private DeviceDesc DESC;

    public int getCODE() {
        return CODE;
    }

    public DeviceDesc getDESC() {
        return DESC;
    }

    /**
     * 设备状态: 开关机, 对讲/观看提示, 夜视, 移动侦测 (灵敏度 0 为关闭, 推送, 时间段, 区域), Wi-Fi, 分辨率, TF 卡
     */
    public static class DeviceDesc implements Serializable {
        private String camera_status;
        private String talking_notice;
        private String watching_notice_status;
        private String ict_status;
        /**
         * Stored as a string even though it is a level, and null if never set, so guard before
         * parsing it as a number.
         */
        private String sensitivity;
        private String push_alarm;
        private String detecting_area;
        /**
         * These four fields have getters only, so they hold just what the reply provided.
         */
        private String ssid;
        private String wifi_quality;
        /**
         * Space values are strings, so parse both before comparing them. For example, used "2048"
         * of total "8192" gives 0.25, if both use the same unit.
         */
        private String used_space;
        private String total_space;
        /**
         * A nested object holding one window string per weekday; null if the reply has none.
         */
        private EPDetectPerid detecting_period;

        public String getCamera_status() {
            return camera_status;
        }

        public void setCamera_status(String camera_status) {
            this.camera_status = camera_status;
        }

        public String getTalking_notice() {
            return talking_notice;
        }

        public void setTalking_notice(String talking_notice) {
            this.talking_notice = talking_notice;
        }

        public String getWatching_notice_status() {
            return watching_notice_status;
        }

        public void setWatching_notice_status(String watching_notice_status) {
            this.watching_notice_status = watching_notice_status;
        }

        public String getIct_status() {
            return ict_status;
        }

        public void setIct_status(String ict_status) {
            this.ict_status = ict_status;
        }

        public String getSensitivity() {
            return sensitivity;
        }

        public void setSensitivity(String sensitivity) {
            this.sensitivity = sensitivity;
        }

        public String getPush_alarm() {
            return push_alarm;
        }

        public void setPush_alarm(String push_alarm) {
            this.push_alarm = push_alarm;
        }

        public String getDetecting_area() {
            return detecting_area;
        }

        public void setDetecting_area(String detecting_area) {
            this.detecting_area = detecting_area;
        }

        public String getSsid() {
            return ssid;
        }

        public String getWifi_quality() {
            return wifi_quality;
        }

        public String getUsed_space() {
            return used_space;
        }

        public String getTotal_space() {
            return total_space;
        }

        public EPDetectPerid getDetecting_period() {
            return detecting_period;
        }

        public void setDetecting_period(EPDetectPerid detecting_period) {
            this.detecting_period = detecting_period;
        }
    }

    /**
     * 每天的侦测时间段 "HH:mm:ss-HH:mm:ss", "00:00:00-00:00:00" 为当天不侦测
     */
    public static class EPDetectPerid implements Serializable {
        /**
         * Split each window on "-" to get its start and end; for example, "08:00:00-18:00:00" runs
         * from 8:00 to 18:00.
         */
        private String mon;
        private String tue;
        private String wed;
        /**
         * Spelled thur, while the other days use three letters.
         */
        private String thur;
        private String fri;
        private String sat;
        private String sun;

        public String getMon() {
            return mon;
        }

        public String getTue() {
            return tue;
        }

        public String getWed() {
            return wed;
        }

        public String getThur() {
            return thur;
        }

        public String getFri() {
            return fri;
        }

        public String getSat() {
            return sat;
        }

        public String getSun() {
            return sun;
        }

        public void setFri(String fri) {
            this.fri = fri;
        }
    }
}
