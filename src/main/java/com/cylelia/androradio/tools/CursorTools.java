/*
 * Builds station queries against Provider, whose rows hold name, stream URL, image, language and
 * an enabled level, filtered by the languages enabled in Provider2 or by a favorites, search or
 * single-language filter. Static helpers run synchronous queries and updates for favorites and
 * custom stations. As LoaderCallbacks, an instance turns a loader id into a CursorLoader. When a
 * load ends it may prefetch images off the calling thread, then through a handler swaps the cursor
 * into the RadioAdapter and forwards the callback to listeners, which are held weakly and pruned
 * whenever a callback walks the list.
 */
package com.cylelia.androradio.tools;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.cylelia.androradio.Provider;
import com.cylelia.androradio.Provider2;
import com.cylelia.androradio.R;
import com.cylelia.androradio.backup.RadioBackupAgent;
import com.cylelia.androradio.downloader.UpdateTools;
import com.cylelia.androradio.model.Radio;
import com.cylelia.androradio.view.RadioAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CursorTools implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Interface implemented by Loader listeners
	 *
	 */
	public interface LoaderListener {

		public void onCreateLoader(int id, Bundle args);
		public void onLoadFinished(Loader<Cursor> loader, Cursor data);
		public void onLoaderReset(Loader<Cursor> loader);
		
	}
	
   /**
    * Projection for every station query here, so callers can look columns up by these names.
    */
   public static final String[] RADIO_COLUMNS = {
      "_id",
      "image",
      "name",
      "streamUrl",
      "moreinfo",
      "enabled",
      "language"};
   
   public static final String[] LANG_COLUMNS = { "_id", "image", "language" };
   
   public final static String SEARCH   = "search";
   public final static String CUSTOM   = "custom";
   public final static String FAVORITES= "favorite";
   
   /**
    * Loader ids: apart from FILTER_NONE they are hash codes of the filter names, and
    * onCreateLoader treats any other id as a single-language filter.
    */
   public final static int FILTER_NONE = 0;
   public final static int FILTER_SEARCH = SEARCH.hashCode();
   public final static int FILTER_CUSTOM = CUSTOM.hashCode();
   public final static int FILTER_FAVORITES = FAVORITES.hashCode();
   private Context mContext;
   private RadioAdapter mAdapter;
   private UpdateTools mUpdateTools;
   /**
    * Weak references let a listener be garbage collected without unregistering; cleared entries
    * are removed while iterating.
    */
   private List<WeakReference<LoaderListener>> mLoaderListener = new ArrayList<WeakReference<LoaderListener>>();
   /** The cursor delivered last: the one the adapter is to show once its prefetch ends. */
   private Cursor mLastCursor;

   public CursorTools(Context c, RadioAdapter a) {
      mAdapter = a;
      mContext = c;
      mUpdateTools = UpdateTools.getInstance(c, null, null);
   }
   
   public void addListener(LoaderListener l) {
	   mLoaderListener.add(new WeakReference<CursorTools.LoaderListener>(l));
   }
   
   private static String getAllSelectedLanguage(Context c) {
      return getAllSelectedLanguage(c, new ArrayList<String>());
   }
   
   /**
    * Returns an OR of language=? terms, one per enabled Provider2 row with a non-null language,
    * and appends each value to selectionArgs; for enabled "en" and "fr" it returns "language=?  OR
    * language=? " and adds both. Returns an empty string when nothing is enabled or the query
    * yields a null cursor.
    */
   private static String getAllSelectedLanguage(Context c, List<String> selectionArgs) {
      // get registered countries
      Cursor brsCursor = c.getContentResolver().query(
            Provider2.CONTENT_URI,
            new String[] {"language"},
            "enabled>=1",null,null);
      String selectedCountry="";
      if(brsCursor != null)
      while(brsCursor != null && brsCursor.moveToNext()) { 
         String lang = brsCursor.getString(0);
         if(selectedCountry.length() > 0)
            selectedCountry += " OR ";
         if(lang != null) {
            selectedCountry += "language=? ";
            selectionArgs.add(lang);
         }
      }
      if(brsCursor != null)
         brsCursor.close();
      return selectedCountry;
   }
   
   /**
    * True only if some station has exactly this name; a null cursor counts as no match.
    */
   public static boolean nameExist(Context c, String previousName) {
      Cursor cursor = c.getContentResolver().query(
            Provider.CONTENT_URI,
            new String[] {"_id", "name"},
            "name=?", new String[] {previousName}, null);
      boolean bret = false;
      if(cursor == null) {
    	  bret = false;
      }else if(cursor.getCount() > 0) {
         bret = true;
         cursor.close();
      } else
         cursor.close();
      return bret;
   }
   
	/**
	 * Matches by _id only; the enabled level also decides whether list queries include the
	 * station, since they keep enabled>=1.
	 */
	public static void addToFavorites(Context context, Radio radio) {
		ContentValues cteValues = new ContentValues();
		cteValues.put("enabled", Radio.FAVORITE);
		context.getContentResolver().update(Provider.CONTENT_URI, cteValues, "_id=?", new String[] {String.valueOf(radio.id)});
	}
	
	public static void delFromFavorites(Context context, Radio radio) {
		ContentValues cteValues = new ContentValues();
		cteValues.put("enabled", Radio.ENABLED);
		context.getContentResolver().update(Provider.CONTENT_URI, cteValues, "_id=?", new String[] {String.valueOf(radio.id)});
	}
	
   /*
	 * Custom radios stuff
	 */
	public static boolean hasCustomRadio(Context c) {
		// Counts rows whose language column is the literal CUSTOM marker, which createCustomRadio
		// stores.
		Cursor cursor = c.getContentResolver().query(
            Provider.CONTENT_URI,
            new String[] { "_id" },
            "language='"+CUSTOM+"'",null,null);
		boolean bRet = false;
		if(cursor == null) {
			bRet = false;
		}else if(cursor.getCount() > 0) {
			bRet = true;
			cursor.close();
		} else
			cursor.close();
		return bRet;
	}
	
	public static void createCustomRadio(Context context, Radio newRadio) {
		ContentValues values = new ContentValues();
		values.put("name", newRadio.name);
		values.put("image", newRadio.imgPath);
		values.put("moreinfo", newRadio.info);
		values.put("language", CUSTOM);
		values.put("streamUrl", newRadio.url);
		values.put("version", "0");
		// ENABLED, so the station shows in lists but not among favorites.
		values.put("enabled", Radio.ENABLED);
		ContentResolver resolver = context.getContentResolver();
		resolver.insert(Provider.CONTENT_URI, values);
	}
	
	public static void deleteCustomRadio(Context context, Radio selectedRadio) {
		// Deletes by _id, then calls RadioBackupAgent.doBackup.
		context.getContentResolver().delete(Provider.CONTENT_URI, "_id=?", new String[] {String.valueOf(selectedRadio.id)});
		RadioBackupAgent.doBackup(context, true);
	}
	
	/**
	 * Returns an empty list when the query yields no cursor; each row becomes a Radio with name,
	 * URL, info, enabled level, image path and language.
	 */
	public static List<Radio> getCustomRadios(Context context) {
		List<Radio> radios = new ArrayList<Radio>();
		Cursor cursor = context.getContentResolver().query(
				Provider.CONTENT_URI,
				CursorTools.RADIO_COLUMNS,
				"language='"+CUSTOM+"'", null, null);
		if (cursor != null) {
			int mNameColumnId = cursor.getColumnIndex("name");
			int mStreamUrlColumnId = cursor.getColumnIndex("streamUrl");
			int mInfoUrlColumnId = cursor.getColumnIndex("moreinfo");
			int mImageColumnId = cursor.getColumnIndex("image");
			int mEnabledColumnId = cursor.getColumnIndex("enabled");
			int mLanguageColumnId = cursor.getColumnIndex("language");
			
			while((cursor != null) && cursor.moveToNext()) {
				Radio holder = new Radio();
				holder.name = cursor.getString(mNameColumnId);
				holder.url = cursor.getString(mStreamUrlColumnId);
				holder.info = cursor.getString(mInfoUrlColumnId);
				holder.enabled = cursor.getInt(mEnabledColumnId);
				holder.imgPath = cursor.getString(mImageColumnId);
				holder.language = cursor.getString(mLanguageColumnId);
				radios.add(holder);
			}
			cursor.close();
		}
		
		return radios;
	}
	

   /**
    * Uses the "language" preference as the filter; a null preference means all enabled languages.
    */
   public static Cursor getCurrentListCursor(Context c) {
      SharedPreferences prefs = c.getSharedPreferences(c.getString(R.string.sharedPreferenceFile),Context.MODE_PRIVATE);
      String languageSelected = prefs.getString("language", null);
      return getCurrentListCursor(c, languageSelected);
   }
   
   public static Cursor getCurrentListCursor(Context c, String languageSelected) {
      Cursor cursor;
      // Favorites are matched case-insensitively by name; null, empty or any other language takes
      // the enabled-station branch.
      if((languageSelected == null) || (!languageSelected.equalsIgnoreCase(CursorTools.FAVORITES))) {
         String selectedCountry;
         List<String> selectionArgs = new ArrayList<String>();
         
         if(languageSelected != null && languageSelected.length() > 0) {
            selectedCountry = "language=?";
            selectionArgs.add(languageSelected);
         } else 
            selectedCountry = getAllSelectedLanguage(c, selectionArgs);
         // With no explicit language the filter comes from Provider2; if that is empty the query
         // falls back to every enabled station.
         if(selectedCountry != null && selectedCountry.length() > 0) {
            cursor = c.getContentResolver().query(
                  Provider.CONTENT_URI,
                  CursorTools.RADIO_COLUMNS,
                  "enabled>=1 AND ( " + selectedCountry + " )",
                  selectionArgs.toArray(new String[selectionArgs.size()]), null);
         } else {
            cursor = c.getContentResolver().query(
                  Provider.CONTENT_URI,
                  CursorTools.RADIO_COLUMNS,
                  "enabled>=1", null, null);
         }
      } else { // Load favorites
         // Favorites are the rows whose enabled level is exactly 2.
         cursor = c.getContentResolver().query(
               Provider.CONTENT_URI,
               CursorTools.RADIO_COLUMNS,
               "enabled==2", null, null);
      }
      // May be null if the resolver returns none; the caller owns the cursor and must close it.
      return cursor;
   }
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Listeners hear about the loader before it is created, with the same id and args.
		Iterator<WeakReference<LoaderListener>> iterator = mLoaderListener.iterator();
		while(iterator.hasNext()) {
			WeakReference<LoaderListener> weakRef = iterator.next();
			LoaderListener listenerRef = weakRef.get();
			if(listenerRef == null)
				iterator.remove();
			else
				listenerRef.onCreateLoader(id, args);
		}
		
		// A branch that returns nothing falls through to the catch-all loader of all enabled
		// stations, e.g. FILTER_NONE with no enabled language, or a language id without a
		// "language" argument.
		if(id == FILTER_NONE) {
	         String selectedCountry;
	         
	         List<String> selectionArgs = new ArrayList<String>();
	         selectedCountry = getAllSelectedLanguage(mContext, selectionArgs);
	         if(selectedCountry != null && selectedCountry.length() > 0) {
	            return new CursorLoader(
	                  mContext,
	                  Provider.CONTENT_URI, CursorTools.RADIO_COLUMNS,
					  "enabled>=1" + " AND ( " + selectedCountry + " )",
	                  selectionArgs.toArray(new String[selectionArgs.size()]), null);

	         } 
		} else if(id == FILTER_SEARCH) {
		   // args must be non-null here. The pattern is wrapped for a substring LIKE match, "jazz"
		   // becoming "%jazz%", and the search is not limited to enabled stations.
		   String pattern = args.getString("pattern");
         return new CursorLoader(
               mContext,
               Provider.CONTENT_URI, CursorTools.RADIO_COLUMNS,
			   "name like ?",
               new String[] {"%"+pattern+"%"}, null);
      } else if(id == FILTER_FAVORITES) {
         return new CursorLoader(
               mContext,
               Provider.CONTENT_URI, CursorTools.RADIO_COLUMNS,
			   "enabled==2",
               null, null);
      } else  { // language hashcode filter
    	 // Any other id is a language filter; the language comes from args, not from the id.
    	 String languageSelected = null; 
    	 if(args != null)
    		 languageSelected = args.getString("language");
    	 if(languageSelected != null) {
	         return new CursorLoader(
	               mContext,
	               Provider.CONTENT_URI, CursorTools.RADIO_COLUMNS,
				   "enabled>=1" + " AND ( " + "language=?" + " )",
	               new String[] {languageSelected}, null);
    	 }
      }
      return new CursorLoader(
            mContext,
            Provider.CONTENT_URI, CursorTools.RADIO_COLUMNS,
			"enabled>=1",
            null, null);
	}
	
	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
		// Recorded on the calling thread so the handler, bound to that thread's looper, can tell
		// whether this cursor is still the newest.
		mLastCursor = cursor;
		// The callback runs later on the thread that delivered the load, after either an immediate
		// message or the background prefetch.
		final Handler handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// A newer load may have been delivered, or have closed this cursor, meanwhile.
				if (cursor.isClosed() || cursor != mLastCursor)
					return true;
				mAdapter.swapCursor(cursor);
				mAdapter.notifyDataSetChanged();
				
				Iterator<WeakReference<LoaderListener>> iterator = mLoaderListener.iterator();
				while(iterator.hasNext()) {
					WeakReference<LoaderListener> weakRef = iterator.next();
					LoaderListener listenerRef = weakRef.get();
					if(listenerRef == null)
						iterator.remove();
					else
						listenerRef.onLoadFinished(loader, cursor);
				}
				return true;
			}
			
		});
		// While UpdateTools reports an update in progress, the image prefetch is skipped and the
		// cursor is shown at once.
		if(mUpdateTools.isUpdating()) {
			handler.sendEmptyMessage(0);
		} else {
			// Do pre-fetch in background
			Runnable r1 = new Runnable() {
				
				@Override
				public void run() {
					mAdapter.prefetchImages(cursor);
					handler.sendEmptyMessage(0);
				}
			};
			// One new thread per load; an older prefetch that finishes after a newer load is
			// dropped by the mLastCursor check.
			new Thread(r1).start();
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Iterator<WeakReference<LoaderListener>> iterator = mLoaderListener.iterator();
		while(iterator.hasNext()) {
			WeakReference<LoaderListener> weakRef = iterator.next();
			LoaderListener listenerRef = weakRef.get();
			if(listenerRef == null)
				iterator.remove();
			else
				listenerRef.onLoaderReset(loader);
		}
	   // Clears the adapter's cursor after listeners are told, so the adapter stops reading from
	   // the reset loader's data.
	   mAdapter.swapCursor(null);
	}
	

}
