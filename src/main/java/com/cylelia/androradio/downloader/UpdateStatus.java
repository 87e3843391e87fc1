/*
 * Reads and writes the updateStatus column of the Provider2 row matched by name, with one query
 * per call, and hands a listener on to BufferDownloader. The UpdateListener interface is shared
 * with the downloaders, which send file names through onUpdate(String).
 */
package com.cylelia.androradio.downloader;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cylelia.androradio.Provider2;
import com.cylelia.androradio.mediaplayer.bufferedplayer.BufferDownloader;

/**
 * The update status of each radio list, kept in the updateStatus column of Provider2.
 */
public class UpdateStatus {

	/**
	 * Receives download progress messages, and a null message means the indicator should be hidden.
	 */
	public interface UpdateListener {
		public void onUpdate(String message);
		public void onUpdate(int type);
	}

	/**
	 * These are the values stored in the updateStatus column.
	 */
	public static final int UPDATE_AVAILABLE = 0;
	public static final int PENDING_UPDATE = 1;
	public static final int UPDATING = 2;
	public static final int UPTODATE = 3;

	/**
	 * Writes only when the stored status differs. It returns false for an unknown name or an
	 * unchanged status.
	 */
	public static boolean updateStatus(Context context, String name, int status) {
		boolean result = false;
		ContentResolver cr = context.getContentResolver();
		// The name goes in as a selection argument, so names with quotes need no escaping.
		Cursor managedCursor = cr
				.query(Provider2.CONTENT_URI,
						new String[] { "updateStatus" },
						"name" + "=?", new String[] { name },
						null);

		// Only the first matching row's status is compared; the update then writes every row with
		// that name.
		if (managedCursor.moveToFirst()) {
			int actualStatus = managedCursor.getInt(0);
			if (actualStatus != status) {
				ContentValues values = new ContentValues();
				values.put("updateStatus", status);
				// Example: a row stored at UPDATE_AVAILABLE (0) set to UPDATING (2) is written and
				// gives true; setting it to 0 again gives false with no write.
				cr.update(Provider2.CONTENT_URI, values,
						"name" + "=?", new String[] { name });
				result = true;
			}

		}
		managedCursor.close();
		return result;
	}

	public static int getStatus(Context context, String name) {
		// Stays -1 when no row has that name.
		int result = -1;

		ContentResolver cr = context.getContentResolver();
		Cursor managedCursor = cr
				.query(Provider2.CONTENT_URI,
						new String[] { "updateStatus" },
						"name" + "=?", new String[] { name },
						null);

		if (managedCursor.moveToFirst()) {
			// Any stored int is returned as it is, even outside 0 to 3.
			result = managedCursor.getInt(0);
		}
		managedCursor.close();
		return result;

	}

	/**
	 * Set the listener that receives the stream buffering progress, in percent.
	 */
	public static void setListener(UpdateListener listener) {
		// The listener is held by BufferDownloader, not by this class.
		BufferDownloader.setListener(listener);
	}
}
