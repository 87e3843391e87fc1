/*
 * Refreshes every placed home-screen widget of three kinds (big, small and minimal) to show the
 * station image, the selected list and the play/stop state. The short overload reads the stored
 * station from shared preferences and passes it to the full overload. The full overload asks
 * AppWidgetManager for the ids registered to each receiver class and calls updateWidget once per
 * id with the layout for that kind. updateWidget builds a RemoteViews, attaches click actions from
 * the static intents array, which it fills on first use, and pushes the views to that one widget.
 */
package com.cylelia.androradio.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.RemoteViews;

import com.cylelia.androradio.R;
import com.cylelia.androradio.image.ImageTools;
import com.cylelia.androradio.service.ServiceIntent;

public class WidgetProvider {
	
	/**
	 * Cached for the life of the process and built on the first widget update, indexed by the
	 * ServiceIntent INTENT_* constants. The play/stop button closes the service while playing.
	 */
	static public PendingIntent[] intents = null;
	
	
	/**
	 * Keys missing from the preference file come back as null and are passed on unchanged, so with
	 * no stored image path the icon view is left as the layout defines it.
	 */
	public static void updateWidgets(Context context, boolean isPlaying) {
        SharedPreferences prefs=context.getSharedPreferences(
				context.getString(R.string.sharedPreferenceFile),Context.MODE_PRIVATE);
        String radioName=prefs.getString("radioName",null);
		String radioURL=prefs.getString("radioURL",null);
		String imgPath = prefs.getString("imgPath", null);
		updateWidgets(context,isPlaying,radioName,radioURL,imgPath);
        
      }
	
        

