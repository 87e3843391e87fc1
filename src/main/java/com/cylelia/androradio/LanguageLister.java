/*
 * Hosts the languages list fragment in the activity's content view and records a page view.
 * Home-screen widgets are refreshed each time the activity stops.
 */
package com.cylelia.androradio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.cylelia.androradio.fragment.LanguagesListerFragment;
import com.cylelia.androradio.tools.Analytics;
import com.cylelia.androradio.widget.WidgetProvider;

public class LanguageLister extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Look to see if the languages list Fragment is already in the Activity
        Fragment languagesList = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // A fragment restored after recreation is reused, so only a first launch adds a new one
        // and duplicates are avoided.
        if (languagesList == null) {
            languagesList = new LanguagesListerFragment();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.add(android.R.id.content, languagesList);  // Newly created fragment not replacing any other fragment.
            t.commit();
        }
		Analytics.getInstance(getApplication()).trackPageView("/LanguageLister");
	}

	@Override
	protected void onStop() {
		// Widgets are updated before the base onStop runs.
		WidgetProvider.updateWidgets(getApplicationContext(), false);
		super.onStop();
	}

}
