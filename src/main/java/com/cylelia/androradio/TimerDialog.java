/*
 * Two NumberPickers are preset from the shared preferences; OK saves them back and turns them into
 * a delay in milliseconds for the OnTimerSet listener.
 */
package com.cylelia.androradio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

/**
 * Asks for the sleep timer's hours and minutes, saved as TimerHours and TimerMinutes (the values
 * the notification's timer button starts), then hands the delay in milliseconds on.
 */
public class TimerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	/**
	 * Called only from the OK button, with a delay from 0 up to 23 h 59 min.
	 */
	public interface OnTimerSet {
		void onTimerSet(long millis);
	}

	private OnTimerSet mListener;
	private NumberPicker mHourPicker;
	private NumberPicker mMinutesPicker;
	private SharedPreferences mPrefs;

	public TimerDialog(Context context, OnTimerSet listener) {
		super(context);
		mListener = listener;
		mPrefs = context.getSharedPreferences(context.getString(R.string.sharedPreferenceFile), Context.MODE_PRIVATE);
		View view = LayoutInflater.from(context).inflate(R.layout.timer_dialog, null);
		mHourPicker = (NumberPicker) view.findViewById(R.id.hourPicker);
		// Hours go 0 to 23 and minutes 0 to 59, the pickers' minimum staying at its default of 0;
		// with nothing saved the dialog shows 0 h 10 min.
		mHourPicker.setMaxValue(23);
		mHourPicker.setValue(mPrefs.getInt("TimerHours", 0));
		mMinutesPicker = (NumberPicker) view.findViewById(R.id.minutesPicker);
		mMinutesPicker.setMaxValue(59);
		mMinutesPicker.setValue(mPrefs.getInt("TimerMinutes", 10));
		setView(view);
		setTitle(R.string.setTimer);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
		// A null listener lets Cancel just close the dialog without saving or calling the
		// listener.
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		int hours = mHourPicker.getValue();
		int minutes = mMinutesPicker.getValue();
		mPrefs.edit().putInt("TimerHours", hours).putInt("TimerMinutes", minutes).commit();
		// 60L makes the sum a long before the multiplication; 1 h 30 min gives (60 + 30) * 60 *
		// 1000 = 5,400,000 ms.
		mListener.onTimerSet((hours * 60L + minutes) * 60 * 1000);
	}
}
