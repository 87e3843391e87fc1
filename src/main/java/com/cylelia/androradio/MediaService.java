/*
 * Runs radio playback as a foreground service that is controlled in two ways: bound clients call
 * the IMediaService binder, and widgets, notifications and alarms send start intents that
 * handleStart turns into play, stop, next, previous, volume, timer and close requests. Most work
 * is posted to mHandler as messages, so state changes happen on the handler's thread, while
 * playback itself starts on short worker threads through the shared PlayerSwitcher. mRequestPlay
 * is the shared flag that most paths check. While it is true, a checker thread posts CHECK_STATUS
 * every five seconds, and failed checks use up retry_count until the service gives up and closes.
 * Status and countdown values are pushed to registered callbacks, the notification and the
 * widgets.
 */
package com.cylelia.androradio;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.cylelia.androradio.mediaplayer.PlayerSwitcher;
import com.cylelia.androradio.service.Notifications;
import com.cylelia.androradio.tools.Analytics;
import com.cylelia.androradio.tools.CursorTools;
import com.cylelia.androradio.tools.FileTools;
import com.cylelia.androradio.tools.Misc;
import com.cylelia.androradio.widget.WidgetProvider;

public class MediaService extends Service
{
	/* Messages sent by the mediaservice */
	public final static int STARTED_PLAYING = 1; /* sent by MediaPlayer to the Service's Handler */
	public final static int PLAY_FAILED = 2; /* sent by MediaPlayer to the Service's Handler */
	public static final int STOP = 3; /* internal to the Service */
	public static final int CLOSE = 4; /* internal to the Service */
	private static final int UPDATE_WIDGET_PLAY = 5; /* internal to the Service */
	private static final int UPDATE_WIDGET_STOP = 6; /* internal to the Service */
	public static final int BUFFERING = 7; /* sent by MediaPlayer to the Service's Handler */
	public static final int TIMER = 8; /* Internal to the Snooze Activity */
	public static final int PLAY = 9; /* internal to the Service */
	public static final int CHECK_STATUS = 10; /* internal to the Service */
	public static final int SHOW_SNOOZE = 11; /* internal to the Service */
	/**
	 * RETRYING is also broadcast to callbacks by updateStatus when a status check finds nothing
	 * playing. Its value 12 equals PLAY_FROM_SNOOZE, so a RETRYING message posted to mHandler is
	 * handled by the PLAY_FROM_SNOOZE case.
	 */
	public static final int RETRYING = 12; /* internal to the Service */
	public static final int PLAY_FROM_SNOOZE = 12; /* internal to the Service */
	/**
	 * Number of retries allowed after failed status checks when the "retryCount" preference is
	 * unset.
	 */
	private static final int DEFAULT_RETRY_COUNT = 5;
	/**
	 * Milliseconds the status checker sleeps between CHECK_STATUS messages.
	 */
	private static final int RETRY_TIME = 5 * 1000;
	private static final String TAG = "AndroRadioService";

	/**
	 * Snooze length in minutes used when the "snoozeTime" preference is unset; snooze() multiplies
	 * it by 60 * 1000, so 5 gives 300,000 ms.
	 */
	public static final int DEFAULT_SNOOZE = 5;
	private String mRadioURL;
	private String mRadioName;
	private String mImgPath;
	/**
	 * Remaining automatic restarts. It is static like the player, reloaded from preferences on
	 * each new play request and on each successful start, and set to 0 by any stop.
	 */
	private static int retry_count;

	GoogleAnalyticsTracker mTracker; // Google Analaytics tracker instance.
	/**
	 * Countdown for the sleep timer; setShutdownTimer cancels the old one before making a new one.
	 */
	private CountDownTimer mDelayTimer;
	/**
	 * Held only while the "wakelock" preference is on; released in takeWakeLock when the setting
	 * is turned off, and in onDestroy.
	 */
	private PowerManager.WakeLock mWakelock;
	/** Manages notification display and removal */
	private Notifications mNotifications;
	/** The name of the SharedPreference which is has all the applicationwide variables */
	private String mServiceName;
	private AudioManager audioControl;
	/**
	 * Background thread that posts CHECK_STATUS while play is requested. It is null when no
	 * checker is running, which lets startStatusChecker create a new one.
	 */
	private Thread statusCheckerThread;
	private final CallStateListener mCallStateListener = new CallStateListener();

