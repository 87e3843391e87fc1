/*
 * Edits one Alarm held in memory on a preference screen and stores it only when save is pressed.
 * The alarm comes from the id extra, or, when no row matches, from Alarm.create with any radio
 * extras given. Preference clicks open a time picker or a radio picker for result, and their
 * answers update the alarm fields and the summaries. Revert finishes with nothing stored, and
 * delete removes the row and its schedule.
 */
package com.cylelia.deskclock;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TimePicker;

import java.util.HashSet;
import java.util.Set;

/**
 * Edits one alarm: on/off, time, repeat days and radio. Started with an alarm's id it edits that
 * alarm, otherwise a new one, for the radio given as radioName, radioURL and imgPath if any.
 */
public class SetAlarm extends PreferenceActivity implements TimePickerDialog.OnTimeSetListener,
		Preference.OnPreferenceChangeListener {

	/**
	 * Request code that identifies the radio picker's answer in onActivityResult.
	 */
	private static final int PICK_RADIO = 1;
	private Alarm mAlarm;
	private CheckBoxPreference mOnPref;
	private Preference mTimePref;
	private MultiSelectListPreference mDaysPref;
	private AlarmPreference mRadioPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.alarm_prefs);
		setContentView(R.layout.set_alarm);

		Intent intent = getIntent();
		mAlarm = Alarm.get(this, intent.getLongExtra(Alarm.ALARM_ID, -1));
		if (mAlarm == null) {
			mAlarm = Alarm.create(this);
			mAlarm.radioName = intent.getStringExtra("radioName");
			mAlarm.radioURL = intent.getStringExtra("radioURL");
			mAlarm.imgPath = intent.getStringExtra("imgPath");
		}

		mOnPref = (CheckBoxPreference) findPreference("on");
		mOnPref.setChecked(mAlarm.enabled);
		mTimePref = findPreference("time");
		mDaysPref = (MultiSelectListPreference) findPreference("days");
		// The days preference holds bit numbers as strings, so days 20 (bits 2 and 4) becomes
		// {"2", "4"}.
		Set<String> days = new HashSet<String>();
		for (int bit = 0; bit < 7; bit++) {
			if ((mAlarm.days & (1 << bit)) != 0)
				days.add(String.valueOf(bit));
		}
		mDaysPref.setValues(days);
		mDaysPref.setOnPreferenceChangeListener(this);
		mRadioPref = (AlarmPreference) findPreference("radio");
		mRadioPref.setAlarm(mAlarm.radioName);
		showTimeAndDays();

		findViewById(R.id.alarm_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The on check box is read only here, so toggling it changes nothing stored until
				// save.
				mAlarm.enabled = mOnPref.isChecked();
				mAlarm.save();
				finish();
			}
		});
		findViewById(R.id.alarm_revert).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.alarm_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlarm.delete();
				finish();
			}
		});
	}

	private void showTimeAndDays() {
		mTimePref.setSummary(mAlarm.timeText());
		mDaysPref.setSummary(mAlarm.daysText());
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if (preference == mTimePref) {
			new TimePickerDialog(this, this, mAlarm.hour, mAlarm.minutes, DateFormat.is24HourFormat(this)).show();
		} else if (preference == mRadioPref) {
			// onActivityResult takes radioName, radioURL and imgPath from this activity's result.
			startActivityForResult(new Intent("com.cylelia.androradio.PICK"), PICK_RADIO);
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		mAlarm.hour = hourOfDay;
		mAlarm.minutes = minute;
		showTimeAndDays();
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		mAlarm.days = 0;
		// Rebuilt from scratch from the chosen set: {"2", "4"} gives 4 | 16 = 20, and an empty set
		// gives 0, a one-off alarm.
		for (String bit : (Set<String>) newValue) {
			mAlarm.days |= 1 << Integer.parseInt(bit);
		}
		showTimeAndDays();
		// True lets the preference keep the new values.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves the alarm's radio as it was.
		if (requestCode == PICK_RADIO && resultCode == RESULT_OK) {
			mAlarm.radioName = data.getStringExtra("radioName");
			mAlarm.radioURL = data.getStringExtra("radioURL");
			mAlarm.imgPath = data.getStringExtra("imgPath");
			mRadioPref.setAlarm(mAlarm.radioName);
		}
	}
}
