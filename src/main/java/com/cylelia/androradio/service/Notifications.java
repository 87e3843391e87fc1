/*
 * Builds and posts the single ongoing playback notification under NOTIFICATION_ID, with title,
 * status text, an optional scaled station image and action buttons bound to the PendingIntents
 * made once by ServiceIntent in the constructor. Callers call update whenever playback state
 * changes. dismiss cancels the notification and sets a flag, after which every update returns null
 * and posts nothing.
 */
package com.cylelia.androradio.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cylelia.androradio.R;
import com.cylelia.androradio.tools.Misc;

public class Notifications {
   private static final int NOTIFICATION_ICON_SIZE = 96;
   public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNM;
	private Context mContext;
	private PendingIntent[] mIntents;
	/**
	 * Volatile because dismiss and update may run on different threads; once set to true it is
	 * never reset in this class.
	 */
	private volatile boolean isClosing = false;

	public Notifications(Context c) {
		mContext = c;
		mIntents = new ServiceIntent(c).getPendingIntents();
		mNM = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
	}


	public Notification update(String title, String status, String imgPath, boolean playing) {
	   Notification mNotification = null;
	   if(isClosing == true)
	      return mNotification;
		Bitmap bmp = null;
		if(imgPath != null) {
     		try {
           bmp = BitmapFactory.decodeFile(imgPath);
           bmp = Bitmap.createScaledBitmap(bmp, NOTIFICATION_ICON_SIZE, NOTIFICATION_ICON_SIZE, true);
     		} catch (Exception e) {
     			Log.e("WidgetProvider", "Error loading bmp: " + e.getMessage());
     		}
		}
		
		NotificationCompat.Builder mBuilder =
		      new NotificationCompat.Builder(mContext)
		      .setSmallIcon(R.drawable.icon_32)
            .setContentTitle(title)
            .setContentText(status)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(mIntents[ServiceIntent.INTENT_OPEN])
            .setOngoing(true)
            .setWhen(0);
      if(bmp != null)
         mBuilder.setLargeIcon(bmp);
      
      SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.sharedPreferenceFile), Context.MODE_PRIVATE);
      
      // add action buttons
      int timerMS = prefs.getInt("TimerHours", 0)*3600*1000;
      timerMS += prefs.getInt("TimerMinutes", 10)*60000;
      
      // Both branches add two actions, so play/stop always sits in the second slot; when stopped
      // the first slot is an icon-less, untitled action that opens RadioSelector.
      if(playing)
      {
         mBuilder.addAction(R.drawable.ic_menu_timer2, Misc.millisecondsToString(timerMS, false), mIntents[ServiceIntent.INTENT_TIMER]);
         mBuilder.addAction(R.drawable.wstop_g, "", mIntents[ServiceIntent.INTENT_PLAYSTOP]);
      }
      else{
         mBuilder.addAction(0, "", mIntents[ServiceIntent.INTENT_OPEN]);
         mBuilder.addAction(R.drawable.wplay_g, "", mIntents[ServiceIntent.INTENT_PLAYSTOP]);
      }
      mBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "", mIntents[ServiceIntent.INTENT_CLOSE]);
		
		mNotification = mBuilder.build();
		// Checked again because dismiss may have run while the notification was being built.
		if(isClosing == false)
		   mNM.notify(NOTIFICATION_ID, mNotification);
		return mNotification;
	}

	public void dismiss() {
	   isClosing = true;
		mNM.cancel(NOTIFICATION_ID);
	}
}
