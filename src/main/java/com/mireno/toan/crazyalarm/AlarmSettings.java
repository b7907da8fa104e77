/*
 * Mutable record of one alarm: time, label, ringtone, enabled and weekly flags, and seven
 * repeat-day switches.
 */
package com.mireno.toan.crazyalarm;

import android.net.Uri;

public class AlarmSettings {

    public boolean enabled;

    public int hour;
    public int minute;
    public long id = -1;

    public boolean weekly;
    public String label;
    public Uri ringtone;

    /**
     * Indexed 0 to 6; any other index throws ArrayIndexOutOfBoundsException.
     */
    private boolean[] repeatDays = new boolean[7];

    public void setRepeatDay(int index, boolean value) {
        repeatDays[index] = value;
    }

    public boolean isRepeatDay(int index) {
        return repeatDays[index];
    }
}
