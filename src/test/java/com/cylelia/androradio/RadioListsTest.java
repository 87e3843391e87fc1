/*
 * Follows radio lists from RadioServer into the two content providers and onto the screen.
 * Provider2 holds the lists, with name, enabled, updateStatus and image. Provider holds the radios
 * of the chosen lists. Tests go through the activities (Preferences, Lister, RadioSelector) or
 * feed XML straight to XmlHandler through load. Rows are then read back through column and
 * Host.count. One test points RadioServer at an edited copy of its data, since serve changes the
 * folder for every request that follows. tearDown stops Host after each test.
 */
package com.cylelia.androradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylelia.androradio.downloader.DownloadQueue;
import com.cylelia.androradio.downloader.UpdateStatus;
import com.cylelia.androradio.tools.FileTools;
import com.cylelia.androradio.view.RadioGridView;
import com.cylelia.androradio.xml.XmlHandler;
import com.cylelia.androradio.xml.XmlParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class RadioListsTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	@Test
	public void theStartFetchesTheListsAndAChosenListFillsTheGridWithLogos() throws Exception {
		Host.start();
		RadioSelector main = Host.launch();
		// The launch alone fetches the list of lists: three rows are in Provider2 before any list
		// is chosen.
		assertEquals(3, Host.count(Provider2.CONTENT_URI));
		Host.idleUntil(() -> main.findViewById(R.id.updateIndicator).getVisibility() == View.GONE);
		// The indicator's text still shows the last download message after the indicator has
		// hidden.
		assertTrue(((TextView) main.findViewById(R.id.updateTextView)).getText().toString().startsWith("Downloading "));

		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		// The Select radios button opens Lister through an intent; the intent is captured and used
		// to build the Lister, as Android would.
		settings.findViewById(R.id.selectRadios).performClick();
		Intent select = shadowOf(settings).getNextStartedActivity();
		Lister lister = Robolectric.buildActivity(Lister.class, select).setup().get();
		View english = Host.row((ListView) lister.findViewById(R.id.ListView01), "English");
		// A list that has not been chosen shows "Update available" before anything is downloaded.
		assertEquals("Update available", ((TextView) english.findViewById(R.id.listTextview)).getText().toString());
		english.findViewById(R.id.listCheckBox).performClick();
		// Checking the box starts the list's download; save is pressed only once updating ends,
		// and the wait also covers a logo file being written.
		Host.idleUntil(() -> !Host.updating());
		lister.findViewById(R.id.saveButton).performClick();
		Host.idleUntil(() -> lister.isFinishing() && new File(FileTools.getAbsolutePath(app, "quiet_hours.png")).length() > 0);
		assertEquals(3, Host.count(Provider.CONTENT_URI));

		// a later start shows each radio with its logo
		RadioGridView grid = (RadioGridView) Robolectric.buildActivity(RadioSelector.class).setup().get().findViewById(R.id.GridView);
		Host.idleUntil(() -> grid.getChildCount() == 3 && Stream.of(0, 1, 2).allMatch(i ->
				shadowOf(((ImageView) grid.getChildAt(i).findViewById(R.id.radioLogo)).getDrawable()).getCreatedFromResId() != R.drawable.loading));
		assertEquals("Harbor Jazz", grid.getRadio(0).name);
	}

	@Test
	public void aRaisedVersionUpdatesARadioAndVersionMinusOneRemovesIt() throws Exception {
		Host.start();
		Host.launch();
		Host.chooseLists("English");
		// The server's data is copied to a temporary folder so the edits leave the folder being
		// served unchanged.
		Path data = Files.createTempDirectory("radioserver");
		copy(RadioServer.dataFolder().toPath(), data);
		// The English list goes from version 1 to 2, Harbor Jazz gets a new URL and version 2, and
		// Quiet Hours is set to version -1.
		edit(data.resolve("radiolist.xml"), "lists/en.xml\" image=\"/images/flag_en.png\" version=\"1\"", "lists/en.xml\" image=\"/images/flag_en.png\" version=\"2\"");
		edit(data.resolve("lists/en.xml"), "stream.mp3?harbor\" moreinfo=\"@BASE@/\" image=\"/images/harbor_jazz.png\" version=\"1\"",
				"stream.mp3?harbor2\" moreinfo=\"@BASE@/\" image=\"/images/harbor_jazz.png\" version=\"2\"");
		edit(data.resolve("lists/en.xml"), "quiet_hours.png\" version=\"1\"", "quiet_hours.png\" version=\"-1\"");
		RadioServer.serve(data.toFile());

		Lister lister = Robolectric.buildActivity(Lister.class, new Intent(app, Lister.class).putExtra("showRadioList", true)).setup().get();
		// Updating drops Quiet Hours and leaves two of the three radios; the wait also requires
		// updating to have ended.
		lister.findViewById(R.id.updateRadios).performClick();
		Host.idleUntil(() -> Host.count(Provider.CONTENT_URI) == 2 && !Host.updating());
		assertEquals(RadioServer.BASE + "/streams/stream.mp3?harbor2", column("Harbor Jazz", "streamUrl"));
		// updateStatus is stored as the number's string, so the expected value is turned into a
		// string as well.
		assertEquals(String.valueOf(UpdateStatus.UPTODATE), column(Provider2.CONTENT_URI, "English", "updateStatus"));
	}

	@Test
	public void xmlHandlerInsertsNewRowsUpdatesOnlyNewerVersionsAndDeletesVersionMinusOne() throws Exception {
		Host.start();
		// One radio and one list are both counted in added.
		XmlHandler handler = load("<radio name='A' streamUrl='u1' image='/images/a.png' version='1' language='en'/>"
				+ "<radiolist name='L' streamUrl='l' image='http://127.0.0.1:8642/images/l.png' version='1' language='en'/>");
		assertEquals(2, handler.added);
		// A new radio is enabled ("1") and a new list is not ("0", with updateStatus "0"). Images
		// are stored by file name, whether given as a path or as a full URL.
		assertEquals("1", column("A", "enabled"));
		assertEquals("a.png", column("A", "image"));
		assertEquals("0", column(Provider2.CONTENT_URI, "L", "enabled"));
		assertEquals("0", column(Provider2.CONTENT_URI, "L", "updateStatus"));
		assertEquals("l.png", column(Provider2.CONTENT_URI, "L", "image"));

		// The same version with a new URL changes nothing (updated is 0 and u1 stays); only
		// version 2 replaces the URL.
		assertEquals(0, load("<radio name='A' streamUrl='u2' image='/images/a.png' version='1' language='en'/>").updated);
		assertEquals("u1", column("A", "streamUrl"));
		assertEquals(1, load("<radio name='A' streamUrl='u2' image='/images/a.png' version='2' language='en'/>").updated);
		assertEquals("u2", column("A", "streamUrl"));

		// a chosen list whose version rises is marked pending
		ContentValues chosen = new ContentValues();
		chosen.put("enabled", 1);
		app.getContentResolver().update(Provider2.CONTENT_URI, chosen, "name='L'", null);
		load("<radiolist name='L' streamUrl='l' image='/images/l.png' version='2' language='en'/>");
		assertEquals("1", column(Provider2.CONTENT_URI, "L", "updateStatus"));

		// Version -1 deletes A, leaving no radios.
		load("<radio name='A' streamUrl='u2' image='/images/a.png' version='-1' language='en'/>");
		assertEquals(0, Host.count(Provider.CONTENT_URI));

		// a radio with no logo is added, and the file goes on after it
		assertEquals(2, load("<radio name='N' streamUrl='n' version='1' language='en'/>"
				+ "<radio name='B' streamUrl='b' image='/images/b.png' version='1' language='en'/>").added);
	}

	@Test
	public void checkingAListMakesItPendingThenUpToDateAndUncheckingTakesBackOnlyAPendingOne() throws Exception {
		Host.start();
		Host.launch();
		// Deutsch is made chosen and pending before Lister opens, so the click below unchecks a
		// pending list.
		ContentValues pending = new ContentValues();
		pending.put("enabled", 1);
		pending.put("updateStatus", UpdateStatus.PENDING_UPDATE);
		app.getContentResolver().update(Provider2.CONTENT_URI, pending, "name='Deutsch'", null);
		Lister lister = Robolectric.buildActivity(Lister.class, new Intent(app, Lister.class).putExtra("showRadioList", true)).setup().get();
		ListView lists = (ListView) lister.findViewById(R.id.ListView01);
		Host.row(lists, "Deutsch").findViewById(R.id.listCheckBox).performClick();
		// A pending list that is unchecked goes back to UPDATE_AVAILABLE.
		assertEquals(UpdateStatus.UPDATE_AVAILABLE, UpdateStatus.getStatus(app, "Deutsch"));

		Host.row(lists, "English").findViewById(R.id.listCheckBox).performClick();
		// Right after checking, English is already past UPDATE_AVAILABLE; once updating ends it is
		// UPTODATE with its three radios.
		assertNotEquals(UpdateStatus.UPDATE_AVAILABLE, UpdateStatus.getStatus(app, "English"));
		Host.idleUntil(() -> !Host.updating());
		assertEquals(UpdateStatus.UPTODATE, UpdateStatus.getStatus(app, "English"));
		assertEquals(3, Host.count(Provider.CONTENT_URI));

		Host.row(lists, "English").findViewById(R.id.listCheckBox).performClick();
		// Unchecking a list that is up to date leaves its status as UPTODATE.
		assertEquals(UpdateStatus.UPTODATE, UpdateStatus.getStatus(app, "English"));

		// the up-to-date row's view, shown again for another list, no longer opens English's radios
		View english = Host.row(lists, "English");
		Host.idleUntil(() -> ((TextView) english.findViewById(R.id.listTextview)).getText().length() == 0);
		int position = lists.getPositionForView(english);
		// English's row view is reused as the convertView for another position; clicking its text
		// then must start no activity.
		lists.getAdapter().getView(position == 0 ? 1 : 0, english, lists).findViewById(R.id.listTextview).performClick();
		assertNull(shadowOf(lister).getNextStartedActivity());
	}

	/**
	 * Wraps the elements in one root element and parses them from memory. The handler is returned
	 * so its added and updated counters can be read.
	 */
	private XmlHandler load(String elements) {
		XmlHandler handler = new XmlHandler(app, new DownloadQueue(app, null));
		XmlParser.parseMyxmlFile(new ByteArrayInputStream(("<r>" + elements + "</r>").getBytes(StandardCharsets.UTF_8)), handler);
		return handler;
	}

	private String column(String radio, String column) {
		return column(Provider.CONTENT_URI, radio, column);
	}

	/**
	 * Gives the first matching row's value, or null when no row has that name; the cursor is
	 * closed either way.
	 */
	private String column(android.net.Uri uri, String name, String column) {
		Cursor c = app.getContentResolver().query(uri, new String[] { column }, "name=?", new String[] { name }, null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/**
	 * Files.walk visits a folder before what it holds, so each directory exists before files are
	 * copied into it.
	 */
	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file))
					Files.createDirectories(target);
				else
					Files.copy(file, target);
			}
		}
	}

	private static void edit(Path file, String from, String to) throws Exception {
		String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		// Asserting the text is present makes a mistyped search string fail the test rather than
		// leave the data unedited; every occurrence is replaced.
		assertTrue(text.contains(from));
		Files.write(file, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}
}
