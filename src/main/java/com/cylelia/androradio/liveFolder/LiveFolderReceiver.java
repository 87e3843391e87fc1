/*
 * Starts playback of a radio picked from a live folder, then closes without showing any UI. It
 * asks LiveFolder for the cursor matching the launching intent and reads name, stream URL and
 * image from its first row. It then starts MediaService with those values plus playstop=true, but
 * only when both name and URL are non-null. The cursor is closed on both the matched and the empty
 * path, and the activity finishes in every case.
 */
package com.cylelia.androradio.liveFolder;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.cylelia.androradio.MediaService;
import com.cylelia.androradio.tools.FileTools;

public class LiveFolderReceiver extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent mediaServiceIntent = null;

		final Cursor c = LiveFolder.selectedFromLiveFolder(this, getIntent());
		if (c != null && c.moveToFirst()) {
			String name = c.getString(c.getColumnIndex("name"));
			String streamURL = c.getString(c.getColumnIndex("streamUrl"));
			String image = c.getString(c.getColumnIndex("image"));
			c.close();

			if (name != null && streamURL != null) {

				mediaServiceIntent = new Intent(this, MediaService.class);
				mediaServiceIntent.putExtra("radioName", name);
				mediaServiceIntent.putExtra("radioURL", streamURL);
				// The stored image path is turned into an absolute path before it is handed to the
				// service.
				mediaServiceIntent.putExtra("imgPath", FileTools.getAbsolutePath(this, image));
				mediaServiceIntent.putExtra("playstop", true);
				this.startService(mediaServiceIntent);
			}
		} else if (c != null) {
			c.close();
		}
		finish();
	}
}
