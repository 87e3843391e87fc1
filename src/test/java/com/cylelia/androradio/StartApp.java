/*
 * Runs the app's start once and prints the main screen twice: before any list is chosen, and after
 * all three lists are picked. The test asserts nothing, so its printed output is the result. It
 * stops Host itself, as the class has no tearDown.
 */
package com.cylelia.androradio;

import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): Robolectric launches RadioSelector, with the stand-in server and
 * MediaService as Android would have them, and prints what the screen shows. On a first start no
 * radio list is chosen yet, so the user's first step follows, every list picked in Settings,
 * Select radios, and the main screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.start();
		RadioSelector main = Host.launch();
		print(main);
		Host.chooseLists("English", "Français", "Deutsch");
		print(main);
		Host.stop();
	}

	/**
	 * Prints the activity title, the action bar's title and subtitle, the radios from Host.shown,
	 * and the options menu titles joined by commas.
	 */
	private static void print(RadioSelector main) throws Exception {
		System.out.println("Title: " + main.getTitle() + " | " + main.getActionBar().getTitle() + " | " + main.getActionBar().getSubtitle());
		System.out.println("Radios: " + Host.shown(main));
		Menu menu = shadowOf(main).getOptionsMenu();
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < menu.size(); i++)
			items.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());
		System.out.println("Menu: " + items);
	}
}
