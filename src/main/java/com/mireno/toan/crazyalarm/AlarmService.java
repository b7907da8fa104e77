/*
 * When started with an intent, it opens AlarmScreen in a new task with that intent's extras and
 * reschedules all alarms, the same steps AlarmReceiver takes.
 */
package com.mireno.toan.crazyalarm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AlarmService extends Service {

    public static String TAG = "AlarmService";

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; returning null means clients cannot bind.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            Intent ii = new Intent(getBaseContext(), AlarmScreen.class);
            ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ii.putExtras(intent);
            getApplication().startActivity(ii);
            AlarmManagerHelper.scheduleAll(this);
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
