/*
 * Shows all stored alarms in a list with an empty-state label and a banner ad. It is the entry
 * point for adding or editing an alarm and for opening the separate CrazyActivity screen. Each
 * change to stored alarms follows the same order: cancel every system alarm, write to the store,
 * then schedule all again. When a screen started from here returns RESULT_OK, the list is reloaded
 * from the store.
 */
package com.mireno.toan.crazyalarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class AlarmListActivity extends AppCompatActivity {

    TextView emptyLabel;
    /**
     * While one of these static flags is 1, the matching open method returns without starting
     * anything. AlarmDetailsActivity sets and clears detailsOpen.
     */
    public static int detailsOpen;
    public static int crazyOpen;

    private AlarmDbHelper	alarmStore	= new AlarmDbHelper(AlarmListActivity.this);
    private AlarmListAdapter		alarmAdapter;
	private AdView mAdview;
    private Context appContext;
    
	/**
	 * Passing -1 as the id asks the details screen for a new alarm.
	 */
	public void openAlarmDetails(long alarmId) {
        if (detailsOpen == 1)
            return;
		Intent i = new Intent(AlarmListActivity.this, AlarmDetailsActivity.class);
		i.putExtra("id", alarmId);
		startActivityForResult(i, 0);
    }

    public void setAlarmEnabled(long alarmId, boolean enabled) {

        // Both helpers read the store, so cancelling before the write and scheduling after it
        // keeps system alarms in step with the stored state.
        AlarmManagerHelper.cancelAll(AlarmListActivity.this);

        AlarmSettings alarm = alarmStore.findAlarm(alarmId);
        alarm.enabled = enabled;
        alarmStore.updateAlarm(alarm);

        AlarmManagerHelper.scheduleAll(getApplicationContext());
    }
    public void openCrazyScreen(long alarmId) {
        if (crazyOpen == 1)
            return;
		Intent i = new Intent(AlarmListActivity.this, CrazyActivity.class);
        i.putExtra("id", alarmId);
		startActivityForResult(i, 0);
    }

    public void confirmDelete(final long alarmId) {
        new AlertDialog.Builder(this).setMessage("Please confirm")
                .setTitle("Delete set?").setCancelable(true)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Must run before deleteAlarm, because cancelAll only reaches alarms still
                        // in the store; otherwise the deleted alarm's trigger would stay set.
                        AlarmManagerHelper.cancelAll(appContext);
                        alarmStore.deleteAlarm(alarmId);
                        // The adapter gets a fresh list from the store rather than having one row
                        // removed.
                        alarmAdapter.setAlarms(alarmStore.getAllAlarms());
                        alarmAdapter.notifyDataSetChanged();

                        if (alarmAdapter.getCount() == 0) {
                            emptyLabel.setVisibility(View.VISIBLE);
                            emptyLabel.setText("No Alarms!");
                        } else {
                            emptyLabel.setText("");
                            emptyLabel.setVisibility(View.GONE);
                        }

                        AlarmManagerHelper.scheduleAll(appContext);
                    }

                }).show();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The request code is not checked, so either screen started from here triggers a reload
        // when it returns RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {
            alarmAdapter.setAlarms(alarmStore.getAllAlarms());
            alarmAdapter.notifyDataSetChanged();
            if (alarmAdapter.getCount() == 0) {
                emptyLabel.setVisibility(View.VISIBLE);
                emptyLabel.setText("No Alarms!");
            } else {
                emptyLabel.setText("");
                emptyLabel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		      // Ads are initialised before the banner further down loads.
		      MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // Kept in a field for the dialog listener, where this refers to the listener instead of
        // the activity.
        appContext = this;

		      setContentView(R.layout.activity_main);
        final ListView listView = (ListView) findViewById(R.id.list);
        emptyLabel = (TextView) findViewById(R.id.no_alarm);

        alarmAdapter = new AlarmListAdapter(this, alarmStore.getAllAlarms());

        listView.setAdapter(alarmAdapter);

        if (alarmAdapter.getCount() == 0){
            emptyLabel.setVisibility(View.VISIBLE);
            emptyLabel.setText("No Alarms!");
        }else{
            emptyLabel.setText("");
            emptyLabel.setVisibility(View.GONE);
        }

       mAdview = (AdView) findViewById(R.id.adView);
       final AdRequest adRequest = new AdRequest.Builder().build();
        mAdview.loadAd(adRequest);
    }
    
	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.alarm_list, menu);
        return true;
    }
    
	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_new_alarm:
                openAlarmDetails(-1);
                break;
            case R.id.action_menu:
                // The id passed is -2; this is the last case, so it needs no break.
                openCrazyScreen(-2);
        }

        return super.onOptionsItemSelected(item);
    }
}
