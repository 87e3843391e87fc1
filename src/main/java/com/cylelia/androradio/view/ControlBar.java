/*
 * A LinearLayout that starts hidden, and whose setController wires its stop button to the
 * Controller and its seek bar to the music stream volume. setController must run after the child
 * views exist, since it looks them up by id; a missing child is just skipped.
 */
package com.cylelia.androradio.view;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.cylelia.androradio.Controller;
import com.cylelia.androradio.R;

public class ControlBar extends LinearLayout {

	private Button stopButton;
	private SeekBar volumeSeekBar;
	private AudioManager audioControl;

	public ControlBar(Context context,AttributeSet attrs) {
		super(context,attrs);
		// Hidden at construction; something else must make it visible.
		setVisibility(GONE);
	}

	public ControlBar(Context context) {
		super(context);
		setVisibility(GONE);
	}

	public void setController(final Controller controller) {

		stopButton = (Button) findViewById(R.id.stopButton);
		volumeSeekBar = (SeekBar) findViewById(R.id.volumeSeekBar);

		// Fetched before the null checks, because the seek bar setup and its listener both use it.
		audioControl = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

		if (stopButton!=null) {
			stopButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.stopPlayer();
				}
			});
		}

		if (volumeSeekBar!=null) {
			volumeSeekBar.setMax(audioControl.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			// The range and starting point come from the system's music volume, so the bar opens
			// matching the current level. This runs before the listener is attached, so it sets no
			// volume.
			volumeSeekBar.setProgress(audioControl.getStreamVolume(AudioManager.STREAM_MUSIC));
			volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
					// Every change is applied, whether or not it came from the user, and flag 0
					// shows no system volume panel.
					audioControl.setStreamVolume(AudioManager.STREAM_MUSIC, progress,0);
				}
			});
		}
	}
}
