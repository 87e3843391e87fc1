/*
 * Drives the app's custom-radio features end to end under Robolectric: adding a radio from a typed
 * address, giving it a logo found by an image search, reporting it to the server, editing and
 * deleting it from the context menu, and bringing it back from a backup. It also checks the
 * playlist parser on local files. Tests that need the server or playback call Host.start first,
 * and tearDown calls Host.stop, so the served data, MediaService and any update are reset between
 * tests. The helpers addRadio and name fill InputUrl as a user would, and Host's waits let the
 * main looper and background work settle before each assertion.
 */
package com.cylelia.androradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.cylelia.androradio.backup.RadioBackupAgent;
import com.cylelia.androradio.image.PickImageActivity;
import com.cylelia.androradio.menus.MainMenu;
import com.cylelia.androradio.menus.RadioSelectedMenu;
import com.cylelia.androradio.model.Playlist;
import com.cylelia.androradio.model.Radio;
import com.cylelia.androradio.tools.CursorTools;
import com.cylelia.imagesearch.SearchImage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class CustomRadioTest {
	/**
	 * The Robolectric application, used for string resources, the content resolver and the
	 * BackupManager shadow.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		// Runs after every test, including those that never called Host.start; stop checks the
		// service for null and still waits for any update to end.
		Host.stop();
	}

	/** Main menu, Add a radio, an address typed and played until it works. */
	private InputUrl addRadio(RadioSelector main, String address) throws Exception {
		// Clicking the menu item only records a started activity, and building InputUrl from that
		// intent is what opens the screen.
		shadowOf(main).clickMenuItem(MainMenu.LAUNCH_INPUT_NEW_URL);
		InputUrl input = Robolectric.buildActivity(InputUrl.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((EditText) input.findViewById(R.id.inputUrl_inputUrl_EditText)).setText(address);
		input.findViewById(R.id.inputUrl_Play_Button).performClick();
		View save = input.findViewById(R.id.inputUrl_AddAndReport_LinearLayout);
		// The Add-and-report layout turning visible is what this helper takes as the play having
		// worked; if it never shows, idleUntil fails after its 60 second limit.
		Host.idleUntil(() -> save.getVisibility() == View.VISIBLE);
		return input;
	}

	/**
	 * An empty name is used in one test to reach the invalid-name toast.
	 */
	private static void name(Activity input, String name) {
		((EditText) input.findViewById(R.id.inputUrl_Name_EditText)).setText(name);
	}

	private static boolean showsALogo(ImageView view) {
		// Both a missing drawable and the R.drawable.loading placeholder count as no logo.
		return view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.loading;
	}

	@Test
	public void aPlaylistAddressFillsTheTracksAndTestPlaysAndTheNamedRadioIsAddedUnderCustom() throws Exception {
		Host.start();
		RadioSelector main = Host.launch();
		InputUrl input = addRadio(main, RadioServer.BASE + "/streams/news.pls");
		Spinner tracks = (Spinner) input.findViewById(R.id.playlist_Spinner);
		// The track list is read only after the spinner turns visible, so the count of 2 and the
		// title at position 1 are taken after this wait.
		Host.idleUntil(() -> tracks.getVisibility() == View.VISIBLE);
		assertEquals(2, tracks.getCount());
		assertEquals("Morning News (second)", tracks.getItemAtPosition(1));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.works)));

		// An empty name must leave the screen open with the invalidName toast, and a valid one
		// must finish it.
		name(input, "");
		input.findViewById(R.id.inputUrl_AddToList_Button).performClick();
		assertEquals(app.getString(R.string.invalidName), ShadowToast.getTextOfLatestToast());
		assertFalse(input.isFinishing());
		name(input, "Jo's News");
		input.findViewById(R.id.inputUrl_AddToList_Button).performClick();
		assertTrue(input.isFinishing());
		// The add must also tell Android that the backup data changed.
		assertTrue(shadowOf(new BackupManager(app)).isDataChanged());

		Host.filter(main, app.getString(R.string.custom));
		Host.idleUntil(() -> Host.shown(main).contains("Jo's News"));
		// Exactly one entry under Custom shows that nothing else was saved as a custom radio.
		assertEquals(1, Host.shown(main).size());
	}

	@Test
	public void aLogoFoundByAnOnlineSearchIsKeptWithTheRadio() throws Exception {
		Host.start();
		RadioSelector main = Host.launch();
		InputUrl input = addRadio(main, RadioServer.BASE + "/streams/stream.mp3?mine");
		name(input, "My Jazz");
		// Each screen is built from the intent its parent started, as Android would open it:
		// InputUrl, then PickImageActivity, then SearchImage.
		input.findViewById(R.id.pickImageButton).performClick();
		Intent pickIntent = shadowOf(input).getNextStartedActivity();
		PickImageActivity pick = Robolectric.buildActivity(PickImageActivity.class, pickIntent).setup().get();
		pick.findViewById(R.id.btn_search).performClick();
		Intent searchIntent = shadowOf(pick).getNextStartedActivity();
		SearchImage search = Robolectric.buildActivity(SearchImage.class, searchIntent).setup().get();
		EditText terms = (EditText) search.findViewById(R.id.txtViewSearch);
		// The search terms start from the radio's name.
		assertEquals("My Jazz", terms.getText().toString());
		// each search pages through all its results, however far the last one went
		ListView results = (ListView) search.findViewById(R.id.lviewImages);
		for (int time = 0; time < 2; time++) {
			terms.setText("png");
			search.findViewById(R.id.btnSearch).performClick();
			// Both runs of the same search must settle at 10 results, not at a count carried over
			// from the run before.
			Host.idleUntil(() -> results.getCount() == 10);
		}
		terms.setText("jazz");
		search.findViewById(R.id.btnSearch).performClick();
		// The child count is awaited too, so that getChildAt(1) exists before it is clicked.
		Host.idleUntil(() -> results.getCount() == 2 && results.getChildCount() == 2);
		results.performItemClick(results.getChildAt(1), 1, 1);
		// Robolectric does not route results between built activities, so each result is handed
		// back to the screen that started it.
		shadowOf(pick).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		Host.idleUntil(() -> showsALogo((ImageView) pick.findViewById(R.id.iv_photo)));
		pick.findViewById(R.id.okButton).performClick();
		shadowOf(input).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		assertTrue(showsALogo((ImageView) input.findViewById(R.id.radioLogoImageView)));
		input.findViewById(R.id.inputUrl_AddToList_Button).performClick();

		Host.filter(main, app.getString(R.string.custom));
		Host.idleUntil(() -> Host.shown(main).contains("My Jazz")
				&& showsALogo((ImageView) Host.cell(main, "My Jazz").findViewById(R.id.radioLogo)));
		// The second jazz result is expected to be stored as the radio's image path.
		assertEquals("jazz_club.png", CursorTools.getCustomRadios(app).get(0).imgPath);
	}

	@Test
	public void aReportedRadioReachesTheServerWithItsForm() throws Exception {
		Host.start();
		RadioSelector main = Host.launch();
		// Clearing the server's recorded reports first means a size of 1 counts only this test's
		// report.
		RadioServer.reports().clear();
		InputUrl input = addRadio(main, RadioServer.BASE + "/streams/stream.mp3?reported");
		name(input, "Reported FM");
		input.findViewById(R.id.inputUrl_Report_Checkbox).performClick();
		((EditText) input.findViewById(R.id.inputUrl_Language_EditText)).setText("en");
		input.findViewById(R.id.inputUrl_AddToList_Button).performClick();
		// The report is sent in the background, so the server's record is awaited rather than read
		// at once.
		Host.idleUntil(() -> RadioServer.reports().size() == 1);
		Map<String, String> report = RadioServer.reports().get(0);
		assertEquals("create", report.get("action"));
		assertEquals("Reported FM", report.get("name"));
		assertEquals("en", report.get("language"));
		assertEquals(RadioServer.BASE + "/streams/stream.mp3?reported", report.get("streamUrl"));
		// The thank-you toast comes only after the send, so it is awaited too.
		Host.idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.thankYouReport)));
	}

	@Test
	public void theContextMenuEditsACustomRadioAndDeletesIt() throws Exception {
		Host.start();
		RadioSelector main = Host.launch();
		Radio mine = new Radio();
		mine.name = "Mine";
		mine.url = RadioServer.BASE + "/streams/stream.mp3?mine";
		// The radio goes straight into storage through CursorTools instead of through the add
		// screen.
		CursorTools.createCustomRadio(app, mine);
		Host.filter(main, app.getString(R.string.custom));
		Host.idleUntil(() -> Host.shown(main).contains("Mine"));

		Host.contextMenu(main, "Mine", RadioSelectedMenu.LAUNCH_EDIT_RADIO);
		InputUrl edit = Robolectric.buildActivity(InputUrl.class, shadowOf(main).getNextStartedActivity()).setup().get();
		name(edit, "Mine Too");
		edit.findViewById(R.id.inputUrl_AddToList_Button).performClick();
		// Saving under the new name must replace the radio, which is why a single entry is
		// expected.
		Host.idleUntil(() -> Host.shown(main).contains("Mine Too"));
		assertEquals(1, Host.shown(main).size());

		Host.contextMenu(main, "Mine Too", RadioSelectedMenu.DELETE_CUSTOM_RADIO);
		// Deleting the only custom radio must leave none in storage.
		assertFalse(CursorTools.hasCustomRadio(app));
	}

	@Test
	public void editingAListRadioTestPlaysItAtOnce() throws Exception {
		Host.start();
		RadioSelector main = Host.launch();
		// Choosing the English list is what puts Harbor Jazz in the grid.
		Host.chooseLists("English");
		Host.contextMenu(main, "Harbor Jazz", RadioSelectedMenu.LAUNCH_EDIT_RADIO);
		// Only opening the edit screen is needed; no Play button is clicked before the works toast
		// is awaited.
		Robolectric.buildActivity(InputUrl.class, shadowOf(main).getNextStartedActivity()).setup();
		Host.idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.works)));
		assertEquals("Harbor Jazz", Host.binder.getRadioName());
	}

	@Test
	public void customRadiosComeBackFromABackupIntoAClearedAppOnceEach() throws Exception {
		// No Host.start here: backup and restore need neither the server nor MediaService.
		Radio mine = new Radio();
		mine.name = "Mine";
		mine.url = RadioServer.BASE + "/streams/stream.mp3?mine";
		mine.imgPath = "jazz_club.png";
		CursorTools.createCustomRadio(app, mine);
		// As Android drives the agent. The settings file goes through the platform's own native
		// helper, which Robolectric leaves empty, so only the custom radios can be followed here.
		RadioBackupAgent agent = BackupAgentController.of(new RadioBackupAgent()).create().get();
		BackupDataOutput data = BackupDataOutputFactory.newInstance();
		// One temp file serves as the state for the backup and both restores.
		File state = File.createTempFile("state", null);
		// A null old state is passed, as for a first backup.
		agent.onBackup(null, data, ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE));

		// Deleting the rows whose language is CursorTools.CUSTOM empties the custom radios, as a
		// cleared app would have them.
		app.getContentResolver().delete(Provider.CONTENT_URI, "language=?", new String[] { CursorTools.CUSTOM });
		assertFalse(CursorTools.hasCustomRadio(app));
		// Two restores from the same saved entities, each read through a freshly built input, must
		// still leave a single radio.
		for (int restore = 0; restore < 2; restore++) {
			BackupDataInputBuilder backup = BackupDataInputBuilder.newBuilder();
			for (BackupDataEntity entity : ((ShadowBackupDataOutput) Shadow.extract(data)).getEntities())
				backup.addEntity(entity);
			agent.onRestore(backup.build(), 1, ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE));
		}
		assertEquals(1, CursorTools.getCustomRadios(app).size());
		// Name, address and image path must all come back, as the radio's toString joins them.
		assertEquals("Mine|" + mine.url + "||jazz_club.png", CursorTools.getCustomRadios(app).get(0).toString());
	}

	@Test
	public void playlistsGiveTitlesAndAddressesByNumberAndM3uLinesInOrder() throws Exception {
		File pls = File.createTempFile("list", ".pls");
		Files.write(pls.toPath(), "[playlist]\nFile2=http://b\nTitle1=One\nFile1=http://a\n".getBytes(StandardCharsets.UTF_8));
		String[][] entries = Playlist.extractUrl(app, pls.toURI().toString());
		assertArrayEquals(new String[] { "One", "No title" }, entries[0]);
		assertArrayEquals(new String[] { "http://a", "http://b" }, entries[1]);

		File gap = File.createTempFile("gap", ".pls");
		Files.write(gap.toPath(), "File1=http://a\nFile3=http://c\n".getBytes(StandardCharsets.UTF_8));
		// With File1 and File3 and no File2, the slot for number 2 stays null.
		assertNull(Playlist.extractUrl(app, gap.toURI().toString())[1][1]);

		File m3u = File.createTempFile("list", ".m3u");
		// In the m3u, the header, the blank line and the #EXTINF line are skipped and the padded
		// address is trimmed; titles are track_1 and track_2 in line order, so the "A" from
		// #EXTINF is not used.
		Files.write(m3u.toPath(), "#EXTM3U\n\n#EXTINF:-1,A\nhttp://a\n  http://b  \n".getBytes(StandardCharsets.UTF_8));
		entries = Playlist.extractUrl(app, m3u.toURI().toString());
		assertArrayEquals(new String[] { "track_1", "track_2" }, entries[0]);
		assertArrayEquals(new String[] { "http://a", "http://b" }, entries[1]);
		// A playlist that cannot be read gives null rather than throwing.
		assertNull(Playlist.extractUrl(app, "file:///nowhere/list.pls"));
	}
}