	/**
	 * Each receiver class maps to one layout: WidgetReceiver1 to widget_big, WidgetReceiver2 to
	 * widget and WidgetReceiver3 to widgetmin. Kinds are processed in that order, and a null or
	 * empty id array skips its kind.
	 */
	public static void updateWidgets(Context context, boolean isPlaying,String radioName, String radioURL, String imgPath) {
		int[] myAppWidgetIds_big;
		int[] myAppWidgetIds_small;
		int[] myAppWidgetIds_min;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // A. Update all widgets if any exist
        myAppWidgetIds_big= appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetReceiver1.class));
        myAppWidgetIds_small=appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetReceiver2.class));
        myAppWidgetIds_min=appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetReceiver3.class));
    	int i,n;
    	if( (myAppWidgetIds_big!=null) && (myAppWidgetIds_big.length>0) ) {
            n=myAppWidgetIds_big.length;
            Log.d("WidgetProvider","update "+n+" big widgets");
            for (i=0; i < n; i++) {
            	updateWidget(context, appWidgetManager,myAppWidgetIds_big[i],radioName,radioURL,imgPath,isPlaying,R.layout.widget_big);
            }
    	}
    	if( (myAppWidgetIds_small!=null) && (myAppWidgetIds_small.length>0) ) {
            n=myAppWidgetIds_small.length;
            Log.d("WidgetProvider","update "+n+" small widgets");
            for (i=0; i < n; i++) {
                updateWidget(context, appWidgetManager,myAppWidgetIds_small[i],radioName,radioURL,imgPath,isPlaying,R.layout.widget);
            }
    	}
    	if( (myAppWidgetIds_min!=null) && (myAppWidgetIds_min.length>0) ) {
            n=myAppWidgetIds_min.length;
            Log.d("WidgetProvider","update "+n+" min widgets");
            for (i=0; i < n; i++) {
                updateWidget(context, appWidgetManager,myAppWidgetIds_min[i],radioName,radioURL,imgPath,isPlaying,R.layout.widgetmin);
            }
    	}
	}
	
	/**
	 * The null check must come before any setOnClickPendingIntent call below, since every click
	 * action is read from intents by its ServiceIntent index.
	 */
	private static void updateWidget(Context context,AppWidgetManager appWidgetManager, int widgetId, 
			String radioName, String radioURL, String imgPath, boolean isPlaying, int layoutId) {
		        // 1. get static intents
		        if (intents==null) {
		        	ServiceIntent serviceIntents = new ServiceIntent(context);
		        	intents=serviceIntents.getPendingIntents();
		        }
		        // 2. update the radio icon
		        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
		        // Any exception while decoding the file or adding the border is logged. The icon
		        // then keeps the layout's own image, and the buttons and the push still go ahead.
		        if (imgPath != null) {
		        		try {
		        		 Bitmap bmp=BitmapFactory.decodeFile(imgPath);
		        		 ImageTools imtool=new ImageTools(context);
		        		 bmp=imtool.addBorder(bmp);
		        		 views.setImageViewBitmap(R.id.widgetIcon, bmp);
		        		} catch (Exception e) {
		        			Log.e("WidgetProvider","Error loading bmp: "+e.getMessage());
		        		}
		        }
		        // 3. set the other buttons to appear only if it's not  minimalistic
		        if (layoutId!=R.layout.widgetmin) {
		            SharedPreferences prefs=context.getSharedPreferences(
		        			context.getString(R.string.sharedPreferenceFile),Context.MODE_PRIVATE);
		            String language = prefs.getString("language", null);
		            // "favorite" and "custom" pick bundled drawables. Any other value, including
		            // null, goes to LanguageImageSetter. A null file path from it falls back to
		            // R.drawable.icon.
		            if ("favorite".equals(language)) {
		            	views.setImageViewBitmap(R.id.widgetListSelected,
								BitmapFactory.decodeResource(context.getResources(),R.drawable.big_favorites));
		            } else if ("custom".equals(language)) {
		            	views.setImageViewBitmap(R.id.widgetListSelected,
								BitmapFactory.decodeResource(context.getResources(),R.drawable.icon));
		            } else {
		            	ImageTools iTools = new ImageTools(context);
		            	String flagName = iTools.LanguageImageSetter(language);
		            	if (flagName != null) {
		            		views.setImageViewBitmap(R.id.widgetListSelected,
		            				BitmapFactory.decodeFile(flagName));
		            	} else {
		            		views.setImageViewBitmap(R.id.widgetListSelected,
		            				BitmapFactory.decodeResource(context.getResources(),R.drawable.icon));
		            	}
		            }
		        	views.setOnClickPendingIntent(R.id.widgetListSelected, intents[ServiceIntent.INTENT_FILTER]);
		        	views.setOnClickPendingIntent(R.id.widgetForward, intents[ServiceIntent.INTENT_NEXT]);
		        	views.setOnClickPendingIntent(R.id.widgetBack, intents[ServiceIntent.INTENT_PREV]);
		        }
		        // Set for all three layouts, so tapping the station image works even on the
		        // minimal widget.
		        views.setOnClickPendingIntent(R.id.widgetIcon,intents[ServiceIntent.INTENT_OPEN]);
		        // 4. set the play/stop buttons
		        if (isPlaying==true) {
		        	// The image and the click action are always set together in both branches.
		        	// This keeps the button's look matched to the action it fires.
		        	views.setImageViewResource(R.id.widgetPlayStop,R.drawable.wstop_g);		        
		            views.setOnClickPendingIntent(R.id.widgetPlayStop,intents[ServiceIntent.INTENT_CLOSE]);
		        } else {
		        	views.setImageViewResource(R.id.widgetPlayStop,R.drawable.wplay_g);
		            views.setOnClickPendingIntent(R.id.widgetPlayStop,intents[ServiceIntent.INTENT_PLAYSTOP]);
		        }
		        // 5. update the widget
		        try {
		        	
		        // A failure here is logged for this widget id only; the caller's loop goes on to
		        // the next id.
		        appWidgetManager.updateAppWidget(widgetId, views);
		        } catch (Exception e) { Log.e("WIDGETPROVIDER","updateAppWidget "+widgetId+" failed "); }
		    }
	}
