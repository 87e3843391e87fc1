package com.cylelia.androradio.tools;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.cylelia.androradio.Provider2;
import com.cylelia.androradio.R;
import com.cylelia.androradio.xml.XmlLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Only one background update thread runs at a time; updaterThread is non-null while it runs.
 */
public class UpdateTools {

	private UpdateListener listener;
	
	public static boolean isUpdating() {
		return (updaterThread != null);
	}

	public UpdateTools() {
		
	}
	private static Thread updaterThread;
	/**
	 * These are the values stored in the updateStatus column.
	 */
	public static final int UPDATE_AVAILABLE = 0;
	public static final int PENDING_UPDATE = 1;
	public static final int UPDATING = 2;
	public static final int UPTODATE = 3;

	public static UpdateTools instance = new UpdateTools();

	/**
	 * Downloads the full radio list, loads it, then starts processing the pending rows. The
	 * listener gets null right after the download.
	 */
	public boolean updateAllRadioList(Context mContext, boolean testVersion) {
		String filename;
		String InputFile = mContext.getString(R.string.allRadioUrl);
		if (testVersion)
			InputFile = mContext.getString(R.string.testAllRadioUrl);
		filename = downloadFromUrl(mContext, InputFile, null, false);
		
		if (listener != null)
			listener.onUpdate((String)null);
		if (filename != null) {
			XmlLoader loader = new XmlLoader(mContext);
			loader.run(filename);

			updatePending(mContext);
			return true;
		}
		return false;
	}

	public boolean updateAvailable(Context context) {
		ContentResolver cr = context.getContentResolver();
		// Returns true if any row has updateStatus set to UPDATE_AVAILABLE.
		Cursor managedCursor = cr.query(Provider2.CONTENT_URI, new String[] {
				"name" }, "updateStatus"
				+ "=" + UPDATE_AVAILABLE, null, null);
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
		// A call made while an update thread is running is ignored.
		if (updaterThread == null) {
			updaterThread = new Thread() {
				public synchronized void run() {
					ContentResolver cr = context.getContentResolver();

					Cursor managedCursor = cr.query(Provider2.CONTENT_URI,
							new String[] { "name",
									"streamUrl" },
							"updateStatus" + "="
									+ PENDING_UPDATE + " OR "
									+ "updateStatus" + "="
									+ UPDATING, null, null);

					// the updated row leaves the result set after requery
					while (managedCursor.moveToFirst()) {

						String name = managedCursor.getString(0);
						Log.i("UpdateTools", "Updating " + name);
						String inputFile = managedCursor.getString(1);
						updateRadioList(context, name, inputFile);
						managedCursor.requery();
					}
					Log.i("UpdateTools", "finished updating");
					managedCursor.close();
					// This is cleared before the listener is notified, so isUpdating() already
					// returns false inside the callback.
					updaterThread = null;
					if (listener != null)
						listener.onUpdate((String)null);
				}
			};
			updaterThread.start();
		}
	}

	public void forceUpdate(final Context context) {
		if (updaterThread == null) {
			updaterThread = new Thread() {
				public synchronized void run() {
					ContentResolver cr = context.getContentResolver();

					// This reloads every enabled row, whatever its updateStatus is.
					Cursor managedCursor = cr.query(Provider2.CONTENT_URI,
							new String[] { "name",
									"streamUrl" },
									"enabled"
									+ "=1", null, null);

					 while (managedCursor.moveToNext()) {

						String name = managedCursor.getString(0);
						Log.i("UpdateTools", "Updating " + name);
						String inputFile = managedCursor.getString(1);
						updateRadioList(context, name, inputFile);
					}
					Log.i("UpdateTools", "finished updating");
					managedCursor.close();
					updaterThread = null;
					if (listener != null)
						listener.onUpdate((String)null);
				}
			};
			updaterThread.start();
		}
	}

	/**
	 * The row becomes UPTODATE even when the download fails, so it leaves the pending query either
	 * way.
	 */
	public void updateRadioList(Context context, String name, String inputFile) {
		Log.i("Updating", "Updating" + name + " " + inputFile);
		String filename = null;

		updateStatus(context, name, UPDATING);
		filename = downloadFromUrl(context, inputFile, null, false);
		if (filename != null) {
			XmlLoader loader = new XmlLoader(context);
			loader.run(filename);
		}
		updateStatus(context, name, UPTODATE);
		

	}

