/*
 * Stand-in for the Google Analytics tracker, an analytics service this project does not rebuild:
 * it sends nothing and only logs what it is given, with just the members the app calls.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String TAG = "Analytics";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void setProductVersion(String product, String version) {
	}

	public void startNewSession(String accountId, Context context) {
	}

	public void trackPageView(String page) {
		Log.d(TAG, "page " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.d(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
	}

	/**
	 * This stub sends nothing and always reports success, while the real tracker sends its queued
	 * hits.
	 */
	public boolean dispatch() {
		return true;
	}

	public void stopSession() {
	}
}
