/*
 * Test harness shared by the app's Robolectric tests. start runs the local radio server, installs
 * an XML parser factory, sets the MediaPlayer shadow's decoder and creates MediaService with its
 * binder registered for the app's implicit bind; stop, run after each test, waits out any update,
 * destroys the service and resets what the server serves. Robolectric only records the activities
 * and services the app starts, so deliverStarts and the tests' buildActivity calls turn those
 * intents into real calls. idleUntil is the one waiting loop; shown, cell, tap, contextMenu,
 * filter and chooseLists all build on it.
 */
package com.cylelia.androradio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.support.v4.widget.CursorAdapter;
import android.widget.ListView;

import com.cylelia.androradio.menus.MainMenu;
import com.cylelia.androradio.tools.FileTools;
import com.cylelia.androradio.view.RadioGridView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.cylelia.androradio.downloader.UpdateTools;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

import radioserver.RadioServer;

/**
 * The host's part, which Android does on a phone: the stand-in server on loopback, MediaService
 * bound as Android binds it (its own binder handed to the implicit bind) and started with the
 * intents the app sends it, and Robolectric's MediaPlayer shadow as the audio decoder, playing
 * whatever the server serves.
 */
public final class Host {
	/**
	 * Null after stop; deliverStarts uses it, so it works only between start and stop.
	 */
	public static ServiceController<MediaService> service;
	/** The service's binder, as the app sees it. */
	public static IMediaService binder;
	/**
	 * Never reset, so start ids keep rising across deliveries and tests: the first is 1.
	 */
	private static int startId;

