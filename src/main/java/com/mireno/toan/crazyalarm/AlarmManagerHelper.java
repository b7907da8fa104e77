package com.mireno.toan.crazyalarm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;
import java.util.List;

public class AlarmManagerHelper extends BroadcastReceiver {
    /**
     * id is both the "id" extra and the request code, which keeps each alarm's
     * PendingIntent distinct. FLAG_UPDATE_CURRENT replaces the extras of a matching one. The int
     * cast keeps only the low 32 bits.
     */
    public static PendingIntent createPendingIntent(final Context appContext, final AlarmSettings alarm) {
        final Intent intent = new Intent(appContext, AlarmReceiver.class);
        intent.putExtra("id", alarm.id);
        intent.putExtra("name", alarm.label);
		    intent.putExtra("timeHour", alarm.hour);
		    intent.putExtra("timeMinute", alarm.minute);
        intent.putExtra("alarmTone", alarm.ringtone != null ? alarm.ringtone.toString() : "");
        return PendingIntent.getBroadcast(appContext, (int) alarm.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * Sets at most one trigger per enabled alarm. It picks the first chosen day from today onward
     * in this week, or else the earliest chosen past day a week later if weekly is set.
     */
    public static void scheduleAll(final Context appContext) {
        cancelAll(appContext);
        final AlarmDbHelper store = new AlarmDbHelper(appContext);
        final List<AlarmSettings> alarms = store.getAllAlarms();

        if (alarms == null){
            return;
        }

        for (final AlarmSettings alarm : alarms) {
            if (!alarm.enabled) {
                continue;
            }

            final PendingIntent pending = createPendingIntent(appContext, alarm);

            final Calendar cal = Calendar.getInstance();
            // Day numbers below count from Sunday, whatever week the locale starts with.
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
            cal.set(Calendar.HOUR_OF_DAY, alarm.hour);
            cal.set(Calendar.MINUTE, alarm.minute);
            cal.set(Calendar.SECOND, 0);

			// Day numbers run 1 (Sunday) to 7 (Saturday), and the repeat index is the day number
			// minus 1.
			final int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			final int minute = Calendar.getInstance().get(Calendar.MINUTE);

            boolean found = false;
            for (int i = 1; i <= 7; i++) {
				if (!alarm.isRepeatDay(i - 1)){
					continue;
				}

				if(i < day){
					continue;
				}

				if(i==day && alarm.hour < hour){
					continue;
				}
				// Today counts only if the alarm minute is after now. An alarm at 08:30 seen at
				// 08:30 is skipped.
				if(i==day && alarm.hour ==hour && alarm.minute <= minute){
					continue;
				}


				found = true;

				cal.set(Calendar.DAY_OF_WEEK, i);
				AlarmManagerHelper.setAlarm(appContext, cal, pending);

				break;
            }

            if (!found) {
                for (int i = 1; i <= 7; i++) {

					if (!alarm.isRepeatDay(i - 1)){
						continue;
					}

					if (i > day){
						continue;
					}
					// Without weekly, chosen days already past this week get no trigger.
					if(!alarm.weekly){
						continue;
					}


                    cal.set(Calendar.DAY_OF_WEEK, i);
                    cal.add(Calendar.WEEK_OF_YEAR, 1);
                    AlarmManagerHelper.setAlarm(appContext, cal, pending);

                    break;
                }
            }
        }
    }

    @SuppressLint("NewApi")
	public static void setAlarm(final Context appContext, final Calendar cal, final PendingIntent pending) {
		final AlarmManager mgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

		// From KitKat on, set() may be delivered late, so setExact is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mgr.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
		} else {
			mgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
		}
	}
	public static void cancelAll(final Context appContext) {
        final AlarmDbHelper store = new AlarmDbHelper(appContext);
        final List<AlarmSettings> alarms = store.getAllAlarms();

        if (alarms == null)
            return;
        for (final AlarmSettings alarm : alarms) {
            if (!alarm.enabled)
                continue;

            final PendingIntent pending = createPendingIntent(appContext, alarm);

            final AlarmManager mgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            mgr.cancel(pending);

        }
    }
    
	@Override
    public void onReceive(final Context context, final Intent intent) {
        scheduleAll(context);
    }
}
