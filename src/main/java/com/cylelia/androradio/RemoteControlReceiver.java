/*
 * Maps a media-button press to one of the service's start Intents and starts the service with it;
 * other keys and key releases are ignored.
 */
package com.cylelia.androradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.cylelia.androradio.service.ServiceIntent;

/**
 * Turns the headset and media keys into the play/stop, next and previous starts of MediaService,
 * the same ones the notification and the widgets send.
 */
public class RemoteControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// Only the key-down half of a press is handled, so one button press starts the service
		// once and not twice.
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || event == null
				|| event.getAction() != KeyEvent.ACTION_DOWN)
			return;
		int control;
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				control = ServiceIntent.INTENT_PLAYSTOP;
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				control = ServiceIntent.INTENT_NEXT;
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				control = ServiceIntent.INTENT_PREV;
				break;
			default:
				return;
		}
		// The constant picks the matching Intent out of the array ServiceIntent builds.
		context.startService(new ServiceIntent(context).getIntents()[control]);
	}
}
