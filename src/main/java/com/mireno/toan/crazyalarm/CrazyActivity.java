/*
 * Settings screen for the challenge feature, with a master on/off switch and a random-mode switch
 * backed by the monday and tuesday fields of the stored WeekDays row. Turning the master switch
 * off hides both mode rows; when it is on, the choose-mode row shows only while random mode is
 * off. Each switch change updates the in-memory settings and saves all flags with updateSettings,
 * and it redraws the rows only when exactly one row was written. Tapping the choose-mode row opens
 * ChooseQuestionActivity unless chooseActive shows one is already open.
 * AlarmListActivity.crazyOpen is 1 while this screen exists.
 */
package com.mireno.toan.crazyalarm;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CrazyActivity extends android.support.v7.app.AppCompatActivity {
	private TextView onOffDetailsText;
	private AlarmDbHelper dbHelper = new AlarmDbHelper(this);
	WeekDays settings;
	RelativeLayout randomModeLayout;
	RelativeLayout chooseModeLayout;
	TextView onOffText;
	TextView randomModeText;
	/**
	 * Set to 1 in ChooseQuestionActivity's onCreate and back to 0 in its onDestroy; being static,
	 * it is shared across activity instances.
	 */
	public static int chooseActive = 0;

	private void setGrayText (TextView t) {
		t.setTextColor(getResources().getColor(R.color.gray));
	}

	private void setTextColorRes (TextView t, int color) {
		t.setTextColor(getResources().getColor(color));
	}

	private void setStatusText (TextView t, String currentStatus) {
		t.setText(currentStatus);
	}

	/**
	 * Package-visible; it does the same as makeVisible.
	 */
	static void show (ViewGroup v) {
		makeVisible(v);
	}

	private static void hide (ViewGroup v) {
		v.setVisibility(View.GONE);
	}

	private static void makeVisible(ViewGroup v) {
		v.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_crazy);
		// Reset to 0 in onDestroy.
		AlarmListActivity.crazyOpen = 1;

		chooseModeLayout = (RelativeLayout) findViewById(R.id.RL_Choose_mode);
		randomModeLayout = (RelativeLayout) findViewById(R.id.RL_Random_mode);
		SwitchCompat onOff_switch = (SwitchCompat) findViewById(R.id.on_off_crazy);
		SwitchCompat random_switch = (SwitchCompat) findViewById(R.id.SW_random);
		randomModeText = (TextView) findViewById(R.id.txt_random_mode);
		onOffText = (TextView) findViewById(R.id.txt_On_Off);
		onOffDetailsText = (TextView) findViewById(R.id.txt_On_Off_details);


		/* change switch color*/
		int blue = Color.parseColor("#C8E2B1");
		int mycolor = Color.WHITE;
		int gray = Color.GRAY;
		int colorTextState = Color.DKGRAY;
		// State lists match in order, so the checked entry must come first. The empty state set
		// matches every case and acts as the fallback for an unchecked switch.
		ColorStateList thumbState = new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}}, new int[]{mycolor, colorTextState});
		ColorStateList trackState = new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[]{},}, new int[]{blue, gray});
		onOff_switch.setTrackTintList(trackState);
		onOff_switch.setThumbTintList(thumbState);
		random_switch.setTrackTintList(trackState);
		random_switch.setThumbTintList(thumbState);

		/* Load settings */
		settings = dbHelper.loadSettings();
		// The listeners are attached later, so these setChecked calls do not save anything.
		onOff_switch.setChecked(settings.monday);
		random_switch.setChecked(settings.tuesday);

		// Applies the same visibility rules as the master switch listener, once, for the stored
		// state.
		if (!settings.monday) {
			hide(chooseModeLayout);
			hide(randomModeLayout);
			setGrayText(onOffText);
			setGrayText(onOffDetailsText);
			setStatusText(onOffDetailsText, "Turn Off.");
		} else {
			makeVisible(randomModeLayout);
			makeVisible(chooseModeLayout);
			setTextColorRes(onOffText, R.color.white);
			setTextColorRes(onOffDetailsText, R.color.blue);
			setStatusText(onOffDetailsText, "Turn On.");
			if (settings.tuesday) {
				setTextColorRes(randomModeText, R.color.white);
				hide(chooseModeLayout);
			} else {
				setGrayText(randomModeText);
				makeVisible(chooseModeLayout);
			}
		}

		onOff_switch.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						if (!isChecked) {
							settings.monday = false;
						} else {
							settings.monday = true;
						}
						// updateSettings writes every flag, not just on_off. If the count is not
						// 1, the flag stays changed in memory but the views are left as they were.
						if (dbHelper.updateSettings(settings) == 1) {
							Log.d("alarm.debug", "success update on off");
							if (!isChecked) {
								hide(chooseModeLayout);
								hide(randomModeLayout);
								setGrayText(onOffText);
								setGrayText(onOffDetailsText);
								setStatusText(onOffDetailsText, "Turn Off.");
							} else {
								show(randomModeLayout);
								show(chooseModeLayout);
								setTextColorRes(onOffText, R.color.white);
								setTextColorRes(onOffDetailsText, R.color.blue);
								setStatusText(onOffDetailsText,"Turn On.");
								if (settings.tuesday) {
									setTextColorRes(randomModeText, R.color.white);
									hide(chooseModeLayout);
								} else {
									setGrayText(randomModeText);
									show(chooseModeLayout);
								}

							}
						}
					}
				}
		);
		random_switch.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						if (!isChecked) {
							settings.tuesday = false;
						} else {
							settings.tuesday = true;
						}
						if (dbHelper.updateSettings(settings) == 1) {
							Log.d("alarm.debug", "success update random");
							// Random mode takes the place of a chosen mode, so the choose-mode row
							// is hidden while it is on.
							if (!isChecked) {
								setGrayText(randomModeText);
								show(chooseModeLayout);
							} else {
								setTextColorRes(randomModeText, R.color.white);
								hide(chooseModeLayout);
							}

						}
					}
				}
		);
		chooseModeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Keeps a second chooser from opening while one is still alive.
				if (chooseActive == 1) {
					return;
				}
				Intent intent = new Intent(CrazyActivity.this, ChooseQuestionActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		AlarmListActivity.crazyOpen = 0;
		super.onDestroy();
	}
}
