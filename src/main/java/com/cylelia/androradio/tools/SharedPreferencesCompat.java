/*
 * Chooses by SDK level: apply queues the disk write and returns at once, while commit writes
 * before returning; both keep the editor's changes.
 */
package com.cylelia.androradio.tools;

import android.content.SharedPreferences;
import android.os.Build;

/**
 * Saves an editor's changes in the background where Android can (apply, from API 9), else at once.
 */
public class SharedPreferencesCompat {

	public static void apply(SharedPreferences.Editor editor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			editor.apply();
		} else {
			editor.commit();
		}
	}
}
