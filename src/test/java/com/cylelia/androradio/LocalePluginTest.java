/*
 * Tests the app's plugin screens for an automation host: RadioPicker edits a setting that names a
 * radio, RadioStopper returns a setting that stops playback, and a FIRE broadcast carrying either
 * setting's extras acts on it. fire plays the host's part by broadcasting the editor's extras to
 * the app's package, running the main looper so the receiver runs, then delivering the service
 * starts it made.
 */
package com.cylelia.androradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.cylelia.androradio.locale.RadioPicker;
import com.cylelia.androradio.locale.RadioStopper;
import com.cylelia.androradio.model.Radio;
import com.cylelia.androradio.tools.CursorTools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class LocalePluginTest {
	/**
	 * The host's action and extra names, used exactly as written.
	 */
	private static final String EDIT = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
	private static final String FIRE = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
	private static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	/** The Locale host fires a saved setting with the extras its editor returned. */
	private void fire(Intent setting) throws Exception {
		// Limiting the broadcast to the app's package sends it to the app's own receiver, with the
		// setting's extras copied in.
		app.sendBroadcast(new Intent(FIRE).setPackage(app.getPackageName()).putExtras(setting));
		// The receiver must run before deliverStarts, or there is no start to deliver.
		shadowOf(Looper.getMainLooper()).idle();
		Host.deliverStarts();
	}

	@Test
	public void theEditorsReturnARadioOrAStopThatFiringPlaysOrStops() throws Exception {
		Host.start();
		Host.launch();
		Radio radio = new Radio();
		// The 44-character name checks the blurb cut: only its first 40 characters are kept.
		radio.name = "The Long Night Of Radio On The Harbour Front";
		radio.url = RadioServer.BASE + "/streams/stream.mp3?long";
		CursorTools.createCustomRadio(app, radio);

		RadioPicker picker = Robolectric.buildActivity(RadioPicker.class, new Intent(EDIT)).setup().get();
		ListView radios = (ListView) picker.findViewById(android.R.id.list);
		View row = Host.row(radios, radio.name);
		radios.performItemClick(row, radios.indexOfChild(row), 0);
		// Saving goes through the menu_save options item, which sets the result read below.
		picker.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_save));
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent setting = shadowOf(picker).getResultIntent();
		assertEquals(radio.url, setting.getStringExtra("radioURL"));
		assertEquals("The Long Night Of Radio On The Harbour F", setting.getStringExtra(BLURB));
		fire(setting);
		Host.idleUntil(() -> radio.name.equals(Host.binder.getRadioName()) && Host.binder.isPlaying());

		RadioStopper stopper = Robolectric.buildActivity(RadioStopper.class, new Intent(EDIT)).setup().get();
		// The stopper is expected to set its result as soon as it is built, without any input.
		fire(shadowOf(stopper).getResultIntent());
		Host.idleUntil(() -> !Host.binder.isPlaying());

		// Any action other than the edit action must finish at once with RESULT_CANCELED.
		picker = Robolectric.buildActivity(RadioPicker.class, new Intent("some.other.ACTION")).setup().get();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}
}
