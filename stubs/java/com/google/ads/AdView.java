/*
 * Stand-in for the AdMob banner, an ad service this project does not rebuild: a plain view that
 * shows nothing, with just the members the app calls.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}
}
