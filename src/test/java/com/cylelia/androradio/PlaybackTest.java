/*
 * Exercises playback end to end under Robolectric. Each test starts Host, launches the main
 * RadioSelector and picks radio lists, then taps radios, clicks controls or sends intents. It then
 * polls with Host.idleUntil until the screen, the notification or Host.binder reaches the expected
 * state. The field main is set only by start, so tap and playing need start to have run first.
 * Preferences are written before start wherever the app has to read them when it first plays.
 * tearDown stops Host after every test.
 */
package com.cylelia.androradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylelia.androradio.mediaplayer.PlayerSwitcher;
import com.cylelia.androradio.menus.MainMenu;
import com.cylelia.androradio.service.Notifications;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * The Robolectric application context, used for preferences, system services and broadcasts
	 * alike.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Stays null in tests that call Host.start directly instead of start, so those tests must not
	 * use tap or playing.
	 */
	private RadioSelector main;

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	/**
	 * Host must start before launch, and lists are chosen once the activity exists, so the grid
	 * has radios for tap to find.
	 */
	private void start(String... lists) throws Exception {
		Host.start();
		main = Host.launch();
		Host.chooseLists(lists);
	}

	private void tap(String radio) throws Exception {
		Host.tap(main, radio);
	}

	private boolean playing() {
		return Host.playing(main);
	}

	/**
	 * Reads whatever is posted under Notifications.NOTIFICATION_ID at the time of the call, so
	 * call it again after each state change rather than keeping an earlier Notification.
	 */
	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Notifications.NOTIFICATION_ID);
	}

	@Test
	public void aTappedRadioPlaysAndTheControlBarStopsIt() throws Exception {
		start("English");
		tap("Harbor Jazz");
		// Playback starts only after the player has connected, so a single idle is not enough; the
		// poll keeps running the looper until playing() holds.
		Host.idleUntil(this::playing);
		assertEquals("Harbor Jazz", main.getActionBar().getTitle());
		// the ad shown while a radio plays leaves the grid room for its cells
		GridView grid = (GridView) main.findViewById(R.id.GridView);
		// Height and child count mean something only after a layout pass; the count equal to the
		// child count shows every cell is laid out at once.
		Host.idleUntil(() -> !grid.isLayoutRequested());
		assertTrue(grid.getHeight() > 0);
		assertEquals(grid.getCount(), grid.getChildCount());
		assertEquals("Harbor Jazz", notification().extras.getString(Notification.EXTRA_TITLE));
		// actions[1] is the play/stop action: its icon is wstop_g while a radio plays and turns to
		// wplay_g once it stops.
		assertEquals(R.drawable.wstop_g, notification().actions[1].icon);
		View controlBar = main.findViewById(R.id.control_bar);
		assertEquals(View.VISIBLE, controlBar.getVisibility());

		controlBar.findViewById(R.id.stopButton).performClick();
		Host.idleUntil(() -> controlBar.getVisibility() == View.GONE);
		assertEquals(R.drawable.wplay_g, notification().actions[1].icon);
		// Stopping from the control bar hides the bar and also leaves the service not playing.
		assertFalse(Host.binder.isPlaying());
		// Android makes a service foreground only under a notification id other than 0
		assertNotEquals(0, shadowOf(Host.service.get()).getLastForegroundNotificationId());

		// once the service is gone, turning the wake lock setting on takes none
		Host.service.destroy();
		Host.service = null;
		// The latest wake lock is taken before the preference changes, so assertSame proves the
		// change created no new lock.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		prefs().edit().putBoolean("wakelock", true).commit();
		assertSame(lock, ShadowPowerManager.getLatestWakeLock());
	}

	@Test
	public void withTheBufferOnABufferedRadioPlaysFromTheStreamFileAndShowsItsProgress() throws Exception {
		// Buffering is switched on, with a size of 8192, before start so the service sees both
		// values on its first play.
		prefs().edit().putBoolean("useBuffer", true).putInt("bufferSize", 8192).commit();
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		start("Deutsch");
		// The listener is set only after start, so players.get(0) is the first player built for
		// Bergwelle.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		tap("Bergwelle");
		ProgressBar buffer = (ProgressBar) main.findViewById(R.id.bufferProgress);
		Host.idleUntil(() -> buffer.getVisibility() == View.VISIBLE && buffer.getProgress() > 0);
		Host.idleUntil(() -> playing() && players.size() > 0 && players.get(0).isReallyPlaying());
		// The player's source is not the server's stream URL, so the audio goes through the buffer
		// rather than straight to the network.
		assertFalse(DataSource.toDataSource(RadioServer.BASE + "/streams/stream.mp3?berg").equals(players.get(0).getDataSource()));

		main.findViewById(R.id.stopButton).performClick();
		Host.idleUntil(() -> buffer.getVisibility() == View.GONE);
	}

	@Test
	public void aFailingStreamIsRetriedRetryCountTimesThenReportedAsAConnectionError() throws Exception {
		// With a count of 2 the toasts count down from 2 to 1, and no "Retrying (3)" appears, so a
		// count of n gives exactly n retries.
		prefs().edit().putInt("retryCount", 2).commit();
		start("English");
		// chosen while another radio plays, and so while the status checker waits
		tap("Harbor Jazz");
		Host.idleUntil(this::playing);
		tap("Quiet Hours");
		// The wait ends once the main activity is finishing; the asserts after it show the
		// connection error in the subtitle and in the notification.
		Host.idleUntil(main::isFinishing);
		assertTrue(ShadowToast.showedToast("Retrying (2)…"));
		assertTrue(ShadowToast.showedToast("Retrying (1)…"));
		assertFalse(ShadowToast.showedToast("Retrying (3)…"));
		assertEquals("Connection error", main.getActionBar().getSubtitle());
		assertEquals("Connection error", notification().extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void theSleepTimerCountsDownAndStopsTheRadioAndTappingItCancelsIt() throws Exception {
		start("English");
		tap("Harbor Jazz");
		Host.idleUntil(this::playing);
		shadowOf(main).clickMenuItem(MainMenu.LAUNCH_TIMER);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) dialog.findViewById(R.id.hourPicker)).setValue(0);
		((NumberPicker) dialog.findViewById(R.id.minutesPicker)).setValue(1);
		// Hour 0 and minute 1 make a timer of 60 seconds.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted work, including the timer's first tick, which is what fills
		// timerTextView.
		shadowOf(Looper.getMainLooper()).idle();
		View timer = main.findViewById(R.id.timerIndicator);
		TextView left = (TextView) main.findViewById(R.id.timerTextView);
		// the first tick comes after whatever frames moved the clock: a minute, or just under
		String first = left.getText().toString();
		assertTrue(first, first.equals("Stops in 00:01:00") || first.equals("Stops in 00:00:59"));
		// After 30 seconds the countdown must still be under a minute; the further 31 seconds
		// carry it past 60, so playback stops and the indicator hides.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(left.getText().toString().startsWith("Stops in 00:00:"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		Host.idleUntil(() -> !Host.binder.isPlaying() && timer.getVisibility() == View.GONE);

		// the notification's timer button starts the saved timer; tapping the indicator cancels it
		tap("Harbor Jazz");
		Host.idleUntil(this::playing);
		// actions[0] is the timer action; it starts the timer that was last saved, the one minute
		// set above.
		notification().actions[0].actionIntent.send();
		// Host.deliverStarts runs on every poll, so the start that the pending intent causes is
		// handed on before the indicator is checked again.
		Host.idleUntil(() -> { Host.deliverStarts(); return timer.getVisibility() == View.VISIBLE; });
		timer.performClick();
		Host.idleUntil(() -> timer.getVisibility() == View.GONE);
		// 70 seconds is well past the one-minute timer, so a radio still playing afterwards shows
		// the tap on the indicator cancelled it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
		assertTrue(Host.binder.isPlaying());
	}

	@Test
	public void mediaButtonsTogglePlaybackAndPlayTheNextRadio() throws Exception {
		start("English");
		tap("Harbor Jazz");
		Host.idleUntil(this::playing);
		// The first press pauses and the second resumes the same radio; NEXT then moves to Morning
		// News, the radio after Harbor Jazz in the English list.
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		Host.idleUntil(() -> !Host.binder.isPlaying() && !playing());
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		Host.idleUntil(this::playing);
		assertEquals("Harbor Jazz", Host.binder.getRadioName());
		press(KeyEvent.KEYCODE_MEDIA_NEXT);
		Host.idleUntil(() -> "Morning News".equals(Host.binder.getRadioName()) && playing());
	}

	@Test
	public void settingsStoreATypedBufferSizeAndRefuseAnInvalidOne() {
		// Only preferences are touched here, so no Host is started.
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		Preference size = settings.findPreference("editBufferSize");
		// The listener is called as the screen would call it: "2048" is accepted and stored as an
		// int, while "12k" is refused with a toast and leaves the stored 2048.
		assertTrue(size.getOnPreferenceChangeListener().onPreferenceChange(size, "2048"));
		assertEquals(2048, prefs().getInt("bufferSize", 0));
		assertFalse(size.getOnPreferenceChangeListener().onPreferenceChange(size, "12k"));
		assertEquals("Invalid value", ShadowToast.getTextOfLatestToast());
		assertEquals(2048, prefs().getInt("bufferSize", 0));
	}

	@Test
	public void nextAndPreviousWrapAtTheEndsOfTheList() throws Exception {
		start("English");
		// The English list runs Harbor Jazz, Morning News, Quiet Hours: next from the last radio
		// wraps to the first, prev from the first wraps to the last.
		command("Quiet Hours", "next");
		assertEquals("Harbor Jazz", Host.binder.getRadioName());
		command("Harbor Jazz", "prev");
		assertEquals("Quiet Hours", Host.binder.getRadioName());
		command("Harbor Jazz", "next");
		assertEquals("Morning News", Host.binder.getRadioName());
	}

	@Test
	public void thePlayerStepsThroughAPlaylistAndPassesAFailingAlternative() throws Exception {
		// Only Host is started, with no activity, because the PlayerSwitcher is driven directly.
		Host.start();
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		PlayerSwitcher switcher = new PlayerSwitcher();
		Handler handler = new Handler(Looper.getMainLooper());
		String playlist = RadioServer.BASE + "/streams/news.pls";
		// Each play of news.pls takes the next entry, giving ?news, ?news2, then ?news again, so
		// the playlist wraps after its last entry.
		for (String entry : new String[] { "?news", "?news2", "?news" }) {
			assertTrue(switcher.play(app, playlist, handler));
			assertEquals(DataSource.toDataSource(RadioServer.BASE + "/streams/stream.mp3" + entry), players.get(players.size() - 1).getDataSource());
		}
		// The space-separated sources are tried in turn: gone.mp3 is passed over, play still
		// returns true, and the last player gets the ?alt stream.
		assertTrue(switcher.play(app, RadioServer.BASE + "/streams/gone.mp3 " + RadioServer.BASE + "/streams/stream.mp3?alt", handler));
		assertEquals(DataSource.toDataSource(RadioServer.BASE + "/streams/stream.mp3?alt"), players.get(players.size() - 1).getDataSource());
		// a buffered playlist's entries carry no prefix and play as they are
		assertTrue(switcher.play(app, "BP:" + playlist, handler));
		assertEquals(DataSource.toDataSource(RadioServer.BASE + "/streams/stream.mp3?news"), players.get(players.size() - 1).getDataSource());
		// a stopped player no longer counts as playing, paused before or not
		switcher.pause();
		switcher.stop();
		assertFalse(switcher.isPlaying());
	}

	/**
	 * Uses the file named by sharedPreferenceFile, so values written here are the ones the app
	 * reads.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences(app.getString(R.string.sharedPreferenceFile), Context.MODE_PRIVATE);
	}

	/**
	 * Sends the key as a media button broadcast to RemoteControlReceiver; idle runs the receiver
	 * and Host.deliverStarts then hands on what it started.
	 */
	private void press(int key) throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, RemoteControlReceiver.class)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
		shadowOf(Looper.getMainLooper()).idle();
		Host.deliverStarts();
	}

	/**
	 * Starts MediaService directly with the current radio name and a true "next" or "prev" flag.
	 * startCommand runs the service's start synchronously, so callers read binder.getRadioName()
	 * right after without idling.
	 */
	private void command(String current, String control) {
		Host.service.withIntent(new Intent(app, MediaService.class).putExtra("radioName", current)
				.putExtra("radioURL", "none").putExtra(control, true)).startCommand(0, 1);
	}
}
