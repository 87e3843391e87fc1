/*
 * Turns a fired setting into a MediaService start. A true stop extra sends close. radioName with
 * radioURL sends the PLAY action with those and imgPath. Anything else, or any other action,
 * starts nothing.
 */
package com.cylelia.androradio.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cylelia.androradio.MediaService;

/**
 * Carries out a saved Locale setting when the host fires it, with the extras its editor returned:
 * RadioPicker's radio is played, RadioStopper's stop closes the player.
 */
public class FireReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Constants.ACTION_FIRE_SETTING.equals(intent.getAction()))
			return;
		Intent service = new Intent(context, MediaService.class);
		// Stop is checked first, so an intent holding both stop and radio extras only closes.
		if (intent.getBooleanExtra("stop", false)) {
			service.putExtra("close", true);
		} else if (intent.hasExtra("radioName") && intent.hasExtra("radioURL")) {
			service.setAction("com.cylelia.androradio.PLAY");
			service.putExtra("radioName", intent.getStringExtra("radioName"));
			service.putExtra("radioURL", intent.getStringExtra("radioURL"));
			service.putExtra("imgPath", intent.getStringExtra("imgPath"));
		} else {
			return;
		}
		context.startService(service);
	}
}
