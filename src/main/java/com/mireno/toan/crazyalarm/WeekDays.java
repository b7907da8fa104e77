/*
 * Seven public on/off flags, one per weekday from Monday to Sunday, set and read directly.
 */
package com.mireno.toan.crazyalarm;

public class WeekDays {
    public boolean monday;
    public boolean tuesday;
    public boolean wednesday;
    public boolean thursday;
    public boolean friday;
    public boolean saturday;
    public boolean sunday;
}
