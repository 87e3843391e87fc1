/*
 * fileName takes the last segment of a URL's path, so a path "/a/logo.png" gives "logo.png".
 * downloadFromUrl opens the URL, tells the listener that name and copies the bytes through
 * 8000-byte buffers into the file FileTools.openWrite opens. Two URLs whose paths end alike get
 * the same local name.
 */
package com.cylelia.androradio.downloader;

import android.content.Context;
import android.util.Log;

import com.cylelia.androradio.R;
import com.cylelia.androradio.tools.FileTools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads one file into the app's files, named after the last segment of its URL.
 */
public class FileDownloader {

	private static final int BUFFERSIZE = 8000;

	private Context mContext;
	private UpdateStatus.UpdateListener listener;

	public FileDownloader(Context context, UpdateStatus.UpdateListener listener) {
		mContext = context;
		this.listener = listener;
	}

	/**
	 * The local name a URL is saved under, or null when the URL can't be used.
	 */
	public static String fileName(String userInput) {
		String filename = null;
		try {
			// The query is not part of getPath, so it never reaches the name; a path ending in "/"
			// or an empty path leaves "" and gives null.
			filename = new URL(userInput).getPath();
			int pos = filename.lastIndexOf('/');
			filename = filename.substring(pos + 1);
		} catch (MalformedURLException e) {
			return null;
		}
		return filename.length() > 0 ? filename : null;
	}

	/**
	 * Returns the saved file name, or null on a bad URL, a connection failure or a copy error.
	 */
	public String downloadFromUrl(String userInput) {
		// Checked first so a bad URL fails before any connection is opened.
		String filename = fileName(userInput);
		if (filename == null) {
			Log.e("UpdaterTools", mContext.getString(R.string.invalidURL) + " " + userInput);
			return null;
		}
		InputStream is = null;
		try {
			URLConnection ucon = new URL(userInput).openConnection();
			// Define InputStreams to read from the URLConnection.
			is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is, BUFFERSIZE);

			// The name is reported once the connection's stream is open and before any byte is
			// copied, so a listener can show which file is being fetched.
			if (listener != null)
				listener.onUpdate((String)filename);

			FileOutputStream fileOut = FileTools.openWrite(mContext, filename);
			BufferedOutputStream bos = new BufferedOutputStream(fileOut, BUFFERSIZE);
			copyFile(bos, bis);
			fileOut.close();
			return filename;
		} catch (Exception e) {
			// Any failure, from connecting to writing, is logged and gives null.
			Log.e("UpdaterTools", " " + mContext.getString(R.string.cancelDownload) + " "
					+ e.getMessage());
			return null;
		} finally {
			try {
				is.close();
			} catch (Exception e1) {
			}
		}
	}

	private static void copyFile(BufferedOutputStream bos,
			BufferedInputStream is)
			throws IOException {

		// Each pass writes only the bytes actually read, which can be fewer than BUFFERSIZE.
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
}
