/*
 * Runs when a scheduled alarm fires: it opens AlarmScreen in a new task with all the fired
 * intent's extras, then reschedules every alarm.
 */
package com.mireno.toan.crazyalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }
        
        Intent ii = new Intent(context, AlarmScreen.class);

        ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ii.putExtras(intent);
        context.startActivity(ii);
        AlarmManagerHelper.scheduleAll(context);
    }
    
}
