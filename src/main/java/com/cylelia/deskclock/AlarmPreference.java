/*
 * Preference row whose summary shows a station name. setAlarm sets the summary, then calls
 * notifyChanged so the shown row refreshes.
 */
package com.cylelia.deskclock;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class AlarmPreference extends Preference {

	public AlarmPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setAlarm(String stationName) {
		setSummary(stationName);
		notifyChanged();
	}
	
}
