package com.cylelia.androradio.test;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.cylelia.androradio.MediaService;
import com.cylelia.androradio.PlayActivity;
import com.cylelia.androradio.R;
import com.cylelia.androradio.tools.Analytics;
import com.cylelia.androradio.tools.CursorTools;
import com.cylelia.androradio.tools.FileTools;
import com.cylelia.androradio.tools.Misc;

import java.util.concurrent.CountDownLatch;

/**
 * Plays each station of the current list in turn. It waits for handler message STARTED_PLAYING or
 * PLAY_FAILED before moving on, and reports stations that fail.
 */
public class AutoTest extends PlayActivity implements Runnable {
	private static final String TAG = AutoTest.class.getName();
	private TextView mTextView;
	private CountDownLatch mLatch;
	private boolean mSuccess;
	private Thread mThread;
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MediaService.STARTED_PLAYING:
				stop();
				mTextView.setText("Success");
				mSuccess = true;
				mLatch.countDown();
				break;
			case MediaService.PLAY_FAILED:
				stop();
				mTextView.setText("Fail");
				mSuccess = false;
				mLatch.countDown();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Analytics.getInstance(getApplication()).trackPageView("/inputURL");
	    setContentView(R.layout.test_layout);
	    mTextView = (TextView) findViewById(R.id.testTextView);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// run() blocks on the latch, and the latch is released by mHandler on the main thread, so
		// running it there would deadlock. A run still waiting from an earlier start goes on alone.
		if (mThread == null || !mThread.isAlive()) {
			mThread = new Thread(this);
			mThread.start();
		}
	}

	@Override
	public void run() {
		Context context = getApplicationContext();
		
		Cursor cursor = CursorTools.getCurrentListCursor(context, null);
		if(cursor == null) {
			Log.i(TAG, "Cursor is null aborting test");
			return;
		}else if(cursor.getCount() == 0) {
			Log.i(TAG, "Cursor is empty aborting test");
			cursor.close();
			return;
		}
		
		int nameId = cursor.getColumnIndexOrThrow("name");
		int urlId = cursor.getColumnIndexOrThrow("streamUrl");
		int pathId = cursor.getColumnIndexOrThrow("image");

		// retrieve last useful data
		SharedPreferences mPrefs = context.getSharedPreferences("AutoTest", Context.MODE_PRIVATE);
		String lastTested = mPrefs.getString("AutoTest_RadioName", null);
		
		// This skips past the saved station as well, so a restarted run resumes after it. If the
		// name is no longer in the list, the cursor ends past the last row and nothing is tested.
		if(lastTested != null) {
			// move to lastTested radio; if it is gone move to end
			while(cursor.moveToNext() && (!lastTested.equals(cursor.getString(nameId)))) { }
		}

		// parse all the radio
		while (cursor.moveToNext()) {
			String radioName;
			String  radioURL;

			radioName = cursor.getString(nameId);
			radioURL = cursor.getString(urlId);
			String imagePath = FileTools.getAbsolutePath(context, cursor.getString(pathId));
			
			boolean success = false;
			
			runOnUiThread(new Runnable() {
				public void run() {
					mTextView.setText("Testing " + radioName);
				}
			});
			// play
			mPrefs.edit().putString("AutoTest_RadioName", radioName).apply();
			success = requestPlay(radioName, radioURL, imagePath);
			
			if(!success)
				Misc.reportNotWorking(context, radioName, radioURL);
		}
		cursor.close();
	}
	
	private boolean requestPlay(String radioName, String radioURL, String imagePath) {
		boolean ret = false;
		// A new latch for each station. mSuccess is reset so a previous result is never read, and
		// an interrupt counts as a failure.
		mLatch = new CountDownLatch(1);
		try {
			mSuccess = false;
			play(radioName, radioURL, imagePath);
			mLatch.await();
			ret = mSuccess;
		} catch (InterruptedException e) {
			ret = false;
		}
		return ret;
	}
	
	@Override
	public Handler getHandler() {
		return mHandler;
	}
}
