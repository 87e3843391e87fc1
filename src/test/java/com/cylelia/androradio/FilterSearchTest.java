/*
 * Tests the main screen's list filters, favourites, search and suggestions, and the live folder
 * and shortcuts that play a radio from outside the app. start() runs Host and builds RadioSelector
 * through a controller kept in a field, so tests can send new intents and step it through pause,
 * stop and resume. It then waits for the first update, checks the English, French and German
 * lists, and waits until the grid shows all seven radios. titleIcon and upShown read the action
 * bar to tell which filter is in force.
 */
package com.cylelia.androradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.LiveFolders;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylelia.androradio.liveFolder.LiveFolder;
import com.cylelia.androradio.liveFolder.LiveFolderReceiver;
import com.cylelia.androradio.menus.RadioSelectedMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterSearchTest {
	/**
	 * The whole grid in the order it shows, compared with equals, so a change of order fails the
	 * checks.
	 */
	private static final List<String> ALL = Arrays.asList("Bergwelle", "Harbor Jazz", "Jazz Club Paris", "Morning News",
			"Quiet Hours", "Radio Rivage", "Stadtfunk");
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Kept for newIntent and for driving the activity's lifecycle.
	 */
	private ActivityController<RadioSelector> controller;
	private RadioSelector main;

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	private void start() throws Exception {
		Host.start();
		controller = Robolectric.buildActivity(RadioSelector.class).setup();
		main = controller.get();
		// The provider must hold rows and the update must have ended before the lists are chosen.
		Host.idleUntil(() -> Host.count(Provider2.CONTENT_URI) > 0 && !Host.updating());
		Host.chooseLists("English", "Français", "Deutsch");
		Host.idleUntil(() -> Host.shown(main).equals(ALL));
	}

	/** What the action bar's icon was made from. */
	private String titleIcon() {
		// The home icon lives in the window's decor view, and its bitmap's shadow description
		// records what it was made from.
		ImageView icon = (ImageView) main.getWindow().getDecorView().findViewById(android.R.id.home);
		return shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getDescription();
	}

	private boolean upShown() {
		// Tests the DISPLAY_HOME_AS_UP bit, which is set while a filter is in force.
		return (main.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	@Test
	public void aListFilterShowsOnlyItsRadiosAndItsFlagAndAllOrHomeReset() throws Exception {
		start();
		// French shows its two radios, the flag as the icon, and the up arrow; All languages
		// brings back all seven and clears the arrow; so does the home item from German.
		Host.filter(main, "Français");
		Host.idleUntil(() -> Host.shown(main).equals(Arrays.asList("Jazz Club Paris", "Radio Rivage")));
		assertTrue(titleIcon().startsWith("Bitmap scaled to 60 x 40")); // the flag's size
		assertTrue(upShown());

		Host.filter(main, app.getString(R.string.all_languages));
		Host.idleUntil(() -> Host.shown(main).equals(ALL));
		assertFalse(upShown());

		Host.filter(main, "Deutsch");
		Host.idleUntil(() -> Host.shown(main).size() == 2);
		// The home item is passed straight to onOptionsItemSelected, as a tap on the up arrow
		// would be.
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Host.idleUntil(() -> Host.shown(main).equals(ALL));
	}

	@Test
	public void favoritesShowTheRadiosAddedFromTheContextMenuAndNotThoseRemoved() throws Exception {
		start();
		Host.contextMenu(main, "Radio Rivage", RadioSelectedMenu.ADD_FAVORITE);
		Host.contextMenu(main, "Bergwelle", RadioSelectedMenu.ADD_FAVORITE);
		// The favourite icon is awaited so that the removal acts on a favourite that is already
		// stored.
		Host.idleUntil(() -> Host.cell(main, "Bergwelle").findViewById(R.id.favoriteIcon).getVisibility() == View.VISIBLE);
		Host.contextMenu(main, "Bergwelle", RadioSelectedMenu.DEL_FAVORITE);
		Host.filter(main, app.getString(R.string.favorites));
		Host.idleUntil(() -> Host.shown(main).equals(Arrays.asList("Radio Rivage")));
		assertTrue(titleIcon().contains("drawable/big_favorites"));
	}

	@Test
	public void aSearchShowsTheMatchesAndTheirCountAndClosingItRestoresTheList() throws Exception {
		start();
		// The search arrives as a new ACTION_SEARCH intent, as the search dialog sends it;
		// lower-case "jazz" must match both jazz radios.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "jazz"));
		Host.idleUntil(() -> Host.shown(main).equals(Arrays.asList("Harbor Jazz", "Jazz Club Paris")));
		assertEquals("2 matches", ((TextView) main.findViewById(R.id.searchTextView)).getText().toString());
		main.findViewById(R.id.SearchCloseImage).performClick();
		Host.idleUntil(() -> Host.shown(main).equals(ALL));
		// Closing the search must also hide its indicator.
		assertEquals(View.GONE, main.findViewById(R.id.searchIndicator).getVisibility());
	}

	@Test
	public void suggestionsListTheMatchingNamesAndAChosenOnePlays() throws Exception {
		start();
		// The suggestion provider is queried at its query path with "news" as the typed text.
		Cursor suggestions = app.getContentResolver().query(
				Uri.parse("content://com.cylelia.androradio/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/news"), null, null, null, null);
		List<String> names = new ArrayList<String>();
		while (suggestions.moveToNext())
			names.add(suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		assertEquals(Arrays.asList("Morning News"), names);
		suggestions.moveToFirst();
		// The chosen suggestion's query value, sent back in an ACTION_VIEW intent, must play that
		// radio.
		controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra(SearchManager.QUERY,
				suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY))));
		Host.idleUntil(() -> "Morning News".equals(Host.binder.getRadioName()) && Host.binder.isPlaying());

		// a list chosen after it stays chosen on coming back, and the chosen radio does not play again
		Host.binder.stop();
		controller.pause().stop();
		Host.filter(main, "Français");
		controller.restart().start().resume();
		Host.idleUntil(() -> Host.shown(main).equals(Arrays.asList("Jazz Club Paris", "Radio Rivage")));
		assertFalse(Host.binder.isPlaying());
	}

	@Test
	public void theLiveFolderListsTheFavoritesAndPlaysAClickedOne() throws Exception {
		start();
		Host.contextMenu(main, "Stadtfunk", RadioSelectedMenu.ADD_FAVORITE);
		LiveFolder create = Robolectric.buildActivity(LiveFolder.class, new Intent(LiveFolders.ACTION_CREATE_LIVE_FOLDER)).setup().get();
		Intent folder = shadowOf(create).getResultIntent();
		// The folder's data address is a content URI whose rows are the favourites, here one.
		Cursor items = app.getContentResolver().query(folder.getData(), null, null, null, null);
		assertEquals(1, items.getCount());
		items.moveToFirst();
		assertEquals("Stadtfunk", items.getString(items.getColumnIndex(LiveFolders.NAME)));

		// the launcher opens the folder's base intent with the item's own address
		Intent click = new Intent((Intent) folder.getParcelableExtra(LiveFolders.EXTRA_LIVE_FOLDER_BASE_INTENT))
				.setData(Uri.parse(items.getString(items.getColumnIndex(LiveFolders.INTENT))));
		// The receiver's start intents are only recorded by Robolectric, so deliverStarts must
		// hand them to MediaService before playback is awaited.
		Robolectric.buildActivity(LiveFolderReceiver.class, click).setup();
		Host.deliverStarts();
		Host.idleUntil(() -> "Stadtfunk".equals(Host.binder.getRadioName()) && Host.binder.isPlaying());
	}

	@Test
	public void aShortcutsIntentPlaysItsRadio() throws Exception {
		start();
		Host.contextMenu(main, "Harbor Jazz", RadioSelectedMenu.CREATE_SHORTCUT);
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The most recent broadcast must be the shortcut install request for the chosen radio.
		Intent install = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("Harbor Jazz", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// The shortcut's own intent, opened in LiveFolderReceiver, must play the radio it names.
		Robolectric.buildActivity(LiveFolderReceiver.class, (Intent) install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).setup();
		Host.deliverStarts();
		Host.idleUntil(() -> "Harbor Jazz".equals(Host.binder.getRadioName()) && Host.binder.isPlaying());
	}
}