	/**
	 * Static, so one player is shared by every instance of the service; onDestroy calls destroy on
	 * it.
	 */
	private static PlayerSwitcher myMediaPlayer = new PlayerSwitcher();

	/**
	 * Whether the user wants audio. It is volatile because the status checker and play worker
	 * threads read it while binder and handler code writes it.
	 */
	private static volatile boolean mRequestPlay = false;

	/**
	 * Kept in a field because SharedPreferences holds registered listeners weakly. Only the
	 * "wakelock" key triggers takeWakeLock, which re-reads the setting.
	 */
	OnSharedPreferenceChangeListener mSharedPrefListener = new OnSharedPreferenceChangeListener()
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
		{
			if ("wakelock".equals(key))
			{
				// Wakelock setting changed
				takeWakeLock();
			}
		}
	};

	/**
	 * Clients registered through the binder. updateStatus and updateAllTimerIndicators broadcast
	 * to them, and onDestroy kills the list.
	 */
	final RemoteCallbackList<IMediaServiceCallback> mCallbacks = new RemoteCallbackList<IMediaServiceCallback>();

	/**
	 * Play and stop calls here set mRequestPlay and the notification at once, then hand the player
	 * work to mHandler through requestPlay and requestStop.
	 */
	private final IMediaService.Stub mBinder = new IMediaService.Stub()
	{

		@Override
		public String getRadioName()
		{
			return mRadioName;
		}

		/**
		 * play()
		 * @see IMediaService
		 */
		@Override
		public void play(String name, String URL, String path)
		{

			// The flag is set first so that the PLAY message and the checker started by
			// requestPlay both see that play is wanted.
			mRequestPlay = true;
			mRadioName = name;
			mRadioURL = URL;
			mImgPath = path;
			mNotifications.update(mRadioName, getString(R.string.loadingTitle), mImgPath, mRequestPlay);

			// Each new station gets a fresh retry budget, for example 5 when the preference is
			// unset.
			retry_count = getSharedPreferences(getString(R.string.sharedPreferenceFile), 0).getInt("retryCount", DEFAULT_RETRY_COUNT);

			if (statusCheckerThread != null)
			{
				// The interrupted checker ends on its own; the request below starts a new one.
				statusCheckerThread.interrupt();
				statusCheckerThread = null;
			}

			Analytics.getInstance(getApplication()).trackEvent("Service", "play", "" + mRadioName, 1);
			requestPlay();

		}

		/**
		 * stop()
		 * @see IMediaService
		 */
		@Override
		public void stop()
		{
			// Because the flag is cleared before requestStop runs, a STARTED_PLAYING that arrives
			// later stops the player again.
			mRequestPlay = false;
			mNotifications.update(mRadioName, getString(R.string.stopped), mImgPath, mRequestPlay);

			Analytics.getInstance(getApplication()).trackEvent("Service", "stop", "" + mRadioName, 1);
			requestStop();
		}

		/**
		 * isPlaying()
		 * @see IMediaService
		 */
		@Override
		public boolean isPlaying()
		{
			return mRequestPlay;
		}

		/**
		 * snooze()
		 * Only delay for a short time..
		 * 
		 * @see IMediaService
		 */
		@Override
		public void snooze()
		{
			Analytics.getInstance(getApplication()).trackEvent("Alarm", "snooze", "" + mRadioName, 1);

			// requestStop removes any SHOW_SNOOZE and RETRYING still pending, so repeated snoozes
			// replace each other rather than pile up.
			requestStop();

			int snoozeTime = getSharedPreferences(getString(R.string.sharedPreferenceFile), 0).getInt("snoozeTime", DEFAULT_SNOOZE);
			// With snoozeTime 5, both delays are 5 * 60 * 1000 = 300,000 ms. The snooze screen
			// then shows again, and the second message, value 12, reaches the PLAY_FROM_SNOOZE
			// case, which sets the play flag and plays the last station again.
			mHandler.sendEmptyMessageDelayed(SHOW_SNOOZE, snoozeTime * 60 * 1000);
			mHandler.sendEmptyMessageDelayed(MediaService.RETRYING, snoozeTime * 60 * 1000);
		}

		@Override
		public void closingUI()
		{
			Analytics.getInstance(getApplication()).trackEvent("Service", "CloseUI", "" + mRadioName, isPlaying() ? 1 : 2);
			if (!mRequestPlay)
			{
				// The UI is closing and nothing is playing: shut the service down.
				Log.i(TAG, "closing service");
				mHandler.sendEmptyMessage(CLOSE);
			}
		}

		@Override
		public void registerCallback(IMediaServiceCallback cb) throws RemoteException
		{
			// Null callbacks are ignored rather than registered.
			if (cb != null)
				mCallbacks.register(cb);
		}

		@Override
		public void unregisterCallback(IMediaServiceCallback cb) throws RemoteException
		{
			if (cb != null)
				mCallbacks.unregister(cb);
		}

		@Override
		public void setTimer(long value) throws RemoteException
		{
			// A value of 0 or less cancels any running countdown and clears the timer display.
			setShutdownTimer(value);
		}

	};

	/** @see android.app.Service#onCreate */
	@Override
	public void onCreate()
	{
		Log.i(TAG, "onCreate");

		// Init GoogleAnalytics
		Analytics.getInstance(getApplication()).trackPageView("/serviceStart");

		// Must exist before the update below and before any binder call, since those update it
		// directly.
		mNotifications = new Notifications(this);

		audioControl = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		mRadioName = null;
		mRadioURL = null;
		mImgPath = null;
		mServiceName = getString(R.string.sharedPreferenceFile);

		Notification notification = mNotifications.update(getString(R.string.noSelectedRadio), getString(R.string.chooseRadio), mImgPath, mRequestPlay);
		// Going foreground right away with a placeholder notification keeps the service in the
		// foreground for its whole life; onDestroy calls stopForeground.
		startForeground(Notifications.NOTIFICATION_ID, notification);

		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Call-state changes pause and resume the player; onDestroy unregisters with LISTEN_NONE.
		telMgr.listen(mCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		SharedPreferences preferences = getSharedPreferences(getString(R.string.sharedPreferenceFile), 0);
		preferences.registerOnSharedPreferenceChangeListener(mSharedPrefListener);
		// Applies the current wakelock setting once; later changes arrive through
		// mSharedPrefListener.
		takeWakeLock();

		// Routes hardware media button events to RemoteControlReceiver; onDestroy undoes this with
		// an equal ComponentName.
		audioControl.registerMediaButtonEventReceiver(new ComponentName(this, RemoteControlReceiver.class.getCanonicalName()));
	}

	/**
	 * takeWakeLock
	 * Acquires a wake lock while streaming if the "wakelock" setting is
	 * enabled, otherwise releases any wake lock held.
	 */
	@SuppressLint("Wakelock")
	private void takeWakeLock()
	{
		// The setting is read fresh on each call, so the same method either takes or releases the
		// lock depending on its current value.
		boolean useWakeLock = getSharedPreferences(getString(R.string.sharedPreferenceFile), 0).getBoolean("wakelock", false);
		if (useWakeLock)
		{
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, as well as the CPU.
			mWakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "AndroRadio when streaming");
			mWakelock.acquire();
		}
		else
		{
			if (mWakelock != null)
			{
				mWakelock.release();
				mWakelock = null;
			}
		}
	}

	/**
	 * onStartCommand forwards the intent to handleStart().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		handleStart(intent, startId);
		// Not sticky: if the system kills the service, it is not restarted with a null intent, so
		// handleStart only sees intents that were actually sent.
		return Service.START_NOT_STICKY;
	}

	/**
	 * handle the START command.
	 * 
	 * Reads the control extras of the intent and acts upon them.
	 * 
	 * @param intent
	 * @param startId
	 * 
	 */
	private void handleStart(Intent intent, int startId)
	{

		SharedPreferences preferences = getSharedPreferences(getString(R.string.sharedPreferenceFile), 0);
		Log.i(TAG, "onStart");

		// Gathers the play decision from the playstop extra, the PLAY action and next/prev, then
		// acts on it once near the end.
		Boolean startPlaying = false;

		// Close stops playback and posts CLOSE, but the rest of the intent is still processed
		// before the service stops.
		if (intent.hasExtra("close"))
		{
			Log.i(TAG, "CTL_CLOSE");
			requestStop();
			mHandler.sendEmptyMessage(CLOSE);
		}

		if (intent.hasExtra("timer"))
		{
			Log.i(TAG, "CTL_TIMER");
			int hours = preferences.getInt("TimerHours", 0);
			int minutes = preferences.getInt("TimerMinutes", 10);

			// Example: TimerHours 1 and TimerMinutes 30 give 3,600,000 + 1,800,000 = 5,400,000 ms.
			// With neither preference set, the defaults give 10 minutes, 600,000 ms.
			int value = hours * 3600 * 1000;
			value += minutes * 60 * 1000;

			// A total of zero leaves any running timer untouched.
			if (value > 0)
			{
				setShutdownTimer(value);
			}
		}

		if (intent.hasExtra("playstop"))
		{
			Log.i(TAG, "CTL_PLAYSTOP");
			Analytics.getInstance(getApplication()).trackEvent("Notification", "playstop", "" + mRadioName, 1);
			if (mRequestPlay)
			{
				Log.i(TAG, "stop");
				requestStop();
				// Returning skips the rest of the intent, including the widget update at the end;
				// the UPDATE_WIDGET_STOP posted by requestStop refreshes the widgets instead.
				return;
			}
			else
			{
				Log.i(TAG, "play");
				startPlaying = true;
			}
		}
		else
		{
			Log.i(TAG, "no CTL_PLAYSTOP found!");
		}
		// No flag - but the action can be play...
		if ("com.cylelia.androradio.PLAY".equals(intent.getAction()))
		{
			startPlaying = true;
		}

		// Both extras are needed; a name alone or a URL alone is ignored and the current station
		// is kept.
		if (intent.hasExtra("radioName") && intent.hasExtra("radioURL"))
		{
			mRadioName = intent.getStringExtra("radioName");
			mRadioURL = intent.getStringExtra("radioURL");
		}

		if (intent.hasExtra("imgPath"))
		{
			mImgPath = intent.getStringExtra("imgPath");
		}

		if (intent.hasExtra("volume"))
		{

			// -1 marks a missing value and leaves the volume alone.
			int volume = intent.getIntExtra("volume", -1);
			if (volume != -1)
			{
				audioControl.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
			}

		}

		if (intent.hasExtra("next"))
		{
			Log.i(TAG, "CTL_NEXT");
			Analytics.getInstance(getApplication()).trackEvent("Widget", "next", "" + mRadioName, 1);
			// The result replaces any earlier play decision. It is true whenever the station list
			// is non-empty and false otherwise, even if playstop had asked to play.
			startPlaying = requestNext(mRadioName);
		}

		if (intent.hasExtra("prev"))
		{
			Log.i(TAG, "CTL_PREV");
			Analytics.getInstance(getApplication()).trackEvent("Widget", "prev", "" + mRadioName, 1);
			// When both next and prev are present, prev starts from the station that next just
			// picked.
			startPlaying = requestPrev(mRadioName);
		}

		if (startPlaying)
		{
			Log.i(TAG, "startPlaying");
			// A fresh retry budget for the play that follows.
			retry_count = preferences.getInt("retryCount", DEFAULT_RETRY_COUNT);
			if (intent.hasExtra("fromAlarm"))
				Analytics.getInstance(getApplication()).trackEvent("Alarm", "play", "" + mRadioName, 1);
			else
				Analytics.getInstance(getApplication()).trackEvent("Widget", "play", "" + mRadioName, 1);

			mRequestPlay = true;
			mNotifications.update(mRadioName, getString(R.string.loadingTitle), mImgPath, mRequestPlay);
			requestPlay();
		}

		if (intent.hasExtra("fromAlarm"))
		{
			/* Show the snooze screen if enabled */
			boolean snooze = preferences.getBoolean("useSnooze", true);
			if (snooze)
			{
				// Sent with no delay, so the snooze screen appears as soon as the alarm intent is
				// handled.
				mHandler.sendEmptyMessage(SHOW_SNOOZE);
			}

		}

		// Widgets receive the current station and play flag after every intent handled here,
		// except a playstop that stopped playback.
		WidgetProvider.updateWidgets(this, mRequestPlay, mRadioName, mRadioURL, mImgPath);

	}

	/**
	 * @see android.app.Service#onDestroy
	 */
	@Override
	public void onDestroy()
	{
		Analytics.getInstance(getApplication()).dispatch();
		Analytics.getInstance(getApplication()).stopSession();

		if (mWakelock != null)
		{
			mWakelock.release();
			mWakelock = null;
		}

		Log.i(TAG, "onDestroy");
		try
		{
			// Reuses the binder's stop, so the flag, notification and player stop follow the same
			// path as a client stop.
			mBinder.stop();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		getSharedPreferences(getString(R.string.sharedPreferenceFile), 0).unregisterOnSharedPreferenceChangeListener(mSharedPrefListener);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mCallStateListener, PhoneStateListener.LISTEN_NONE);
		mNotifications.dismiss();
		myMediaPlayer.destroy();
		// A new but equal ComponentName matches the one registered in onCreate.
		audioControl.unregisterMediaButtonEventReceiver(new ComponentName(this, RemoteControlReceiver.class.getCanonicalName()));

		// Kill all callbacks too...
		mCallbacks.kill();

		// Passing true also removes the foreground notification.
		stopForeground(true);

	}

	/**
	 * @see android.app.Service#onBind
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		Log.i("MediaService", "onBind");
		// Only an intent whose action is the IMediaService class name receives the binder; any
		// other bind receives null.
		return IMediaService.class.getName().equals(intent.getAction()) ? mBinder : null;
	}

	/** Updates the status of the play to all callbacks */
	private void updateStatus(int status)
	{
		// beginBroadcast and finishBroadcast must stay paired and must not overlap with another
		// broadcast on mCallbacks.
		final int N = mCallbacks.beginBroadcast();
		for (int i = 0; i < N; i++)
		{
			try
			{
				mCallbacks.getBroadcastItem(i).playStatus(status);
			}
			catch (RemoteException e)
			{
				// The RemoteCallbackList will take care of removing
				// the dead object for us.
			}
		}
		mCallbacks.finishBroadcast();
	}

	/**
	 * @param todo
	 * @param value
	 * Sends the timer value to all callbacks and updates the notification.
	 * Returns true if any callback is registered.
	 *  */
	private boolean updateAllTimerIndicators(long value, int todo)
	{
		final int N = mCallbacks.beginBroadcast();
		for (int i = 0; i < N; i++)
		{
			try
			{
				mCallbacks.getBroadcastItem(i).timerStatus(value);
			}
			catch (RemoteException e)
			{
				// The RemoteCallbackList will take care of removing
				// the dead object for us.
			}
		}
		mCallbacks.finishBroadcast();

		/* Update notification bar */
		String todoString;
		// The callers shown here only ever pass STOP, so the notification reads as a stop
		// countdown.
		if (todo == PLAY) todoString = getString(R.string.playTimer);
		else todoString = getString(R.string.stopTimer);

		if (mRadioName != null)
		{
			// A positive value appends the timer text and the formatted remaining time to the
			// station name; 0 or -1 clears that suffix.
			if (value > 0)
			{
				mNotifications.update("" + mRadioName, " (" + todoString + " " + Misc.millisecondsToString(value, true) + ")", mImgPath, mRequestPlay);
			}
			else
			{
				mNotifications.update("" + mRadioName, "", mImgPath, mRequestPlay);
			}
		}

		// onFinish uses this to tell whether any UI is still registered; with no callbacks, it
		// closes the service.
		return N > 0;
	}

	private void requestPlay()
	{
		requestPlay(0);
	}

	private void requestPlay(int delay)
	{
		vibrate("vibrateOnPlay", 1);
		// Without a URL no PLAY is sent, but the status checker is still started.
		if (mRadioURL != null)
			mHandler.sendMessageDelayed(mHandler.obtainMessage(PLAY), delay);
		startStatusChecker();

	}

	private void requestStop()
	{
		mRequestPlay = false;
		// No retries remain after a stop; the next play reloads the count from preferences.
		retry_count = 0;
		if (statusCheckerThread != null)
		{
			statusCheckerThread.interrupt();
			statusCheckerThread = null;
		}
		// A snooze still waiting to play again is dropped too.
		mHandler.removeMessages(SHOW_SNOOZE);
		mHandler.removeMessages(RETRYING);
		// STOP and UPDATE_WIDGET_STOP are posted, so the player stop and widget refresh happen on
		// the handler thread after this returns.
		mHandler.sendEmptyMessage(STOP);
		mHandler.sendEmptyMessage(UPDATE_WIDGET_STOP);
	}

	private boolean requestNext(String current)
	{
		boolean found = false; // Found the current one, so use the next.
		boolean ok = false;

		// Rows of the current station list. A null cursor or an empty list returns false and
		// leaves the station unchanged.
		Cursor c = CursorTools.getCurrentListCursor(this);
		if (c != null)
		{

			if (c.getCount() == 0) c.close();
			else
			{
				int columnIndexName = c.getColumnIndexOrThrow("name");
				int columnIndexStreamUrl = c.getColumnIndexOrThrow("streamUrl");
				int columnIndexImagePath = c.getColumnIndexOrThrow("image");

				// With a null or empty current name the search is skipped, and the first row is
				// chosen below.
				if (current != null && current.length() > 0)
				{
					// Move to current, then next..
					while (c.moveToNext())
					{
						// The row after the match is the next station; if the match was the last
						// row, the loop ends with the name unchanged.
						if (found)
						{
							mRadioName = c.getString(columnIndexName);
							mRadioURL = c.getString(columnIndexStreamUrl);
							mImgPath = FileTools.getAbsolutePath(getApplicationContext(), c.getString(columnIndexImagePath));
							break;
						}

						if (current.equals(c.getString(columnIndexName)))
						{
							found = true;
						}
					}
				}

				// Wraps to the first row when the current name was not found, or when it was found
				// on the last row so that mRadioName still equals it. Example with A, B, C:
				// current B gives C, and current C gives A.
				if (!found || mRadioName.equalsIgnoreCase(current))
				{
					c.moveToFirst();
					mRadioName = c.getString(columnIndexName);
					mRadioURL = c.getString(columnIndexStreamUrl);
					mImgPath = FileTools.getAbsolutePath(getApplicationContext(), c.getString(columnIndexImagePath));
				}

				c.close();
				ok = true;

			}
		}

		return ok;
	}

	private boolean requestPrev(String current)
	{
		boolean found = false; // Found the current one, so use the previous.
		boolean ok = false;

		Cursor c = CursorTools.getCurrentListCursor(this);

		if (c != null)
		{
			if (c.getCount() == 0) c.close();
			else
			{
				int columnIndexName = c.getColumnIndexOrThrow("name");
				int columnIndexStreamUrl = c.getColumnIndexOrThrow("streamUrl");
				int columnIndexImagePath = c.getColumnIndexOrThrow("image");

				// The scan runs backwards from the last row, so the row visited after the match is
				// the previous station.
				c.moveToLast();

				// Unlike requestNext, an empty name is still searched for.
				if (current != null)
				{
					// Move to current, then previous..
					do
					{
						if (found)
						{
							mRadioName = c.getString(columnIndexName);
							mRadioURL = c.getString(columnIndexStreamUrl);
							mImgPath = FileTools.getAbsolutePath(getApplicationContext(), c.getString(columnIndexImagePath));
							break;
						}

						if (current.equals(c.getString(columnIndexName)))
						{
							found = true;
						}
					}
					while (c.moveToPrevious());
				}

				// Wraps to the last row when nothing matched or when the match was the first row.
				// Example with A, B, C: current B gives A, and current A gives C.
				if (!found || mRadioName.equalsIgnoreCase(current))
				{
					c.moveToLast();
					mRadioName = c.getString(columnIndexName);
					mRadioURL = c.getString(columnIndexStreamUrl);
					mImgPath = FileTools.getAbsolutePath(getApplicationContext(), c.getString(columnIndexImagePath));
				}

				c.close();
				ok = true;
			}
		}
		return ok;
	}

	private void startStatusChecker()
	{
		// At most one checker is started; an existing one keeps running and serves the new
		// request.
		if (statusCheckerThread == null)
		{
			Runnable statusRunnable = new Runnable()
			{
				public void run()
				{
					// Ends on its own once play is no longer requested. An interrupt ends it at
					// once; the field is cleared only while it still names this checker, so that
					// the next request can start a new one.
					while (mRequestPlay)
					{
						try
						{
							// While play is requested, the first check arrives 5,000 ms after the
							// start and then every 5,000 ms until play stops.
							Thread.sleep(RETRY_TIME);
							mHandler.sendEmptyMessage(CHECK_STATUS);
						}
						catch (InterruptedException e)
						{
							break;
						}

					}
					if (statusCheckerThread == Thread.currentThread())
						statusCheckerThread = null;
				}
			};

			statusCheckerThread = new Thread(statusRunnable);
			statusCheckerThread.start();
		}
	}

	private void vibrate(String prefString, int times)
	{
		SharedPreferences preferences = getSharedPreferences(getString(R.string.sharedPreferenceFile), 0);
		// The preference defaults to true, so vibration is on unless the user turned it off.
		boolean vibrate = preferences.getBoolean(prefString, true);

		if (vibrate)
		{
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

			// A single 50 ms pulse. Otherwise the pattern waits 50, vibrates 50, waits 50 and
			// vibrates 50, giving two short pulses with no repeat.
			if (times == 1) v.vibrate(50);
			else v.vibrate(new long[] { 50, 50, 50, 50 }, -1);

		}
	}

	private void setShutdownTimer(long value)
	{
		// Any running countdown is cancelled first, so only one timer exists at a time.
		if (mDelayTimer != null) mDelayTimer.cancel();
		if (value > 0)
		{
			try
			{
				Analytics.getInstance(getApplication()).trackEvent("Service", "setTimer", "" + mRadioName, (int) value);
			}
			catch (Exception e)
			{
				// Analytics failures are ignored.
			}
			// Sleep
			mDelayTimer = new CountDownTimer(value, 1000)
			{
				@Override
				public void onTick(long millisUntilFinished)
				{
					// Called about once a second with the remaining milliseconds, for the
					// callbacks and the notification.
					updateAllTimerIndicators(millisUntilFinished, STOP);
				}

				@Override
				public void onFinish()
				{
					// -1 clears the timer display, and the return value tells whether any UI is
					// registered.
					boolean uiIsOpen = updateAllTimerIndicators(-1, STOP);
					requestStop();

					if (!uiIsOpen)
					{
						Log.i(TAG, "closing service");
						mHandler.sendEmptyMessage(CLOSE);
					}
				}
			}.start();
		}
		else
		{
			// Zero or a negative value only clears the countdown shown to clients and in the
			// notification.
			updateAllTimerIndicators(0, STOP);
		}
	}

	/**
	 * Handler
	 * 
	 * The message handler is the basic class that executes all the tasks. The
	 * Idea is to spawn threads/tasks and forget about them, as those tasks
	 * will report back later.
	 */
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{

			// Runs on the looper of the thread that created the service, because the Handler was
			// built without an explicit looper.
			switch (msg.what)
			{

				case UPDATE_WIDGET_STOP:
					// Widgets are only told that playback stopped.
					WidgetProvider.updateWidgets(getApplicationContext(), false);
					break;

				case STARTED_PLAYING:
					// A start report that arrives after a stop was requested is undone at once.
					if (mRequestPlay == false) /* false = pause/stop requested */
					{
						/* remove retries */
						retry_count = 0;

						// Stop again.
						myMediaPlayer.stop();
						break;
					}
					else
					{
						SharedPreferences settings = getSharedPreferences(mServiceName, 0);
						SharedPreferences.Editor editor = settings.edit();

						editor.putString("radioName", mRadioName);
						editor.putString("radioURL", mRadioURL);
						editor.putString("imgPath", mImgPath);
						// Each successful start saves the station under radioName, radioURL and
						// imgPath as the last one played.
						editor.commit();

						// A successful start restores the full retry budget for later drop-outs.
						retry_count = settings.getInt("retryCount", DEFAULT_RETRY_COUNT);
						updateStatus(STARTED_PLAYING);
						if (mRadioName != null)
						{
							mNotifications.update(mRadioName, getString(R.string.PlayingTitle), mImgPath, mRequestPlay);
						}
					}
					// falls through to update the widgets
				case UPDATE_WIDGET_PLAY:
					WidgetProvider.updateWidgets(getApplicationContext(), true);
					break;

				case PLAY_FAILED:
					mNotifications.update(mRadioName, getString(R.string.connectionError), mImgPath, mRequestPlay);
					updateStatus(PLAY_FAILED);

					break;

				// setShutdownTimer(0) cancels any sleep timer, so stopping also ends the
				// countdown.
				case STOP:
					retry_count = 0;
					setShutdownTimer(0);
					myMediaPlayer.stop();
					updateStatus(STOP);
					break;

				case CLOSE:
					if (mDelayTimer != null)
					{
						mDelayTimer.cancel();
					}
					updateStatus(CLOSE);

					// stopSelf leads to onDestroy, which releases the listeners, the player and
					// the callbacks.
					stopSelf();
					break;

				case BUFFERING:
					Toast.makeText(getApplicationContext(), R.string.buffering, Toast.LENGTH_LONG).show();
					break;

				case CHECK_STATUS:
					Log.i(TAG, "Checking status requested play:" + mRequestPlay);
					// Check if it is still playing, if not retry it again.
					if (mRequestPlay)
					{
						boolean playing = myMediaPlayer.isPlaying();
						boolean preparing = myMediaPlayer.isPreparing();

						if (playing || preparing) // If it is still playing or preparing (buffering), do nothing...
						{
							break;
						}
						else
						{
							updateStatus(RETRYING);
							mNotifications.update(mRadioName, getString(R.string.retrying2), mImgPath, mRequestPlay);

							// Post-decrement: with 5 retries, the first failure tests 5, leaves 4
							// and the toast shows 5. After five failures the count reaches 0, and
							// the next failure takes the else branch.
							if (retry_count-- > 0)
							{
								Toast.makeText(getApplicationContext(), getString(R.string.retrying, "" + (retry_count + 1)), Toast.LENGTH_LONG).show();
								requestPlay();

							}
							else
							{
								vibrate("vibrateOnError", 2);

								// Stop the service
								Log.i(TAG, "closing service");
								// CLOSE is only queued, so the notification and the PLAY_FAILED
								// status below still go out before the handler closes the service.
								mHandler.sendEmptyMessage(CLOSE);

								mNotifications.update(mRadioName, getString(R.string.connectionError), mImgPath, mRequestPlay);
								updateStatus(PLAY_FAILED);

								// Clearing the flag ends the status checker loop.
								mRequestPlay = false;
							}
						}
					}
					break;

				case SHOW_SNOOZE:

					try
					{
						// FLAG_ACTIVITY_NEW_TASK is required because a service context has no
						// activity task to start into.
						Intent snoozeIntent = new Intent(getApplicationContext(), Snooze.class);
						snoozeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(snoozeIntent);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					break;

				case PLAY_FROM_SNOOZE:
					mRequestPlay = true;
					// Marks play as requested and shows the loading text using the station fields
					// that are already set.
					mNotifications.update(mRadioName, getString(R.string.loadingTitle), mImgPath, mRequestPlay);
					// falls through to PLAY

				case PLAY:
					// A PLAY queued before a stop is dropped here.
					if (mRequestPlay)
					{
						Runnable playRunnable = new Runnable()
						{
							@Override
							public void run()
							{
								// Checked again on the worker thread, because a stop may arrive
								// before the thread runs.
								if (mRequestPlay)
								{
									// The player receives mHandler so it can report back; a false
									// return is turned into PLAY_FAILED here.
									if (!myMediaPlayer.play(getApplicationContext(), mRadioURL, mHandler))
									{
										// Something went wrong with the play...
										mHandler.sendEmptyMessage(PLAY_FAILED);
									}
								}
							}

						};
						// Each PLAY starts its own short-lived thread.
						new Thread(playRunnable).start();
					}
					break;

				default:
					super.handleMessage(msg);
			}
		}
	};

	/**
	 * Pauses the shared player while a call rings or is active, and resumes it when the line goes
	 * idle; mRequestPlay is not changed.
	 */
	private class CallStateListener extends PhoneStateListener
	{

		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			super.onCallStateChanged(state, incomingNumber);
			switch (state)
			{
				case TelephonyManager.CALL_STATE_IDLE:
					myMediaPlayer.unpause();
					break;

				case TelephonyManager.CALL_STATE_OFFHOOK:
					myMediaPlayer.pause();
					break;

				case TelephonyManager.CALL_STATE_RINGING:
					myMediaPlayer.pause();
					break;

				default:
					break;
			}

		}
	}
}
