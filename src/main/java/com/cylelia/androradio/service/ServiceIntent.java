/*
 * Builds the Intents and matching PendingIntents behind the notification's content click and
 * buttons. Two open activities (RadioSelector and LanguageLister), and five target MediaService
 * with a boolean CTL_* extra naming the command. Both arrays have seven slots indexed by the
 * INTENT_* constants. The play/stop intent also carries the station name, URL and image path read
 * from shared preferences at call time, so a PendingIntent built earlier keeps the station saved
 * then until the intents are rebuilt.
 */
package com.cylelia.androradio.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.cylelia.androradio.LanguageLister;
import com.cylelia.androradio.MediaService;
import com.cylelia.androradio.R;
import com.cylelia.androradio.RadioSelector;

public class ServiceIntent {
	private Context mContext;
	/**
	 * Indices into the arrays from getIntents and getPendingIntents; each must stay below 7, the
	 * array length.
	 */
	public static final int INTENT_OPEN = 0;
	public static final int INTENT_PREV = 1;
	public static final int INTENT_PLAYSTOP = 2;
	public static final int INTENT_NEXT = 3;
	public static final int INTENT_CLOSE = 4;
	public static final int INTENT_TIMER = 5;
	public static final int INTENT_FILTER = 6;
	public static final String CTL_PREV = "prev";
   public static final String CTL_PLAYSTOP = "playstop";
   public static final String CTL_NEXT = "next";
   public static final String CTL_CLOSE = "close";
   public static final String CTL_TIMER = "timer";
	
	public ServiceIntent(Context c) {
		mContext = c;
	}
	
	/**
	 * All PendingIntents share request code 0 and stay distinct because their Intents differ in
	 * component or data URI, which PendingIntent matching compares while ignoring extras.
	 * FLAG_UPDATE_CURRENT makes an existing service PendingIntent take the new extras, such as a
	 * changed radioName.
	 */
	public PendingIntent[] getPendingIntents() {
		PendingIntent[] pi = new PendingIntent[7];
		Intent[] intents = getIntents();
		pi[INTENT_OPEN] = PendingIntent.getActivity(mContext, 0, intents[INTENT_OPEN], 0);
		pi[INTENT_PREV] = PendingIntent.getService(mContext, 0, intents[INTENT_PREV],
				PendingIntent.FLAG_UPDATE_CURRENT);
		pi[INTENT_PLAYSTOP] = PendingIntent.getService(mContext, 0, intents[INTENT_PLAYSTOP],
				PendingIntent.FLAG_UPDATE_CURRENT);
		pi[INTENT_NEXT] = PendingIntent.getService(mContext, 0, intents[INTENT_NEXT],
            PendingIntent.FLAG_UPDATE_CURRENT);
		pi[INTENT_CLOSE] = PendingIntent.getService(mContext, 0, intents[INTENT_CLOSE],
            PendingIntent.FLAG_UPDATE_CURRENT);
		pi[INTENT_TIMER] = PendingIntent.getService(mContext, 0, intents[INTENT_TIMER],
            PendingIntent.FLAG_UPDATE_CURRENT);
		pi[INTENT_FILTER] = PendingIntent.getActivity(mContext, 0, intents[INTENT_FILTER], 0);		
		return pi;
	}
	
	public Intent[] getIntents() {
		Intent[] intent = new Intent[7];

		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.sharedPreferenceFile), Context.MODE_PRIVATE);
		// Any of these is null when nothing has been saved; they are passed on as extras
		// unchanged.
		String name = prefs.getString("radioName", null);
		String url = prefs.getString("radioURL", null);
		String path = prefs.getString("imgPath", null);

      // intent to open
		intent[INTENT_OPEN] = new Intent(mContext, RadioSelector.class);
		
		// Intent to prev
		Intent intentPrev = new Intent(mContext, MediaService.class);
		// Each service intent gets its own data URI; without it the five MediaService intents
		// would match each other and share one PendingIntent.
		intentPrev.setData(Uri.parse("content://com.cylelia.androradio/1"));
		intentPrev.putExtra(CTL_PREV, true);
		intent[INTENT_PREV] = intentPrev;
		
		// Intent to playstop
		Intent intentPlayStop = new Intent(mContext, MediaService.class);
		intentPlayStop.setData(Uri.parse("content://com.cylelia.androradio/2"));
		intentPlayStop.putExtra(CTL_PLAYSTOP, true);
		intentPlayStop.putExtra("radioName", name);
		intentPlayStop.putExtra("radioURL", url);
		intentPlayStop.putExtra("imgPath", path);
		intent[INTENT_PLAYSTOP] = intentPlayStop;

		// Intent to close
      Intent intentClose = new Intent(mContext, MediaService.class);
      intentClose.setData(Uri.parse("content://com.cylelia.androradio/4"));
      intentClose.putExtra(CTL_CLOSE, true);
      intent[INTENT_CLOSE] = intentClose;

		// Intent to next
      Intent intentNext = new Intent(mContext, MediaService.class);
      intentNext.setData(Uri.parse("content://com.cylelia.androradio/3"));
      intentNext.putExtra(CTL_NEXT, true);
      intent[INTENT_NEXT] = intentNext;
      
      // Intent to set timer
      Intent intentTimer = new Intent(mContext, MediaService.class);
      intentTimer.setData(Uri.parse("content://com.cylelia.androradio/5"));
      intentTimer.putExtra(CTL_TIMER, true);
      intent[INTENT_TIMER] = intentTimer;
		
		// intents to filter
		intent[INTENT_FILTER] = new Intent(mContext, LanguageLister.class);
		
		return intent;
	}
}