	/**
	 * Writes only when the stored status differs. It returns false for an unknown name or an
	 * unchanged status.
	 */
	public static boolean updateStatus(Context context, String name, int status) {
		boolean result = false;
		ContentResolver cr = context.getContentResolver();
		Cursor managedCursor = cr
				.query(Provider2.CONTENT_URI,
						new String[] { "updateStatus" },
						"name" + "=?", new String[] { name },
						null);

		if (managedCursor.moveToFirst()) {
			int actualStatus = managedCursor.getInt(0);
			if (actualStatus != status) {
				ContentValues values = new ContentValues();
				values.put("updateStatus", status);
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
			result = managedCursor.getInt(0);
		}
		managedCursor.close();
		return result;

	}

	private static final int BUFFERSIZE = 8000;


	/**
	 * Returns the saved file name, or null on a bad URL, a connection failure or a copy error.
	 * While the cache is on, a repeated URL returns the earlier name without any network access.
	 * With async set, it returns before the copy finishes, so the file may still be incomplete.
	 */
	public String downloadFromUrl(Context context, String userInput,
			String filename, boolean async) {
		String result = null;

		if (cache != null && cache.containsKey(userInput)) {
			result = cache.get(userInput);
		} else {
			InputStream is = null;
			URL url = null;
			try {
				url = new URL(userInput);
			} catch (MalformedURLException e) {
				Log.e("UpdaterTools", context.getString(R.string.invalidURL)
						+ " " + userInput);
				return result;
			}
			try {
				URLConnection ucon;
				try {
					ucon = url.openConnection();
				} catch (Exception e) {
					Log.e("UpdaterTools", ""
							+ context.getString(R.string.connectionError));
					return null;
				}
				try {
					// Define InputStreams to read from the URLConnection.
					is = ucon.getInputStream();

					BufferedInputStream bis = new BufferedInputStream(is,
							BUFFERSIZE);

					if (filename == null) {
						filename = url.getPath();
						int pos = filename.lastIndexOf('/');
						filename = filename.substring(pos + 1);
					}
					if (listener != null && filename != null)
						listener.onUpdate((String)filename);

					FileOutputStream fileOut = FileTools.openWrite(context,
							filename);

					BufferedOutputStream bos = new BufferedOutputStream(
							fileOut, BUFFERSIZE);

					// The copy thread owns both streams and closes them when it finishes.
					if (async) {
						AsyncCopyFile asyncCopy = new AsyncCopyFile(bos, bis);
						asyncCopy.start();
					} else {

						copyFile(bos, bis);

						bos.close();
						fileOut.close();
					}
					result = filename;

				} catch (Exception e) {
					Log.e("UpdaterTools", " "
							+ context.getString(R.string.cancelDownload) + " "
							+ e.getMessage());
					e.printStackTrace();
					return null;
				}
			} finally {
				// the asynchronous copy closes the stream itself
				if (!async) {
					try {
						is.close();
					} catch (Exception e1) {
					}
				}

			}
			// This is reached only after a successful start, because every failure returns
			// earlier.
			if (cache != null) {
				cache.put(userInput, filename);
			}
		}
		return result;
	}

	private static void copyFile(BufferedOutputStream bos,
			BufferedInputStream is)
			throws IOException {

		byte[] baf = new byte[BUFFERSIZE];
		int actual = 0;
		
		// The loop stops when read returns -1 at the end of the stream.
		actual = is.read(baf, 0, BUFFERSIZE);
		/* Read bytes from the InputStream */
		while (actual > 0) {
			bos.write(baf, 0, actual);

			actual = is.read(baf, 0, BUFFERSIZE);
		}

		// Both streams are closed here, so callers must not rely on them afterwards.
		bos.flush();
		bos.close();
		is.close();
	}

	
	class AsyncCopyFile extends Thread {
		BufferedOutputStream bos;
		BufferedInputStream is;

		public AsyncCopyFile(BufferedOutputStream bos, BufferedInputStream is) {
			super();
			this.bos = bos;
			this.is = is;
		}

		public void run() {

			try {
				copyFile(bos, is);
			} catch (IOException e) {
				Log.e("UpdaterTools", "Asynchronous Download failed "
						+ e.getMessage());
				e.printStackTrace();
			}
			super.run();
		}
	};

	/**
	 * Set a listener to retreive message from the updaters
	 */
	public static void setListener(UpdateListener listener) {
		instance.listener = listener;
	}

	/**
	 * Hide the connection indicator
	 */
	public void hideIndicator() {
		if (listener != null) {
			listener.onUpdate((String)null);
		}
	}

	/**
	 * Null means caching is off. createCache turns it on, and clearCache turns it off.
	 */
	private static HashMap<String, String> cache = null;

	/**
	 * Create a cache of downloaded files.
	 */
	public static void createCache() {
		cache = new HashMap<String, String>();
	}

	/**
	 * Clear the cache
	 */
	public static void clearCache() {
		if (cache != null) {
			cache.clear();
			cache = null;
		}
		instance.hideIndicator();
	}
}
