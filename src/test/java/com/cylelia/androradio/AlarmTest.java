/*
 * Robolectric tests of radio alarms from end to end. They cover adding an alarm from a radio's
 * context menu, listing and editing it, firing it with snooze and dismiss, switching it off and
 * deleting it, and nextTime on its own. Host.start and Host.stop run around each app-level test. A
 * shadow AlarmManager shows what Alarm.schedule has set. Alarms are added at 07:30 through the
 * real SetAlarm screen.
 */
package com.cylelia.androradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cylelia.androradio.locale.RadioPicker;
import com.cylelia.androradio.menus.MainMenu;
import com.cylelia.androradio.menus.RadioSelectedMenu;
import com.cylelia.deskclock.Alarm;
import com.cylelia.deskclock.AlarmClock;
import com.cylelia.deskclock.SetAlarm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the app's AlarmManager, used to read scheduled alarms and to fire them.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	/**
	 * The launched main activity, from which menus are clicked and started intents are read.
	 */
	private RadioSelector main;

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	private void start() throws Exception {
		Host.start();
		main = Host.launch();
		Host.chooseLists("English");
	}

	/** Context menu, Add alarm, 07:30, saved. */
	private void addAlarm(String radio) throws Exception {
		Host.contextMenu(main, radio, RadioSelectedMenu.CREATE_ALARM);
		// SetAlarm is built from the intent the context menu started, so it carries that radio's
		// extras.
		SetAlarm set = Robolectric.buildActivity(SetAlarm.class, shadowOf(main).getNextStartedActivity()).setup().get();
		set.onPreferenceTreeClick(set.getPreferenceScreen(), set.findPreference("time"));
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(7, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the dialog's queued work so onTimeSet has updated the summary before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("07:30", set.findPreference("time").getSummary());
		assertEquals(radio, set.findPreference("radio").getSummary());
		set.findViewById(R.id.alarm_save).performClick();
	}

	private AlarmClock alarmList() {
		shadowOf(main).clickMenuItem(MainMenu.LAUNCH_ALARMLIST);
		return Robolectric.buildActivity(AlarmClock.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static long next(int hour, int minutes, int days, Calendar now) {
		return Alarm.nextTime(hour, minutes, days, now);
	}

	@Test
	public void anAlarmAddedFromTheContextMenuIsListedAndScheduledAndItsRadioCanBeChanged() throws Exception {
		start();
		addAlarm("Harbor Jazz");
		ListView list = (ListView) alarmList().findViewById(R.id.alarms_list);
		View row = Host.row(list, "07:30");
		assertEquals("Harbor Jazz", ((TextView) row.findViewById(R.id.label)).getText().toString());
		assertTrue(((CheckBox) row.findViewById(R.id.clock_onoff)).isChecked());
		// A one-off 07:30 alarm is expected at the time nextTime gives from now.
		assertEquals(next(7, 30, 0, Calendar.getInstance()), alarms.getNextScheduledAlarm().triggerAtTime);

		// a tap edits it; the radio preference picks another radio
		list.performItemClick(row, 0, list.getItemIdAtPosition(0));
		// The tap started SetAlarm with the row's id, so this edits the stored alarm rather than a
		// new one.
		SetAlarm edit = Robolectric.buildActivity(SetAlarm.class, shadowOf(main).getNextStartedActivity()).setup().get();
		edit.onPreferenceTreeClick(edit.getPreferenceScreen(), edit.findPreference("radio"));
		ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		RadioPicker picker = Robolectric.buildActivity(RadioPicker.class, pick.intent).setup().get();
		ListView radios = (ListView) picker.findViewById(android.R.id.list);
		View morning = Host.row(radios, "Morning News");
		radios.performItemClick(morning, radios.indexOfChild(morning), 0);
		picker.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_save));
		// Hands the picker's result code and intent to SetAlarm's onActivityResult directly.
		shadowOf(edit).callOnActivityResult(pick.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("Morning News", edit.findPreference("radio").getSummary());
	}

	@Test
	public void theAlarmPlaysItsRadioAndShowsSnoozeWhichPlaysItAgainLaterOrDismissesIt() throws Exception {
		start();
		addAlarm("Harbor Jazz");
		// Sending the PendingIntent delivers the broadcast that AlarmReceiver handles.
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Host.deliverStarts();
		Host.idleUntil(() -> Host.playing(main) && "Harbor Jazz".equals(Host.binder.getRadioName()));
		// a one-off alarm turns itself off
		assertNull(alarms.getNextScheduledAlarm());

		Intent snoozeScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Once the alarm plays, a Snooze screen is expected to have been started.
		assertEquals(Snooze.class.getName(), snoozeScreen.getComponent().getClassName());
		Snooze snooze = Robolectric.buildActivity(Snooze.class, snoozeScreen).setup().get();
		snooze.findViewById(R.id.snoozeButton).performClick();
		Host.idleUntil(() -> !Host.binder.isPlaying());
		// Advances the main looper by the snooze length, after which playback is expected to
		// resume.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(MediaService.DEFAULT_SNOOZE));
		Host.idleUntil(() -> Host.binder.isPlaying() && Host.playing(main));

		snooze = Robolectric.buildActivity(Snooze.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		snooze.findViewById(R.id.dismissButton).performClick();
		Host.idleUntil(() -> !Host.binder.isPlaying());

		// a stop during a snooze holds after it
		Host.binder.snooze();
		Host.binder.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(MediaService.DEFAULT_SNOOZE));
		assertFalse(Host.binder.isPlaying());
	}

	@Test
	public void uncheckingTurnsAnAlarmOffAndDeleteRemovesIt() throws Exception {
		start();
		addAlarm("Quiet Hours");
		AlarmClock clock = alarmList();
		ListView list = (ListView) clock.findViewById(R.id.alarms_list);
		Host.row(list, "07:30").findViewById(R.id.clock_onoff).performClick();
		assertNull(alarms.getNextScheduledAlarm());
		// The switch-off is stored, not just shown: the row now reads as disabled.
		assertFalse(Alarm.get(app, list.getItemIdAtPosition(0)).enabled);

		Host.row(list, "07:30").findViewById(R.id.clock_onoff).performClick();
		// Switching it back on schedules it again, and only once.
		assertEquals(1, alarms.getScheduledAlarms().size());
		// Menu info for the first row, returned by the menu item, so onContextItemSelected gets
		// the row id a long press would give.
		ContextMenu.ContextMenuInfo first = new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		clock.onContextItemSelected(new RoboMenuItem(R.id.delete_alarm) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return first;
			}
		});
		// Delete refreshes the list, which is now empty, and cancels the schedule.
		assertEquals(0, list.getCount());
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void theNextTimeIsTodayIfStillAheadElseTheNextDayOrTheNextChosenDay() {
		Calendar wednesday8 = Calendar.getInstance();
		wednesday8.set(2026, Calendar.DECEMBER, 16, 8, 0, 0);
		Calendar at = (Calendar) wednesday8.clone();
		// nextTime zeroes seconds and milliseconds, so the expected time must too; set has already
		// made the seconds 0.
		at.set(Calendar.MILLISECOND, 0);

		at.set(Calendar.HOUR_OF_DAY, 9);
		// 09:00 is still ahead of 08:00, so the alarm falls on the same day.
		assertEquals(at.getTimeInMillis(), next(9, 0, 0, wednesday8));
		at.set(Calendar.HOUR_OF_DAY, 7);
		at.add(Calendar.DAY_OF_YEAR, 1);
		// 07:00 has passed, so the alarm falls on the next day at 07:00.
		assertEquals(at.getTimeInMillis(), next(7, 0, 0, wednesday8));
		at.add(Calendar.DAY_OF_YEAR, 4); // Monday 21st
		// With only Monday chosen (bit 0), the walk goes on from Thursday to Monday.
		assertEquals(at.getTimeInMillis(), next(7, 0, 1 << 0, wednesday8));
		// Wednesday is chosen but 07:00 has passed: Friday, the next chosen day
		at.add(Calendar.DAY_OF_YEAR, -3);
		assertEquals(at.getTimeInMillis(), next(7, 0, (1 << 2) | (1 << 4), wednesday8));
	}
}
