/*
 * Lets the user pick one challenge mode from five radio options and saves the choice in the shared
 * settings row through AlarmDbHelper. The WeekDays fields wednesday through sunday each mark one
 * mode, and selectMode sets exactly one of them. A change in the radio group saves at once, while
 * a long press on an option row selects it, saves and opens AlarmScreen. While this activity is
 * alive, CrazyActivity.chooseActive is 1, which stops CrazyActivity from launching it a second
 * time.
 */
package com.mireno.toan.crazyalarm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

public class ChooseQuestionActivity extends android.support.v7.app.AppCompatActivity implements View.OnLongClickListener {
	WeekDays settings;
	/**
	 * SQLiteOpenHelper only keeps the context here and opens the database on first use, so
	 * creating it before onCreate works.
	 */
	private AlarmDbHelper dbHelper = new AlarmDbHelper(this);
	RadioGroup questionGroup;
	RadioButton mathRadio;
	RadioButton captchaRadio;
	RadioButton memoryRadio;
	RadioButton repeatRadio;
	RadioButton taptapRadio;
	RelativeLayout optionRow1;
	RelativeLayout optionRow2;
	RelativeLayout optionRow3;
	RelativeLayout optionRow4;
	RelativeLayout optionRow5;

	/**
	 * i is a radio button id. The monday and tuesday fields, which hold the on/off and random
	 * flags, are left untouched, and an unknown id changes nothing.
	 */
	private void selectMode (int i) {
		switch (i) {
			case R.id.rdoMath:
				settings.wednesday = true;
				settings.thursday = false;
				settings.friday = false;
				settings.saturday = false;
				settings.sunday = false;
				break;
			case R.id.rdoCaptcha:
				settings.wednesday = false;
				settings.thursday = true;
				settings.friday = false;
				settings.saturday = false;
				settings.sunday = false;
				break;
			case R.id.rdoMemory:
				settings.wednesday = false;
				settings.thursday = false;
				settings.friday = true;
				settings.saturday = false;
				settings.sunday = false;
				break;
			case R.id.rdoRepeat:
				settings.wednesday = false;
				settings.thursday = false;
				settings.friday = false;
				settings.saturday = true;
				settings.sunday = false;
				break;
			case R.id.rdoTaptap:
				settings.wednesday = false;
				settings.thursday = false;
				settings.friday = false;
				settings.saturday = false;
				settings.sunday = true;
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_choose_question);
		CrazyActivity.chooseActive = 1;

		questionGroup = (RadioGroup) findViewById(R.id.radioGroupQ);
		mathRadio = (RadioButton) findViewById(R.id.rdoMath);
		captchaRadio = (RadioButton) findViewById(R.id.rdoCaptcha);
		memoryRadio = (RadioButton) findViewById(R.id.rdoMemory);
		repeatRadio = (RadioButton) findViewById(R.id.rdoRepeat);
		taptapRadio = (RadioButton) findViewById(R.id.rdoTaptap);

		optionRow1 = (RelativeLayout) findViewById(R.id.RL_1);
		optionRow2 = (RelativeLayout) findViewById(R.id.RL_2);
		optionRow3 = (RelativeLayout) findViewById(R.id.RL_3);
		optionRow4 = (RelativeLayout) findViewById(R.id.RL_4);
		optionRow5 = (RelativeLayout) findViewById(R.id.RL_5);

		settings = dbHelper.loadSettings();

		// When no mode is stored, math is checked on screen only; it is saved once the user
		// changes the selection.
		if (settings.wednesday || settings.thursday || settings.friday || settings.saturday || settings.sunday) {
			mathRadio.setChecked(settings.wednesday);
			captchaRadio.setChecked(settings.thursday);
			memoryRadio.setChecked(settings.friday);
			repeatRadio.setChecked(settings.saturday);
			taptapRadio.setChecked(settings.sunday);
		} else {
			mathRadio.setChecked(true);
		}

		optionRow1.setOnLongClickListener(this);
		optionRow2.setOnLongClickListener(this);
		optionRow3.setOnLongClickListener(this);
		optionRow4.setOnLongClickListener(this);
		optionRow5.setOnLongClickListener(this);

		// Registered after the initial setChecked calls, so restoring the state does not write to
		// the database.
		questionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				selectMode(checkedId);
				dbHelper.updateSettings(settings);
			}
		});
	}

	@Override
	protected void onDestroy() {
		CrazyActivity.chooseActive = 0;
		super.onDestroy();
	}

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
			case R.id.RL_1: {
				// Checking an unchecked radio fires the group listener, which clears the other
				// modes and saves. The flag set here and the save below also cover the case where
				// the row was already selected.
				mathRadio.setChecked(true);
				settings.wednesday = true;
				break;
			}
			case R.id.RL_2: {
				captchaRadio.setChecked(true);
				settings.thursday = true;
				break;
			}
			case R.id.RL_3: {
				memoryRadio.setChecked(true);
				settings.friday = true;
				break;
			}
			case R.id.RL_4: {
				repeatRadio.setChecked(true);
				settings.saturday = true;
				break;
			}
			case R.id.RL_5: {
				taptapRadio.setChecked(true);
				settings.sunday = true;
				break;
			}
		}
		dbHelper.updateSettings(settings);
		Intent intent = new Intent(this, AlarmScreen.class);

		startActivity(intent);
		// Returning false reports the long press as not consumed.
		return false;
	}
}
