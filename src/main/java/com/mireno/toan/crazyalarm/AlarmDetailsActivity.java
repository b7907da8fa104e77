/*
 * Edits one alarm. It fills the hour and minute wheels and seven day switches, either from a
 * stored alarm or from defaults based on the current time, and lets the user pick a ringtone. On
 * save it copies the form back into the alarm, writes the alarm to the store and re-arms every
 * system alarm. The static AlarmListActivity.detailsOpen flag is set in onCreate and cleared in
 * onDestroy so only one copy of this screen opens at a time. The alarm field is shared by
 * onCreate, onActivityResult and the save path, so onCreate must run before the other two touch
 * it.
 */
package com.mireno.toan.crazyalarm;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.weigan.loopview.LoopView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class AlarmDetailsActivity extends AppCompatActivity {

    private AlarmSettings		alarm;
    private EditText			nameInput;
    private CustomSwitch repeatWeeklySwitch;
    private CustomSwitch sundaySwitch;
    private CustomSwitch mondaySwitch;
    private CustomSwitch tuesdaySwitch;
    private CustomSwitch wednesdaySwitch;
    private CustomSwitch thursdaySwitch;
    private CustomSwitch fridaySwitch;
    private CustomSwitch saturdaySwitch;
    private TextView			toneLabel;
    private InterstitialAd 			interstitialAd;


    /**
     * Built from this activity when the field is initialised, before onCreate runs; every store
     * call on this screen goes through this one helper.
     */
    private AlarmDbHelper		alarmStore	= new AlarmDbHelper(AlarmDetailsActivity.this);

	private LoopView hoursPicker;
	private LoopView minutesPicker;
	/**
	 * leftPicker and rightPicker only hold blank rows from createBlankItems.
	 */
	private LoopView leftPicker;
	private LoopView rightPicker;



	/**
	 * Returns 24 empty strings (i runs 1 to 24), so the side wheels have as many rows as the hour
	 * wheel but show no text.
	 */
	public ArrayList<String> createBlankItems(){
		ArrayList<String> items = new ArrayList<String>();
		for(int i=1; i<25; i++){
			items.add("");
		}

		return items;
	}
	/**
	 * Position i holds hour i as two digits, so 7 becomes "07". The selected position is therefore
	 * the hour itself, and readFormIntoAlarm stores it unchanged.
	 */
	public ArrayList<String> createHourItems(){
		ArrayList<String> items = new ArrayList<String>();
		for(int i=0; i<24; i++){
			if(i<10){
				items.add("0"+i);
			}else {
				items.add(i + "");
			}
		}

		return items;
	}

	/**
	 * Uses the same scheme as the hours over 0 to 59, so position 5 shows "05" and means minute 5.
	 */
	public ArrayList<String> createMinuteItems(){
		ArrayList<String> items = new ArrayList<String>();
		for(int i=0; i<60; i++){
			if(i<10){
				items.add("0"+i);
			}else {
				items.add(i + "");
			}
		}


		return items;
	}

    
    /**
     * Copies every form control into alarm; the save action calls it before writing to the store.
     * It always sets enabled, so saving a disabled alarm turns it back on.
     */
    public void readFormIntoAlarm() {

		alarm.hour = hoursPicker.getSelectedItem();
		alarm.minute = minutesPicker.getSelectedItem();


		alarm.label = nameInput.getText().toString();

		// The repeat-weekly switch is stored in weekly. scheduleAll reads weekly to decide
		// whether a past day moves to next week.
		alarm.weekly = repeatWeeklySwitch.isChecked();



		// Index 0 is Sunday through 6 for Saturday, the same order scheduleAll tests as
		// DAY_OF_WEEK minus one.
		alarm.setRepeatDay(0, sundaySwitch.isChecked());
		alarm.setRepeatDay(1, mondaySwitch.isChecked());
		alarm.setRepeatDay(2, tuesdaySwitch.isChecked());
		alarm.setRepeatDay(3, wednesdaySwitch.isChecked());
		alarm.setRepeatDay(4, thursdaySwitch.isChecked());
		alarm.setRepeatDay(5, fridaySwitch.isChecked());
		alarm.setRepeatDay(6, saturdaySwitch.isChecked());

        // With no day chosen the alarm gets exactly one day: today if the set time is still ahead,
        // otherwise tomorrow. The switches stay unchecked; only the alarm object changes.
        if (!sundaySwitch.isChecked() && !mondaySwitch.isChecked()
                && !tuesdaySwitch.isChecked() && !wednesdaySwitch.isChecked()
                && !thursdaySwitch.isChecked() && !fridaySwitch.isChecked()
                && !saturdaySwitch.isChecked()) {

            final Calendar now = Calendar.getInstance();
            final int timeHour = now.get(Calendar.HOUR_OF_DAY);
            final int timeMinute = now.get(Calendar.MINUTE);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
            final int day = now.get(Calendar.DAY_OF_WEEK);

            // Handles a time still ahead today. For example, at 06:30 on Tuesday (day 3) with the
            // alarm at 07:00, index 2, Tuesday, is marked.
            if (timeHour < alarm.hour
                    || (timeHour == alarm.hour && timeMinute < alarm.minute)) {
                if (day == 1)
                    alarm.setRepeatDay(0, true);
                if (day == 2)
                    alarm.setRepeatDay(1, true);
                if (day == 3)
                    alarm.setRepeatDay(2, true);
                if (day == 4)
                    alarm.setRepeatDay(3, true);
                if (day == 5)
                    alarm.setRepeatDay(4, true);
                if (day == 6)
                    alarm.setRepeatDay(5, true);
                if (day == 7)
                    alarm.setRepeatDay(6, true);

            } else if ((timeHour == alarm.hour && timeMinute >= alarm.minute)
                    || timeHour > alarm.hour) {
                // The set time equals or is earlier than now, so the next day is marked, and
                // Saturday (7) wraps to index 0. For example, on Saturday at 23:00 with the alarm
                // at 07:00, Sunday is picked.
                if (day == 1)
                    alarm.setRepeatDay(1, true);
                if (day == 2)
                    alarm.setRepeatDay(2, true);
                if (day == 3)
                    alarm.setRepeatDay(3, true);
                if (day == 4)
                    alarm.setRepeatDay(4, true);
                if (day == 5)
                    alarm.setRepeatDay(5, true);
                if (day == 6)
                    alarm.setRepeatDay(6, true);
                if (day == 7)
                    alarm.setRepeatDay(0, true);
            }

        }

		alarm.enabled = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the ringtone picker started from the container click in onCreate;
        // other results are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            Uri pickedUri = data
                    .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            alarm.ringtone = pickedUri;

            // The label shows the picked tone's title rather than its URI.
            Ringtone r = RingtoneManager.getRingtone(this, pickedUri);
            toneLabel.setText(r.getTitle(this));
        }
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);


        setContentView(R.layout.activity_alarm_details);

        // Makes AlarmListActivity.openAlarmDetails refuse to open a second copy until onDestroy
        // resets it.
        AlarmListActivity.detailsOpen=1;

        // Load an interstitial ad.
        interstitialAd = new InterstitialAd(this);
        // The interstitial starts loading here, and the save path shows it only if isLoaded
        // reports it ready by then.
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.loadAd(new AdRequest.Builder().build());

		hoursPicker =(LoopView)findViewById(R.id.alarm_details_hours_picker);
		minutesPicker = (LoopView)findViewById(R.id.alarm_details_minutes_picker);
		leftPicker =(LoopView)findViewById(R.id.alarm_details_picker_null_left);
		rightPicker = (LoopView)findViewById(R.id.alarm_details_picker_null_right);

		leftPicker.setItems(createBlankItems());
		rightPicker.setItems(createBlankItems());

		hoursPicker.setItems(createHourItems());
		hoursPicker.setCenterTextColor(0xFFFFFFFF);
		hoursPicker.setTextSize(20);

		minutesPicker.setItems(createMinuteItems());
		minutesPicker.setCenterTextColor(0xFFFFFFFF);
		minutesPicker.setTextSize(20);

		// These are the starting positions 09 and 30; both branches below then move the wheels
		// again with setCurrentPosition.
		hoursPicker.setInitPosition(9);
		minutesPicker.setInitPosition(30);
        
        nameInput = (EditText) findViewById(R.id.alarm_details_name);
        repeatWeeklySwitch = (CustomSwitch) findViewById(R.id.alarm_details_repeat_weekly);
        sundaySwitch = (CustomSwitch) findViewById(R.id.alarm_details_repeat_sunday);
        mondaySwitch = (CustomSwitch) findViewById(R.id.alarm_details_repeat_monday);
        tuesdaySwitch = (CustomSwitch) findViewById(R.id.alarm_details_repeat_tuesday);
        wednesdaySwitch = (CustomSwitch) findViewById(R.id.alarm_details_repeat_wednesday);
        thursdaySwitch = (CustomSwitch) findViewById(R.id.alarm_details_repeat_thursday);
        fridaySwitch = (CustomSwitch) findViewById(R.id.alarm_details_repeat_friday);
        saturdaySwitch = (CustomSwitch) findViewById(R.id.alarm_details_repeat_saturday);
        toneLabel = (TextView) findViewById(R.id.alarm_label_tone_selection);
        
        Bundle extras = getIntent().getExtras();
        // The id extra is read without a fallback; AlarmListActivity passes -1 for a new alarm and
        // a stored id otherwise.
        long alarmId = extras.getLong("id");
        if (alarmId == -1) {
            // For a new alarm the wheels start at the current hour and minute, weekly repeat is
            // switched on and the ringtone is the system default.
            alarm = new AlarmSettings();

            final Calendar now = Calendar.getInstance();
            final int hours = now.get(Calendar.HOUR_OF_DAY);
            final int minutes = now.get(Calendar.MINUTE);

			hoursPicker.setCurrentPosition(hours);
			minutesPicker.setCurrentPosition(minutes);
            
            repeatWeeklySwitch.setChecked(true);
            alarm.ringtone = Settings.System.DEFAULT_RINGTONE_URI;
        } else {
            // For an existing alarm each control is set from the stored values, with day switch n
            // taking repeat index n.
            alarm = alarmStore.findAlarm(alarmId);
			int hours = alarm.hour;
			int minutes = alarm.minute;
            
			hoursPicker.setCurrentPosition(hours);
			minutesPicker.setCurrentPosition(minutes);
            
            nameInput.setText(alarm.label);
            repeatWeeklySwitch.setChecked(alarm.weekly);

            sundaySwitch.setChecked(alarm.isRepeatDay(0));
            mondaySwitch.setChecked(alarm.isRepeatDay(1));
            tuesdaySwitch.setChecked(alarm.isRepeatDay(2));
            wednesdaySwitch.setChecked(alarm.isRepeatDay(3));
            thursdaySwitch.setChecked(alarm.isRepeatDay(4));
            fridaySwitch.setChecked(alarm.isRepeatDay(5));
            saturdaySwitch.setChecked(alarm.isRepeatDay(6));
            
            Ringtone r = RingtoneManager.getRingtone(this, alarm.ringtone);
            
            toneLabel.setText(r.getTitle(this));
        }

        
        LinearLayout ringtoneContainer = (LinearLayout) findViewById(R.id.alarm_ringtone_container);
        ringtoneContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                
                // Request code 1 ties the picker's result back to onActivityResult.
                startActivityForResult(i, 1);
            }
        });
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.alarm_details, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
    	// Clears the flag set in onCreate so the list can open a details screen again.
    	AlarmListActivity.detailsOpen=0;
    	super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save_alarm_details:
                readFormIntoAlarm();
                // Runs before the store write: cancelAll only cancels alarms it reads from the
                // store as enabled, so the previous trigger is removed using the stored state.
                AlarmManagerHelper.cancelAll(AlarmDetailsActivity.this);
                // A negative id means the alarm is inserted; any other value updates the
                // existing row.
                if (alarm.id < 0) {
                    alarmStore.insertAlarm(alarm);
                } else {
                    alarmStore.updateAlarm(alarm);
                }
                // scheduleAll rereads every alarm from the store, so it must follow the insert or
                // update to pick up this edit.
                AlarmManagerHelper.scheduleAll(
                        getApplicationContext());

                // RESULT_OK makes AlarmListActivity reload its list.
                setResult(RESULT_OK);
                finish();
                if (interstitialAd.isLoaded()) {
                    Random r = new Random();
                    // nextInt(3) returns 0, 1 or 2, so a loaded ad shows on about one save in
                    // three.
                    int i1 = r.nextInt(3);

                    if (i1 == 1) {
                        interstitialAd.show();
                    }
                }
                break;
            case android.R.id.home:
                finish();
                break;
        }

        // Both handled items still return the superclass result.
        return super.onOptionsItemSelected(item);
    }

}
