// Stand-in for the LangTao SDK's record-search result (one recorded span on the camera's TF card), as
// LTDeviceController.searchRecords reports it.
package com.langtao.gsdk.entry;

import java.util.Calendar;

public class RecordSegment {
    private final Calendar start, end;
    private final boolean motion;

    public RecordSegment(long startMillis, long endMillis, boolean motion) {
        start = Calendar.getInstance();
        start.setTimeInMillis(startMillis);
        end = Calendar.getInstance();
        end.setTimeInMillis(endMillis);
        this.motion = motion;
    }

    public Calendar getStartTime() { return start; }
    public Calendar getEndTime() { return end; }
    /** true: recorded because of motion (an alarm); false: continuous recording. */
    public boolean isMotion() { return motion; }
}
