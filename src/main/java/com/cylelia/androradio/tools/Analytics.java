/*
 * Lazily creates one shared analytics tracker under the class lock, tags it with package name,
 * version code and version name ("?" where lookup fails), then starts a session.
 */
package com.cylelia.androradio.tools;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class Analytics {
	private static GoogleAnalyticsTracker sTracker = null;

	private Analytics() { }
	
	public static synchronized GoogleAnalyticsTracker getInstance(Application context) {
	   	if (sTracker == null) {
	        sTracker = GoogleAnalyticsTracker.getInstance();
			// If the first call passes null, no version or session is ever set, since later calls
			// see sTracker non-null.
			if (context != null) {
				// retrieve the version info
				PackageManager manager = context.getPackageManager();
				String pn = "?";
				String vc = "?";
				String vn = "?";
				try {
				    PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
				    pn = info.packageName;
				    vc = "" + info.versionCode;
				    vn = info.versionName;
				} catch (PackageManager.NameNotFoundException e) {
				}
				
				sTracker.setProductVersion("from Android pn:"+pn+" vc:"+vc+" vn:"+vn, "");
	        	sTracker.startNewSession("UA-XXXXXXXX-X", context);
			}
	    }
		return sTracker;
	}
}
