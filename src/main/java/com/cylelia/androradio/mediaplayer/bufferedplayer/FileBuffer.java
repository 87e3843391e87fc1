/*
 * Coordinates numbered cacheN.mp3 files between a downloader writing ahead and players reading
 * behind. currentWriteFile is the file being written and currentReadFile the next file to hand
 * out. The downloader calls readyToSwitchBuffer after each chunk, and getInputBuffer blocks until
 * enough files lie ahead of the reader. Sizes are read from shared preferences in start into
 * static fields, so they apply to every instance. stop clears the buffer flag, which makes waiting
 * readers get null.
 */
package com.cylelia.androradio.mediaplayer.bufferedplayer;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylelia.androradio.R;
import com.cylelia.androradio.tools.FileTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileBuffer {
	public static int MIN_BUFFER_SIZE = 250000;
	public static int NB_BUFFER = 1;

	public boolean buffer = true;
	private boolean needNextBuffer = false;
	private BufferDownloader downloader;
	int currentReadFile = 0;
	int currentWriteFile = -1;

	public FileBuffer(BufferDownloader bufferDownloader) {
		downloader = bufferDownloader;
		needNextBuffer = false;
	}

	public boolean start(Context context) {
		boolean result = true;
		SharedPreferences customSharedPreference = context.getSharedPreferences(context.getString(R.string.sharedPreferenceFile), Context.MODE_PRIVATE);
		MIN_BUFFER_SIZE = customSharedPreference.getInt("bufferSize", 250000);
		NB_BUFFER = customSharedPreference.getInt("nbBuffer", 1);
		if (downloader.startDownload(context, this)) {
			buffer = true;
		} else
			result = false;
		return result;
	}

	public void stop(Context context) {
		buffer = false;
		downloader.stop();
		clearFiles(context);
	}

	/**
	 * Cuts the current file when stopped, or once it exceeds MIN_BUFFER_SIZE and either a reader
	 * is waiting or the writer is exactly NB_BUFFER files ahead. With NB_BUFFER 1, read index 0
	 * and write index 1, file 1 closes after 250000 bytes.
	 */
	public boolean readyToSwitchBuffer(int totalBytesRead) {
		return !buffer
				|| (needNextBuffer && totalBytesRead > MIN_BUFFER_SIZE)
				|| (currentReadFile + NB_BUFFER == currentWriteFile && totalBytesRead > MIN_BUFFER_SIZE);
	}

	/**
	 * A file is handed out only when the writer is more than NB_BUFFER files ahead. With read
	 * index 0 and NB_BUFFER 1, the writer must reach file 2. Otherwise this sets needNextBuffer,
	 * so the writer cuts its file as soon as it passes the minimum size.
	 */
	private boolean isBufferReady() {
		boolean result = true;
		if (currentWriteFile > currentReadFile + NB_BUFFER)
			needNextBuffer = false;
		else {
			needNextBuffer = true;
			result = false;
		}
		return result;
	}

	public FileOutputStream switchOutputBuffer(Context context) {
		currentWriteFile++;
		FileOutputStream out = FileTools.openWrite(context, "cache" + currentWriteFile + ".mp3");
		return out;
	}

	/**
	 * Must be read before getInputBuffer, which advances the read index after opening.
	 */
	public String getInputFileName() {
		return "cache" + currentReadFile + ".mp3";
	}

	public FileInputStream getInputBuffer(Context context) {
		// Polls every 100 ms and returns null once stop clears the flag. Otherwise it opens the
		// current read file and advances the index.
		while (buffer && !isBufferReady()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return (!buffer ? null : (FileTools.openRead(context, "cache" + (currentReadFile++) + ".mp3")));
	}

	public void clearFiles(Context context) {
		if (context != null) {
			String root = FileTools.getAbsolutePath(context, "");
			// Goes through every index up to the last written file, including files that players
			// have already deleted.
			for (int i = 0; i <= currentWriteFile; i++) {
				File f = new File(root + "/cache" + i + ".mp3");
				if (f.exists())
					f.delete();
			}
		}
	}

	public boolean isBuffering() {
		return (downloader != null ? downloader.buffering : false);
	}

}
