/*
 * Builds a launcher shortcut whose Intent points at one radio's content URI, with the radio's name
 * and logo, and broadcasts the install request.
 */
package com.cylelia.androradio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.cylelia.androradio.liveFolder.LiveFolderReceiver;
import com.cylelia.androradio.model.Radio;

/**
 * Asks the launcher for a home-screen shortcut that plays a radio.
 */
public class Shortcut {

	public static void createShortCut(Context context, Radio radio) {
		// The shortcut opens the radio's row, which LiveFolderReceiver plays.
		Intent play = new Intent(Intent.ACTION_VIEW, Uri.parse(Provider.CONTENT_URI_STRING + "/" + radio.id));
		play.setClass(context, LiveFolderReceiver.class);

		Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, play);
		install.putExtra(Intent.EXTRA_SHORTCUT_NAME, radio.name);
		// decodeFile returns null for a missing or unreadable file, so that case and a radio
		// without imgPath both fall back to the app icon.
		Bitmap logo = radio.imgPath != null ? BitmapFactory.decodeFile(radio.imgPath) : null;
		if (logo != null) {
			install.putExtra(Intent.EXTRA_SHORTCUT_ICON, logo);
		} else {
			install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(context, R.drawable.icon));
		}
		context.sendBroadcast(install);
	}
}
