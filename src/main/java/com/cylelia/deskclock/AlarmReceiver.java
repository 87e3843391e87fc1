/*
 * Plays a fired alarm's radio through MediaService, marked fromAlarm, then keeps repeating alarms
 * going and switches one-off ones off. A missing, deleted or disabled alarm plays nothing.
 */
package com.cylelia.deskclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cylelia.androradio.MediaService;

/**
 * An alarm went off: MediaService plays its radio, then a repeating alarm is scheduled again and a
 * one-off one is turned off.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Alarm alarm = Alarm.get(context, intent.getLongExtra(Alarm.ALARM_ID, -1));
		if (alarm == null || !alarm.enabled)
			return;
		Log.i("alarm " + alarm.id + " plays " + alarm.radioName);
		Intent play = new Intent(context, MediaService.class);
		play.setAction("com.cylelia.androradio.PLAY");
		play.putExtra("fromAlarm", true);
		play.putExtra("radioName", alarm.radioName);
		play.putExtra("radioURL", alarm.radioURL);
		play.putExtra("imgPath", alarm.imgPath);
		context.startService(play);

		alarm.enabled = alarm.days != 0;
		// save reschedules. A repeating alarm gets its next chosen day, since its time has just
		// passed, and a one-off alarm is cancelled.
		alarm.save();
	}
}