	/** Runs the server, the decoder and MediaService, bound for the app's implicit bind. */
	public static MediaService start() throws Exception {
		RadioServer.start();
		// The JAXP lookup reads this system property, so SAXParserFactory.newInstance returns
		// PlatformSaxParserFactory from here on.
		System.setProperty(SAXParserFactory.class.getName(), PlatformSaxParserFactory.class.getName());
		ShadowMediaPlayer.setMediaInfoProvider(Host::decode);
		Application app = RuntimeEnvironment.getApplication();
		// FileTools keeps the first test's folder for the run: emptied, as a new install has it, so a
		// file found there is one this test downloaded
		for (File file : new File(FileTools.getCachePath(app)).listFiles())
			file.delete();
		service = Robolectric.buildService(MediaService.class).create();
		// The bind intent has the interface name as its action and the app's package; registering
		// it makes the app's bindService with this intent receive the service's binder.
		Intent bind = new Intent(IMediaService.class.getName()).setPackage(app.getPackageName());
		binder = IMediaService.Stub.asInterface(service.get().onBind(bind));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, MediaService.class), binder.asBinder());
		return service.get();
	}

	/** Ends what the last test left: its update, its service and the data it served. */
	public static void stop() throws Exception {
		// The update is awaited before the service is destroyed, so background work does not
		// outlive it into the next test.
		idleUntil(() -> !updating());
		if (service != null)
			service.destroy();
		service = null;
		// Puts RadioServer.DATA back as the served data, for tests that changed it.
		RadioServer.serve(RadioServer.DATA);
	}

	/** Hands MediaService the start intents the app sent it since the last call, in order. */
	public static void deliverStarts() {
		Application app = RuntimeEnvironment.getApplication();
		// Drains the recorded starts in order; an intent for another component is taken off the
		// queue and dropped, while one with no component is treated as meant for MediaService.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			if (intent.getComponent() == null || MediaService.class.getName().equals(intent.getComponent().getClassName()))
				service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** Launches the main screen and waits for its check for updates to end. */
	public static RadioSelector launch() throws Exception {
		RadioSelector main = Robolectric.buildActivity(RadioSelector.class).setup().get();
		// The provider holding rows and the update having ended is taken as the end of the launch
		// check.
		idleUntil(() -> count(Provider2.CONTENT_URI) > 0 && !updating());
		return main;
	}

	public static boolean updating() {
		return UpdateTools.getInstance(RuntimeEnvironment.getApplication(), null, null).isUpdating();
	}

	/** As the user does in Settings, Select radios: checks these lists, waits for them, saves. */
	public static void chooseLists(String... names) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Lister is opened with the showRadioList extra set to true.
		Lister lister = Robolectric.buildActivity(Lister.class,
				new Intent(app, Lister.class).putExtra("showRadioList", true)).setup().get();
		for (String name : names) {
			row((ListView) lister.findViewById(R.id.ListView01), name).findViewById(R.id.listCheckBox).performClick();
			// A checked list may start a download, which is awaited before the next one is
			// checked.
			idleUntil(() -> !updating());
		}
		lister.findViewById(R.id.saveButton).performClick();
		// Besides the screen finishing, every radio's logo file must exist and be non-empty.
		idleUntil(() -> lister.isFinishing() && logosFetched());
	}

	private static boolean logosFetched() {
		Cursor logos = RuntimeEnvironment.getApplication().getContentResolver().query(Provider.CONTENT_URI,
				new String[] { "image" }, null, null, null);
		boolean fetched = true;
		while (logos.moveToNext())
			fetched &= new File(FileTools.getAbsolutePath(RuntimeEnvironment.getApplication(), logos.getString(0))).length() > 0;
		logos.close();
		return fetched;
	}

	/**
	 * The radios the main screen's grid shows, once it has settled: a newer load closes the
	 * grid's cursor before its own cursor is swapped in.
	 */
	public static List<String> shown(RadioSelector main) throws Exception {
		RadioGridView grid = (RadioGridView) main.findViewById(R.id.GridView);
		CursorAdapter adapter = (CursorAdapter) grid.getAdapter();
		// Waits until every item has a child view and the cursor is open, since a newer load
		// closes the old cursor; a null cursor counts as settled.
		idleUntil(() -> grid.getChildCount() == grid.getCount() && (adapter.getCursor() == null || !adapter.getCursor().isClosed()));
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getCount(); i++)
			names.add(grid.getRadio(i).name);
		return names;
	}

	/** The grid's view of a radio, once it shows it. */
	public static View cell(RadioSelector main, String radio) throws Exception {
		idleUntil(() -> shown(main).contains(radio));
		// Child index equals item position here, because shown waits until every item has a child.
		return ((RadioGridView) main.findViewById(R.id.GridView)).getChildAt(shown(main).indexOf(radio));
	}

	/** Whether the main screen's title says a radio plays. */
	public static boolean playing(RadioSelector main) {
		// Compares the action bar's subtitle with the PlayingTitle string.
		return main.getString(R.string.PlayingTitle).equals(main.getActionBar().getSubtitle());
	}

	/** Taps a radio of the grid. */
	public static void tap(RadioSelector main, String radio) throws Exception {
		View cell = cell(main, radio);
		RadioGridView grid = (RadioGridView) main.findViewById(R.id.GridView);
		grid.performItemClick(cell, grid.indexOfChild(cell), 0);
	}

	/** Long-presses a radio of the grid and chooses this item of its context menu. */
	public static void contextMenu(RadioSelector main, String radio, int item) throws Exception {
		View cell = cell(main, radio);
		RadioGridView grid = (RadioGridView) main.findViewById(R.id.GridView);
		// The long-click listener is called first, so the chosen item acts on this radio.
		grid.getOnItemLongClickListener().onItemLongClick(grid, cell, grid.indexOfChild(cell), 0);
		main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(item));
	}

	/** Main menu, Filter, then the row of the filter's list that shows this text. */
	public static void filter(RadioSelector main, String row) throws Exception {
		shadowOf(main).clickMenuItem(MainMenu.LAUNCH_FILTER);
		LanguageLister filter = Robolectric.buildActivity(LanguageLister.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = (ListView) filter.findViewById(android.R.id.list);
		// Waits until the filter list has rows and all of them are laid out, so that row() can
		// find the text.
		idleUntil(() -> list.getChildCount() == list.getCount() && list.getCount() > 0);
		View view = row(list, row);
		list.performItemClick(view, list.indexOfChild(view), 0);
		// The filter screen finishing is the sign that the chosen row was taken.
		idleUntil(filter::isFinishing);
	}

	/** The row of a list that shows this text. */
	public static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Matches by substring, so the first row whose text contains the given text is
			// returned; with no match it throws.
			if (shadowOf(list.getChildAt(i)).innerText().contains(text))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row " + text);
	}

	/** The number of rows the provider holds at that address. */
	public static int count(Uri uri) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
		// The cursor is closed before the count is returned.
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** Runs the main thread's messages, and waits for background work, until the condition holds. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// The deadline is 60 seconds; each pass runs the main looper's pending messages, checks
		// the condition, then sleeps 20 ms so background threads can progress; exceptions from the
		// condition propagate.
		long end = System.currentTimeMillis() + 60000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		fail("timed out");
	}

	/**
	 * Android's SAX parser names elements in localName even without namespace processing; the
	 * JVM's parser does so only when namespace-aware.
	 */
	public static class PlatformSaxParserFactory extends SAXParserFactory {
		/**
		 * newDefaultInstance skips the system property, so it yields the JVM's own factory and not
		 * this class again.
		 */
		private final SAXParserFactory jvm = SAXParserFactory.newDefaultInstance();

		@Override
		public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
			// Namespace awareness is forced on every parser made, so handlers receive element
			// names in localName.
			jvm.setNamespaceAware(true);
			return jvm.newSAXParser();
		}

		@Override
		public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
			jvm.setFeature(name, value);
		}

		@Override
		public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
			return jvm.getFeature(name);
		}
	}

	/** The decoder knows what the server serves; a stream it can't fetch fails to play. */
	private static ShadowMediaPlayer.MediaInfo decode(DataSource source) {
		try {
			// The address is read by reflection from DataSource's private dataSource field.
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			String address = (String) field.get(source);
			// Only http addresses are probed with HEAD; any answer but 200, or any exception,
			// returns null so the play fails, while other addresses are always accepted.
			if (address.startsWith("http")) {
				HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
				connection.setRequestMethod("HEAD");
				if (connection.getResponseCode() != 200)
					return null;
			}
		} catch (Exception e) {
			return null;
		}
		// A 24-hour duration, 24 × 3600 × 1000 = 86,400,000 ms, with no preparation delay.
		return new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0);
	}
}
