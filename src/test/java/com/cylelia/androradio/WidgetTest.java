/*
 * Checks the three home screen widgets against a running service. A radio is played and stopped
 * first, so the widgets have a last radio to show. One widget of each kind is then placed through
 * the shadow AppWidgetManager and its buttons clicked. Every click starts the service, so each is
 * followed by Host.deliverStarts and a poll until the widgets or the binder show the result.
 */
package com.cylelia.androradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.cylelia.androradio.widget.WidgetReceiver1;
import com.cylelia.androradio.widget.WidgetReceiver2;
import com.cylelia.androradio.widget.WidgetReceiver3;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	/**
	 * Compares images by the resource id their drawable was created from.
	 */
	private static int shows(View widget, int view) {
		return shadowOf(((ImageView) widget.findViewById(view)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theWidgetsShowTheLastRadioAndPlayStopAndStepThroughTheList() throws Exception {
		Host.start();
		RadioSelector main = Host.launch();
		Host.chooseLists("English");
		Host.tap(main, "Morning News");
		Host.idleUntil(() -> Host.playing(main));
		// Stopping through the binder leaves Morning News as the last radio, with nothing playing,
		// so every widget starts in its play state.
		Host.binder.stop();

		// the launcher places one widget of each kind
		ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
		View big = launcher.getViewFor(launcher.createWidget(WidgetReceiver1.class, R.layout.widget_big));
		View small = launcher.getViewFor(launcher.createWidget(WidgetReceiver2.class, R.layout.widget));
		View min = launcher.getViewFor(launcher.createWidget(WidgetReceiver3.class, R.layout.widgetmin));
		for (View widget : new View[] { big, small, min }) {
			// The icon is not the app icon, which shows the widgets display the last radio's logo
			// instead.
			assertNotEquals(R.drawable.icon, shows(widget, R.id.widgetIcon));
			assertEquals(R.drawable.wplay_g, shows(widget, R.id.widgetPlayStop));
		}

		min.findViewById(R.id.widgetPlayStop).performClick();
		Host.deliverStarts();
		// The click on the smallest widget also changes the big one, so all widgets are refreshed
		// together.
		Host.idleUntil(() -> shows(big, R.id.widgetPlayStop) == R.drawable.wstop_g && shows(min, R.id.widgetPlayStop) == R.drawable.wstop_g);
		assertEquals("Morning News", Host.binder.getRadioName());

		// Forward from Morning News gives Quiet Hours, and back returns to Morning News, in the
		// English list's order.
		small.findViewById(R.id.widgetForward).performClick();
		Host.deliverStarts();
		Host.idleUntil(() -> "Quiet Hours".equals(Host.binder.getRadioName()));
		big.findViewById(R.id.widgetBack).performClick();
		Host.deliverStarts();
		Host.idleUntil(() -> "Morning News".equals(Host.binder.getRadioName()));

		big.findViewById(R.id.widgetListSelected).performClick();
		// The list button opens LanguageLister.
		assertEquals(LanguageLister.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
