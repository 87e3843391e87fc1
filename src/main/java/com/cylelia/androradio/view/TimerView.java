/*
 * Shows the time left before a scheduled stop in a bar that hides itself when no time remains;
 * clicking anywhere on the bar asks the controller to cancel the timer with -1. setController must
 * be called before setTimerView, since it looks up the text view that setTimerView writes.
 */
package com.cylelia.androradio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylelia.androradio.Controller;
import com.cylelia.androradio.R;
import com.cylelia.androradio.tools.Misc;

public class TimerView extends LinearLayout {


	private TextView mTextview;
	private ImageView mImageView;
	private Controller mController;

	public TimerView(Context context) {
		super(context);
	}

	public TimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setController(Controller controller) {
		mTextview = (TextView) findViewById(R.id.timerTextView);
		mImageView = (ImageView) findViewById(R.id.timerCloseImage);
		mController = controller;
		// Starts hidden until a positive duration arrives.
		setTimerView(-1L);
		mImageView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mController.onTimerSet(-1L);
			}
		});
	}

	public  void setTimerView(long millis) {
		// Zero or negative values, such as the -1 cancel value, hide the bar.
		if (millis > 0) {
			Context context = getContext();
			setVisibility(VISIBLE);
			mTextview.setText(context.getString(R.string.timeBeforeStop, Misc.millisecondsToString(millis, true)));
		} else {
			setVisibility(GONE);
		}
	}


}
