// Stand-in for com.langtao.gsdk.entry.PushAlarmFile of the LangTao SDK: one motion alarm of a camera.
// getFile() is a JSON array [{"fileType":"2","fileName":"<jpg on the TF card>"},{"fileType":"1","fileName":"<avi>"}].
package com.langtao.gsdk.entry;

public class PushAlarmFile {
    private final String alarmId, devId, alarmTime, file;

    public PushAlarmFile(String alarmId, String devId, String alarmTime, String file) {
        this.alarmId = alarmId; this.devId = devId; this.alarmTime = alarmTime; this.file = file;
    }

    public String getAlarmId() { return alarmId; }
    /** The camera's gid. */
    public String getDevId() { return devId; }
    /** "yyyy-MM-dd HH:mm:ss", local time. */
    public String getAlarmTime() { return alarmTime; }
    public String getFile() { return file; }
}
