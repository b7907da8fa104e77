/*
 * Covers the alarm list, the details editor, scheduling and the ways an alarm reaches AlarmScreen,
 * all under Robolectric. Before each test the default time zone is chosen so that local time is
 * Wednesday 12:00, and at(int, int, int, int) computes expected triggers in that zone in whole
 * minutes, as nextTrigger() reads them from the shadow AlarmManager. The list and details screens
 * are wired by hand: details(AlarmListActivity, Runnable) builds the details screen from the
 * intent the list started, and save(AlarmListActivity, AlarmDetailsActivity) hands its result code
 * back to the list. Zone and locale are restored after each test because both are JVM-wide
 * defaults.
 */
package com.mireno.toan.crazyalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weigan.loopview.LoopView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();

    /** Puts the local clock at Wednesday (day 4) 12:00, so that days before and after exist. */
    @Before
    public void wednesdayNoon() {
        // The week is 7 × 86400000 ms; noon is 6 days and 12 hours after the epoch.
        long now = System.currentTimeMillis(), week = 7 * 86400000L;
        // 1970-01-07 was a Wednesday; the offset, in whole minutes, moves now to the nearest
        // Wednesday 12:00 (within its first minute).
        long noon = 6 * 86400000L + 12 * 3600000L;
        // The offset is what local time must add to now to land on a Wednesday 12:00, in the range
        // 0 up to one week.
        long offset = Math.floorMod(noon - now, week);
        // Rounding up to a whole minute puts now between 12:00:00 and 12:00:59 local; for example,
        // 90000 ms becomes 120000 ms.
        offset += Math.floorMod(-offset, 60000L);
        // Shifting by a week keeps the offset within three and a half days, which fits in an int,
        // and still lands on a Wednesday.
        if (offset > week / 2) offset -= week;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Wednesday"));
        // The static counter is cleared so that a value left by another test cannot affect this
        // one.
        AlarmListActivity.detailsOpen = 0;
        // The device's tones: every sound source plays for ten minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    private static void idle() {
        // Runs every task already due without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Day indices start at 0 for Sunday, so 3 is Wednesday; every alarm is enabled, labelled Work
     * and uses the default ringtone.
     */
    private AlarmSettings alarm(int hour, int minute, boolean weekly, int... days) {
        AlarmSettings alarm = new AlarmSettings();
        alarm.hour = hour;
        alarm.minute = minute;
        alarm.label = "Work";
        alarm.weekly = weekly;
        alarm.enabled = true;
        alarm.ringtone = Settings.System.DEFAULT_RINGTONE_URI;
        for (int day : days)
            alarm.setRepeatDay(day, true);
        return alarm;
    }

    private long store(AlarmSettings alarm) {
        alarm.id = new AlarmDbHelper(app).insertAlarm(alarm);
        return alarm.id;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The expected trigger: this week's given day (1 Sunday .. 7 Saturday) at the time, plus weeks. */
    private static long at(int day, int hour, int minute, int weeks) {
        // The calendar uses the default zone and locale, so it starts from the fixed Wednesday
        // noon.
        Calendar cal = Calendar.getInstance();
        // Setting the day moves within the current week, and where the week starts depends on the
        // locale; for example, at(6, 13, 45, 0) is Friday 13:45, two days ahead.
        cal.set(Calendar.DAY_OF_WEEK, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.add(Calendar.WEEK_OF_YEAR, weeks);
        // Milliseconds are not cleared, but dividing by 60000 drops them, so only whole minutes
        // are compared.
        return cal.getTimeInMillis() / 60000;
    }

    private long nextTrigger() {
        // This fails when nothing is scheduled; scheduleOnly checks for that before calling.
        return alarms().peekNextScheduledAlarm().getTriggerAtMs() / 60000;
    }

    private ActivityController<AlarmListActivity> list() {
        ActivityController<AlarmListActivity> controller = Robolectric.buildActivity(AlarmListActivity.class).setup();
        idle();
        return controller;
    }

    private static ListView rows(Activity activity) {
        ListView listView = activity.findViewById(R.id.list);
        // Measuring and laying out the list makes it create its rows; before that it has no
        // children to read.
        listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 480, 800);
        return listView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens the details screen the way the list does and returns it with the saved result. */
    private AlarmDetailsActivity details(AlarmListActivity list, Runnable open) {
        open.run();
        // The started intent is checked to target the details screen and is then used to build it,
        // as the system would.
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(AlarmDetailsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AlarmDetailsActivity.class, started).setup().get();
    }

    private static void save(AlarmListActivity list, AlarmDetailsActivity details) {
        shadowOf(details).clickMenuItem(R.id.action_save_alarm_details);
        assertTrue(details.isFinishing());
        // The list gets the details screen's result code, and idle() lets it reload its rows.
        shadowOf(list).receiveResult(new Intent(list, AlarmDetailsActivity.class),
                shadowOf(details).getResultCode(), null);
        idle();
    }

    @Test
    public void listShowsStoredAlarmsOrNoAlarms() {
        AlarmListActivity empty = list().get();
        assertEquals("No Alarms!", ((TextView) empty.findViewById(R.id.no_alarm)).getText().toString());

        // Stores an enabled weekly alarm for Sunday and Saturday and a disabled one-off alarm for
        // Monday.
        store(alarm(7, 5, true, 0, 6));
        AlarmSettings off = alarm(18, 30, false, 1);
        off.enabled = false;
        off.label = "Gym";
        store(off);
        ListView listView = rows(list().get());
        assertEquals(2, listView.getChildCount());
        View row = listView.getChildAt(0);
        assertEquals("07 : 05", text(row, R.id.alarm_item_time));
        assertEquals("Work", text(row, R.id.alarm_item_name));
        // On an enabled alarm a chosen day shows colour -1 and an unchosen day 0xFF888888.
        assertEquals(-1, ((TextView) row.findViewById(R.id.alarm_item_sunday)).getCurrentTextColor());
        assertEquals(0xFF888888, ((TextView) row.findViewById(R.id.alarm_item_monday)).getCurrentTextColor());
        assertTrue(((SwitchCompat) row.findViewById(R.id.alarm_item_toggle)).isChecked());
        View offRow = listView.getChildAt(1);
        assertEquals("18 : 30", text(offRow, R.id.alarm_item_time));
        // On a disabled alarm the chosen day, Monday, shows 0xFFB7B7B7, and the unchosen Sunday
        // shows 0xFF555555.
        assertEquals(0xFFB7B7B7, ((TextView) offRow.findViewById(R.id.alarm_item_monday)).getCurrentTextColor());
        assertEquals(0xFF555555, ((TextView) offRow.findViewById(R.id.alarm_item_sunday)).getCurrentTextColor());
        assertFalse(((SwitchCompat) offRow.findViewById(R.id.alarm_item_toggle)).isChecked());
    }

    @Test
    public void addAlarmFromMenuSavesSchedulesAndLists() {
        AlarmListActivity list = list().get();
        AlarmDetailsActivity details = details(list, () -> shadowOf(list).clickMenuItem(R.id.action_add_new_alarm));
        // A new alarm is opened with id -1.
        assertEquals(-1, details.getIntent().getLongExtra("id", 0));
        ((LoopView) details.findViewById(R.id.alarm_details_hours_picker)).setCurrentPosition(13);
        ((LoopView) details.findViewById(R.id.alarm_details_minutes_picker)).setCurrentPosition(45);
        ((EditText) details.findViewById(R.id.alarm_details_name)).setText("Lunch");
        ((ViewGroup) details.findViewById(R.id.alarm_details_repeat_friday)).getChildAt(0).performClick();
        // The picker positions 13 and 45 become 13:45, and clicking the Friday switch's first
        // child chooses Friday.
        save(list, details);

        View row = rows(list).getChildAt(0);
        assertEquals("13 : 45", text(row, R.id.alarm_item_time));
        assertEquals("Lunch", text(row, R.id.alarm_item_name));
        assertEquals(View.GONE, list.findViewById(R.id.no_alarm).getVisibility());
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.getType());
        // Friday 13:45 this week is still ahead of Wednesday noon, so the trigger is this week's,
        // at weeks 0.
        assertEquals(at(6, 13, 45, 0), scheduled.getTriggerAtMs() / 60000);
        Intent fired = shadowOf(scheduled.operation).getSavedIntent();
        // The fired intent targets AlarmReceiver and carries the alarm's name.
        assertEquals(new ComponentName(app, AlarmReceiver.class), fired.getComponent());
        assertEquals("Lunch", fired.getStringExtra("name"));
    }

    @Test
    public void editAlarmFromRowUpdatesAndReschedules() {
        long id = store(alarm(6, 0, true, 1));
        AlarmListActivity list = list().get();
        AlarmDetailsActivity details = details(list, () -> rows(list).getChildAt(0).performClick());
        EditText name = details.findViewById(R.id.alarm_details_name);
        assertEquals("Work", name.getText().toString());
        // The editor opens with the stored hour, label and Monday already chosen.
        assertEquals(6, ((LoopView) details.findViewById(R.id.alarm_details_hours_picker)).getSelectedItem());
        assertTrue(((CustomSwitch) details.findViewById(R.id.alarm_details_repeat_monday)).isChecked());
        name.setText("Early");
        ((LoopView) details.findViewById(R.id.alarm_details_hours_picker)).setCurrentPosition(5);
        save(list, details);

        assertEquals("05 : 00", text(rows(list).getChildAt(0), R.id.alarm_item_time));
        assertEquals("Early", new AlarmDbHelper(app).findAlarm(id).label);
        // Editing replaces the old schedule rather than adding a second one.
        assertEquals(1, alarms().getScheduledAlarms().size());
        // Monday 05:00 of this week is past, so the next trigger is Monday of next week.
        assertEquals(at(2, 5, 0, 1), nextTrigger());
    }

    @Test
    public void ringtonePickerResultSetsToneAndLabel() {
        Intent open = new Intent(app, AlarmDetailsActivity.class).putExtra("id", -1L);
        // The details screen is opened directly with id -1, as for a new alarm.
        AlarmDetailsActivity details = Robolectric.buildActivity(AlarmDetailsActivity.class, open).setup().get();
        details.findViewById(R.id.alarm_ringtone_container).performClick();
        Intent picker = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());

        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(details).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        TextView label = details.findViewById(R.id.alarm_label_tone_selection);
        // The label shows the title of the picked ringtone.
        assertEquals(RingtoneManager.getRingtone(details, tone).getTitle(details), label.getText().toString());
        shadowOf(details).clickMenuItem(R.id.action_save_alarm_details);
        // Saving stores the picked URI as the alarm's tone.
        assertEquals(tone, new AlarmDbHelper(app).getAllAlarms().get(0).ringtone);
    }

    @Test
    public void rowSwitchStoresReschedulesAndRecolours() {
        // The alarm is Wednesday 13:00, one hour after the fixed clock.
        long id = store(alarm(13, 0, true, 3));
        AlarmListActivity list = list().get();
        AlarmManagerHelper.scheduleAll(app);
        View row = rows(list).getChildAt(0);
        SwitchCompat toggle = row.findViewById(R.id.alarm_item_toggle);

        toggle.performClick();
        assertFalse(new AlarmDbHelper(app).findAlarm(id).enabled);
        // Switching off stores the change and leaves nothing scheduled.
        assertNull(alarms().peekNextScheduledAlarm());
        // A disabled row shows its time in 0xFF555555 and its chosen day in 0xFFB7B7B7.
        assertEquals(0xFF555555, ((TextView) row.findViewById(R.id.alarm_item_time)).getCurrentTextColor());
        assertEquals(0xFFB7B7B7, ((TextView) row.findViewById(R.id.alarm_item_wednesday)).getCurrentTextColor());

        toggle.performClick();
        assertTrue(new AlarmDbHelper(app).findAlarm(id).enabled);
        // Switching back on schedules today's 13:00 again.
        assertEquals(at(4, 13, 0, 0), nextTrigger());
        assertEquals(-1, ((TextView) row.findViewById(R.id.alarm_item_time)).getCurrentTextColor());
    }

    @Test
    public void longPressDeletesAfterOk() {
        store(alarm(13, 0, true, 3));
        AlarmListActivity list = list().get();
        AlarmManagerHelper.scheduleAll(app);
        rows(list).getChildAt(0).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // With no rows left, getAllAlarms() returns null instead of an empty list.
        assertNull(new AlarmDbHelper(app).getAllAlarms());
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(0, rows(list).getChildCount());
        assertEquals("No Alarms!", ((TextView) list.findViewById(R.id.no_alarm)).getText().toString());
    }

    /** Stores only this alarm, schedules all and returns the trigger in minutes, or -1. */
    private long scheduleOnly(AlarmSettings alarm) {
        // Clears the schedule and every row of the alarm table so that only the new alarm can be
        // scheduled.
        AlarmManagerHelper.cancelAll(app);
        new AlarmDbHelper(app).getWritableDatabase().delete("alarm", null, null);
        store(alarm);
        AlarmManagerHelper.scheduleAll(app);
        return alarms().peekNextScheduledAlarm() == null ? -1 : nextTrigger();
    }

    @Test
    public void scheduleAllPicksTheNextChosenDay() {
        // At Wednesday noon: a one-off Wednesday 12:30 is later today; a weekly Wednesday and
        // Friday 11:00 has passed today, so Friday; a weekly Wednesday 11:00 waits a week; a
        // weekly Monday 11:00 goes to next week.
        assertEquals(at(4, 12, 30, 0), scheduleOnly(alarm(12, 30, false, 3)));
        assertEquals(at(6, 11, 0, 0), scheduleOnly(alarm(11, 0, true, 3, 5)));
        assertEquals(at(4, 11, 0, 1), scheduleOnly(alarm(11, 0, true, 3)));
        assertEquals(at(2, 11, 0, 1), scheduleOnly(alarm(11, 0, true, 1)));
        // A one-off alarm for Monday 11:00, already past this week, is not scheduled at all, and
        // neither is a disabled alarm.
        assertEquals(-1, scheduleOnly(alarm(11, 0, false, 1)));
        AlarmSettings disabled = alarm(13, 0, true, 3);
        disabled.enabled = false;
        assertEquals(-1, scheduleOnly(disabled));
        // Where weeks start on Monday, Sunday is still the next Sunday, not the one after.
        Locale.setDefault(Locale.FRANCE);
        // The French locale is set only while scheduling, and the expected value is computed after
        // the default is restored.
        long sunday = scheduleOnly(alarm(11, 0, true, 0));
        Locale.setDefault(locale);
        assertEquals(at(1, 11, 0, 1), sunday);
    }

    @Test
    public void noChosenDayMarksTodayOrTomorrow() {
        AlarmDbHelper db = new AlarmDbHelper(app);
        // Two new alarms are saved with no day chosen, one at 13:00 and one at 11:00.
        for (int hour : new int[] {13, 11}) {
            Intent open = new Intent(app, AlarmDetailsActivity.class).putExtra("id", -1L);
            AlarmDetailsActivity details = Robolectric.buildActivity(AlarmDetailsActivity.class, open).setup().get();
            ((LoopView) details.findViewById(R.id.alarm_details_hours_picker)).setCurrentPosition(hour);
            shadowOf(details).clickMenuItem(R.id.action_save_alarm_details);
        }
        List<AlarmSettings> saved = db.getAllAlarms();
        // Wednesday is index 3; 13:00 is still ahead, 11:00 is past, so Thursday.
        assertTrue(saved.get(0).isRepeatDay(3));
        assertFalse(saved.get(0).isRepeatDay(4));
        assertTrue(saved.get(1).isRepeatDay(4));
        assertFalse(saved.get(1).isRepeatDay(3));
        android.database.Cursor cursor = db.getReadableDatabase().rawQuery("SELECT days FROM alarm WHERE _id = 1", null);
        cursor.moveToFirst();
        // Days are stored as seven true or false values, each followed by a comma; row 1 is the
        // 13:00 alarm, with only index 3 set.
        assertEquals("false,false,false,true,false,false,false,", cursor.getString(0));
        cursor.close();
    }

    @Test
    public void bootCompletedReschedulesAll() {
        // The alarm is stored but not scheduled, so only the boot broadcast can schedule it.
        store(alarm(13, 0, true, 3));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        assertEquals(at(4, 13, 0, 0), nextTrigger());
    }

    @Test
    public void firedAlarmOpensScreenWithExtrasAndReschedules() throws Exception {
        store(alarm(13, 0, true, 3));
        AlarmManagerHelper.scheduleAll(app);
        // Sending the scheduled PendingIntent fires the alarm as AlarmManager would.
        alarms().peekNextScheduledAlarm().operation.send();
        idle();
        assertOpensScreen();
        assertEquals(1, alarms().getScheduledAlarms().size());
        // The alarm is rescheduled, and the single schedule is again today at 13:00.
        assertEquals(at(4, 13, 0, 0), nextTrigger());
    }

    @Test
    public void serviceOpensScreenWithExtrasAndReschedules() {
        store(alarm(13, 0, true, 3));
        // The service gets the same extras as a fired alarm, with an empty tone string;
        // startCommand(0, 1) passes flags 0 and start id 1.
        Intent start = new Intent(app, AlarmService.class).putExtra("id", 1L).putExtra("name", "Work")
                .putExtra("timeHour", 13).putExtra("timeMinute", 0).putExtra("alarmTone", "");
        Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
        assertOpensScreen();
        assertEquals(at(4, 13, 0, 0), nextTrigger());
    }

    private void assertOpensScreen() {
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmScreen.class.getName(), screen.getComponent().getClassName());
        // An activity started from a context that is not an activity needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((screen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("Work", screen.getStringExtra("name"));
        assertEquals(13, screen.getIntExtra("timeHour", 0));
    }
}
