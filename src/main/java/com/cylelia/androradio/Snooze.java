/*
 * Alarm screen built on PlayActivity, whose mService and stop() it uses; each button acts on the
 * service and then closes the screen.
 */
package com.cylelia.androradio;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;

/**
 * Shown when an alarm plays: Snooze stops the radio and plays it again after the snooze time,
 * Dismiss stops it.
 */
public class Snooze extends PlayActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.snooze);

		findViewById(R.id.snoozeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Snooze only reaches the service when it is bound; the screen closes either way,
				// and a failed call is only printed.
				if (mService != null) {
					try {
						mService.snooze();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				finish();
			}
		});
		findViewById(R.id.dismissButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stop();
				finish();
			}
		});
	}

	@Override
	public Handler getHandler() {
		// A new Handler on each call, tied to the looper of the calling thread.
		return new Handler();
	}
}
