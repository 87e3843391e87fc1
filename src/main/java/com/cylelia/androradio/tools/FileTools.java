/*
 * Routes file access by name: names ending in ".xml" go to the app's private internal storage
 * through the Context, and every other name goes under a cache directory. That directory is
 * resolved once by getCachePath and kept in a static field. openWrite, openRead, getAbsolutePath
 * and delete all use this same split. For non-xml names, openRead, getAbsolutePath and delete
 * leave a name alone if it already starts with the cache path, and prefix it otherwise. Open
 * failures are printed and the caller gets null.
 */
package com.cylelia.androradio.tools;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.cylelia.androradio.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

public class FileTools {

	/**
	 * Resolved on the first getCachePath call and returned as-is afterwards for the life of the
	 * process.
	 */
	private static String mCachePath = null;
	public static FileOutputStream openWrite(Context ctx,String pathName) {
		FileOutputStream ret = null;
		// Unlike openRead, a non-xml name here always gets the cache path prefixed, even if it
		// already starts with it.
		if (pathName.endsWith(".xml")) {
			try {
				ret = ctx.openFileOutput(pathName, Context.MODE_PRIVATE);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}		
		} else {
			String cachePath = getCachePath(ctx);
			File path = new File(cachePath);
			// The directory must exist before FileOutputStream can create the file. The boolean
			// result is ignored, so an existing directory is fine.
			path.mkdirs();
			
			File file = new File(cachePath + "/" + pathName); 
			try {
				// false truncates any existing file rather than appending.
				ret = new FileOutputStream(file,false);
			} catch (FileNotFoundException e) {
				Log.e("FileTools","Could not open file for writing "+file);
				e.printStackTrace();
			}
		}
		return ret;
	}

	public static FileInputStream openRead(Context ctx,String pathName) {
		FileInputStream ret = null;
		if (pathName.endsWith(".xml")) {
			try {
				ret = ctx.openFileInput(pathName);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}		
		} else {
			String cachePath = getCachePath(ctx);
			String fileName = pathName;
			// With cache path "/x/cache", "a.png" becomes "/x/cache/a.png", while "/x/cache/a.png"
			// is used unchanged.
			if (!pathName.startsWith(cachePath)) {
				fileName = cachePath + "/" + fileName;
			}

			File file = new File(fileName); 
			try {
				ret = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	public static String getAbsolutePath(Context ctx, String pathName) {
		String ret = null;
		// A null name yields null instead of throwing.
		if (pathName==null) {
			ret = null;
		} else if (pathName.endsWith(".xml")) {
			ret = ctx.getFilesDir().getAbsolutePath()+"/"+pathName;		
		} else {
			String cachePath = getCachePath(ctx);
			if (pathName.startsWith(cachePath)) {
				ret = pathName;
			} else {
				ret = cachePath + "/" + pathName;
			}			
		}
		return ret;
	}

	public static void delete(Context ctx,String pathName) {
		if (pathName!=null) {
			if (pathName.endsWith(".xml")) {
				ctx.deleteFile(pathName);
			} else {
				String cachePath = getCachePath(ctx);
				if (!pathName.startsWith(cachePath)) {
					pathName = cachePath + "/" + pathName;
				}

				// Create folder if needed
				File path = new File(cachePath);
				path.mkdirs();
			
				File file = new File(pathName); 
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Returns only the last path segment, e.g. "/x/cache/logo.png" gives "logo.png".
	 */
	public static String getFilename(String filepath) {
		File file = new File(filepath);
		return file.getName();
	}

	/**
	 * First tries the path from the sdcardPath string resource, and uses it if that directory
	 * already exists. Otherwise, on API 9 and later, it takes the app's external files directory
	 * through reflection. If the API is older or that call throws, it falls back to the resource
	 * path anyway. On that first call ret already holds the resource path, so the fallback case
	 * returns it too.
	 */
	public static String getCachePath(Context ctx) {
		String ret = null;
		if (mCachePath==null) {

			String defaultPath = ctx.getString(R.string.sdcardPath);
			ret = defaultPath;
			File file = new File(defaultPath);
			if (file.exists()) {
				mCachePath = defaultPath;
			} else {
				boolean doDefaultBackup = true;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					try {
					    // A null type gives the root of the app's external files directory
					    Method method = Context.class.getMethod("getExternalFilesDir", String.class);
					    // A one-element Object array passes a single null argument, which selects
					    // the root directory.
					    File externalDir = (File) method.invoke(ctx, new Object[1]);
					    // If the call returns null, getPath throws, the catch below swallows it,
					    // and the resource path is used.
					    mCachePath = externalDir.getPath();
					    ret = mCachePath;
					    doDefaultBackup = false;
					} catch (Exception e) {
						e.printStackTrace();
					}
			    }
				if (doDefaultBackup) {
					mCachePath = defaultPath;
				}
			}
		} else {
			ret = mCachePath;
		}
		return ret;
	}
}
