/*
 * Streams bytes from a URL into a chain of numbered cache files owned by a FileBuffer, on a
 * background thread. startDownload opens the connection with a 2 second connect timeout. It then
 * hands the stream to a new thread that writes 16 KB chunks into the current output file, and
 * after each chunk it asks the FileBuffer whether to roll over to the next file. The download
 * flag, cleared by stop, ends the loop, and buffering is true from the first written chunk until
 * the loop exits. A static listener, shared by all instances, receives progress as a percentage of
 * the minimum buffer size, and -1 when the loop ends.
 */
package com.cylelia.androradio.mediaplayer.bufferedplayer;

import android.content.Context;
import android.util.Log;

import com.cylelia.androradio.downloader.UpdateStatus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class BufferDownloader {
	private String url;
	private FileBuffer fileBuffer;
	private boolean download;
	public boolean buffering;
	private static UpdateStatus.UpdateListener listener;

	public BufferDownloader(String fromUrl) {
		url = fromUrl;
		download = false;
		buffering = false;
	}

	/**
	 * Returns true once the connection is open and the reader thread has started. Any exception
	 * while connecting is logged, clears the download flag and yields false.
	 */
	public boolean startDownload(final Context context, FileBuffer outputBuffer) {
		boolean result = false;
		download = true;
		fileBuffer = outputBuffer;
		try {
			result = downloadBuffer(context, url);
		} catch (Exception e) {
			Log.e(getClass().getName(), "Unable to initialize the MediaPlayer for fileUrl " + url, e);
			download = false;
		}

		return result;
	}

	public void stop() {
		download = false;
	}

	private boolean downloadBuffer(final Context context, String mediaUrl) throws IOException {
		// Open an URL connection
		URL url = new URL(mediaUrl);
		URLConnection cn = url.openConnection();
		cn.setConnectTimeout(2000);
		cn.connect();
		final InputStream stream = cn.getInputStream();
		boolean result = false;
		if (stream == null) {
			Log.e(getClass().getName(), "Unable to create InputStream for mediaUrl:" + mediaUrl);
		} else {
			Runnable runnable = new Runnable() {
				public void run() {
					try {
						downloadLoop(context, stream);
					} catch (Exception e) {
						Log.e(getClass().getName(), "download Loop died", e);
					}
				}
			};

			// The read loop runs on its own thread, so startDownload returns without waiting for
			// any data.
			new Thread(runnable).start();
			result = true;
		}
		return result;
	}

	private void downloadLoop(Context context, InputStream stream) {
		// Create a byte array for URLConnection
		FileOutputStream out = fileBuffer.switchOutputBuffer(context);
		byte[] buf = new byte[16384];
		int numread = 0;
		int totalRead = 0;
		do {
			try {
				numread = stream.read(buf);
				if (numread <= 0)
					break;
				out.write(buf, 0, numread);
				totalRead += numread;
				buffering = true;
				if (listener != null)
					listener.onUpdate(totalRead * 100 / FileBuffer.MIN_BUFFER_SIZE);
				if (!download) {
					break;
				} else if (fileBuffer.readyToSwitchBuffer(totalRead)) {
					out.flush();
					out.close();
					out = fileBuffer.switchOutputBuffer(context);
					totalRead = 0;
				}
			} catch (IOException e) {
				// A failed read or write ends the download instead of retrying it forever.
				Log.e(getClass().getName(), "download Loop failed", e);
				break;
			}
		} while (download && (out != null));
		// -1 tells the listener that the loop has ended, whether by stop, end of stream or error.
		if (listener != null)
			listener.onUpdate(-1);
		try {
			if (out != null)
				out.close();
			stream.close();
		} catch (IOException e) {
		}
		buffering = false;
	}

	public static void setListener(UpdateStatus.UpdateListener l) {
		listener = l;

	}
}
