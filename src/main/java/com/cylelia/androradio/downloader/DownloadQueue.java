/*
 * addToQueue appends a URL under the queue's lock and starts a worker thread when none is running.
 * The worker takes URLs in order and hands each to one FileDownloader, which reports each file
 * name to the shared listener.
 */
package com.cylelia.androradio.downloader;

import android.content.Context;

import java.util.LinkedList;

/**
 * Downloads queued files one by one on a background thread. The listener is told each file name
 * as it is fetched, and null once the queue is empty.
 */
public class DownloadQueue implements Runnable {

	private FileDownloader mDownloader;
	private UpdateStatus.UpdateListener mListener;
	private final LinkedList<String> mQueue = new LinkedList<String>();
	private Thread mThread;

	public DownloadQueue(Context context, UpdateStatus.UpdateListener listener) {
		mDownloader = new FileDownloader(context, listener);
		mListener = listener;
	}

	/**
	 * Queues the URL and returns the local name its file will have, or null, queuing nothing, when
	 * the URL can't be used.
	 */
	public String addToQueue(String url) {
		String filename = FileDownloader.fileName(url);
		if (filename != null) {
			synchronized (mQueue) {
				mQueue.add(url);
				// mThread is null exactly when no worker is running, since the worker clears it
				// under the same lock before it leaves; a URL added then starts a new one.
				if (mThread == null) {
					mThread = new Thread(this);
					mThread.start();
				}
			}
		}
		return filename;
	}

	@Override
	public void run() {
		while (true) {
			String url;
			synchronized (mQueue) {
				url = mQueue.poll();
				if (url == null) {
					mThread = null;
					break;
				}
			}
			// Downloading runs outside the lock so addToQueue never waits for the network; a
			// failed download returns null and the loop goes on.
			mDownloader.downloadFromUrl(url);
		}
		if (mListener != null)
			mListener.onUpdate(null);
	}
}
