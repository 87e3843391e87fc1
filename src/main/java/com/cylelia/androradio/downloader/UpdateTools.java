/*
 * Keeps one shared updater that refreshes the stored radio lists from downloaded XML through the
 * content provider. checkForUpdate works on a new thread. It fetches the master list when forced
 * or when the provider has no rows, loads it with XmlLoader, and then calls updatePending.
 * updatePending starts a single static worker thread that keeps taking the first row marked
 * pending or updating, downloads and loads its list, and marks it up to date. The listener hears
 * about it after the master download and when the worker ends. getInstance must run first, since
 * it supplies the context, queue and listener the other methods use.
 */
package com.cylelia.androradio.downloader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.cylelia.androradio.Lister;
import com.cylelia.androradio.Preferences;
import com.cylelia.androradio.Provider2;
import com.cylelia.androradio.R;
import com.cylelia.androradio.xml.XmlLoader;

public class UpdateTools {

	private UpdateStatus.UpdateListener listener;
	private Context mContext;
	private DownloadQueue mQueue;
	
	/**
	 * True while the worker started by updatePending is running; the worker clears the field
	 * itself as its last step before notifying.
	 */
	public boolean isUpdating() {
		return (updaterThread != null);
	}

	private UpdateTools() {
		
	}
	private static Thread updaterThread;

	private static UpdateTools instance;

	/**
	 * The one shared instance. A non-null queue or listener replaces the one it holds, so callers
	 * passing nulls get the ones the main screen set up.
	 */
	public static synchronized UpdateTools getInstance(Context context, DownloadQueue queue,
			UpdateStatus.UpdateListener listener) {
		if (instance == null)
			instance = new UpdateTools();
		// Stores the application context rather than the caller's, so the singleton and its
		// background threads do not hold on to an Activity.
		instance.mContext = context.getApplicationContext();
		if (queue != null)
			instance.mQueue = queue;
		if (listener != null)
			instance.listener = listener;
		return instance;
	}

	/**
	 * In the background: reloads the list of radio lists when forced or when none is stored yet,
	 * then opens the radio lists if the showUpdateWindow setting is on and an update is available.
	 */
	public void checkForUpdate(final boolean force) {
		new Thread() {
			public void run() {
				// Without force, the master list is only fetched on first use, when the provider
				// returns no rows.
				if (force || !hasRadioList(mContext)) {
					updateAllRadioList(mContext);
				}
				// The preference defaults to false, so the list screen opens only when the user
				// has turned the setting on.
				boolean showUpdateWindow = mContext.getSharedPreferences(
						mContext.getString(R.string.sharedPreferenceFile), Context.MODE_PRIVATE)
						.getBoolean(Preferences.PREF_SHOW_UPDATE_WINDOW, false);
				if (showUpdateWindow && updateAvailable(mContext)) {
					Intent listerIntent = new Intent(mContext, Lister.class);
					listerIntent.putExtra("showRadioList", true);
					// The flag is needed because the activity is started from the application
					// context, not from an Activity.
					listerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(listerIntent);
				}
			}
		}.start();
	}

	/**
	 * True when the provider returns at least one row; the cursor is closed before returning.
	 */
	private static boolean hasRadioList(Context context) {
		Cursor cursor = context.getContentResolver().query(Provider2.CONTENT_URI,
				new String[] { "name" }, null, null, null);
		boolean result = cursor.getCount() > 0;
		cursor.close();
		return result;
	}

	/**
	 * The parameter shadows the field of the same name. The listener is notified whether or not
	 * the download succeeded. On success, XmlLoader runs synchronously on this thread before
	 * pending rows are processed.
	 */
	private void updateAllRadioList(Context mContext) {
		String InputFile = mContext.getString(R.string.allRadioUrl);
		String filename = new FileDownloader(mContext, listener).downloadFromUrl(InputFile);
		
		if (listener != null)
			listener.onUpdate(null);
		if (filename != null) {
			new XmlLoader(mContext, filename, mQueue).run();

			updatePending(mContext);
		}
	}

	/**
	 * Same check as hasRadioList, but it counts only rows whose updateStatus equals
	 * UPDATE_AVAILABLE.
	 */
	public boolean updateAvailable(Context context) {
		ContentResolver cr = context.getContentResolver();
		Cursor managedCursor = cr.query(Provider2.CONTENT_URI, new String[] {
				"name" }, "updateStatus"
				+ "=" + UpdateStatus.UPDATE_AVAILABLE, null, null);
		boolean result;

		if (managedCursor.getCount() > 0) {
			result = true;
		} else {
			result = false;
		}
		managedCursor.close();
		return result;
	}

	public void updatePending(final Context context) {
		// A call made while a worker is running returns without starting a second one.
		if (updaterThread == null) {
			updaterThread = new Thread() {
				public synchronized void run() {
					ContentResolver cr = context.getContentResolver();

					// Rows left in UPDATING are included, so a list whose update was interrupted
					// is picked up again.
					Cursor managedCursor = cr.query(Provider2.CONTENT_URI,
							new String[] { "name",
									"streamUrl" },
							"updateStatus" + "="
									+ UpdateStatus.PENDING_UPDATE + " OR "
									+ "updateStatus" + "="
									+ UpdateStatus.UPDATING, null, null);

					// the updated row leaves the result set after requery
					while (managedCursor.moveToFirst()) {

						String name = managedCursor.getString(0);
						Log.i("UpdateTools", "Updating " + name);
						String inputFile = managedCursor.getString(1);
						// The loop ends because updateRadioList always marks the row UPTODATE,
						// even when its download fails.
						updateRadioList(context, name, inputFile);
						managedCursor.requery();
					}
					Log.i("UpdateTools", "finished updating");
					managedCursor.close();
					// Cleared before the listener runs, so isUpdating already reports false inside
					// the callback.
					updaterThread = null;
					if (listener != null)
						listener.onUpdate(null);
				}
			};
			updaterThread.start();
		}
	}

	private void updateRadioList(Context context, String name, String inputFile) {
		Log.i("Updating", "Updating" + name + " " + inputFile);
		String filename = null;

		// Marked before downloading, so a row interrupted mid-update stays in the worker's query.
		UpdateStatus.updateStatus(context, name, UpdateStatus.UPDATING);
		filename = new FileDownloader(context, listener).downloadFromUrl(inputFile);
		if (filename != null) {
			XmlLoader loader = new XmlLoader(context, filename, mQueue);
			loader.run();
		}
		// Set even when filename is null, so a failed download is not retried by the running
		// worker.
		UpdateStatus.updateStatus(context, name, UpdateStatus.UPTODATE);
		

	}
}
