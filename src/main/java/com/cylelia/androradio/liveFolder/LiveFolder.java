/*
 * Answers the launcher's request to create a live folder over the favorites, and gives back the
 * row behind one of its items. onCreate fills the result with FAVORITES_URI, a name, an icon, list
 * display and a base intent aimed at LiveFolderReceiver. Any other launch is cancelled.
 * selectedFromLiveFolder turns an item's Uri back into that radio's columns.
 */
package com.cylelia.androradio.liveFolder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.LiveFolders;

import com.cylelia.androradio.Provider;
import com.cylelia.androradio.R;

/**
 * Hands the launcher the favorites' live folder; a click on one of its items opens
 * LiveFolderReceiver with that radio's row.
 */
public class LiveFolder extends Activity {

	public static final Uri FAVORITES_URI = Uri.parse(Provider.CONTENT_URI_STRING + "/favorites");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (LiveFolders.ACTION_CREATE_LIVE_FOLDER.equals(getIntent().getAction())) {
			Intent folder = new Intent();
			folder.setData(FAVORITES_URI);
			folder.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_NAME, getString(R.string.favorites));
			folder.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_ICON,
					Intent.ShortcutIconResource.fromContext(this, R.drawable.big_favorites));
			folder.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_DISPLAY_MODE, LiveFolders.DISPLAY_MODE_LIST);
			folder.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_BASE_INTENT,
					new Intent(Intent.ACTION_VIEW).setClass(this, LiveFolderReceiver.class));
			setResult(RESULT_OK, folder);
		} else {
			setResult(RESULT_CANCELED);
		}
		// Finishes in both cases, since the activity only returns a result and shows nothing.
		finish();
	}

	/**
	 * The radio row behind a clicked item: its name, streamUrl and image.
	 */
	public static Cursor selectedFromLiveFolder(Context context, Intent intent) {
		Uri row = intent.getData();
		// Null when the intent carries no Uri; otherwise the caller owns the returned cursor and
		// must close it.
		if (row == null)
			return null;
		return context.getContentResolver().query(row, new String[] { "name", "streamUrl", "image" }, null, null, null);
	}
}
