/*
 * Reads the SearchManager.QUERY extra from an intent, but only when the intent's action matches
 * the method. searchedSelected accepts ACTION_VIEW and searchedPattern accepts ACTION_SEARCH. A
 * null intent, or any other action, gives null.
 */
package com.cylelia.androradio.tools;

import android.app.SearchManager;
import android.content.Intent;

public class SearchTools {

	public String searchedSelected(Intent intent) {
    	String searchedSelected = null;
		if (intent!=null) {
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {  
				// Get query from intent
				searchedSelected = intent.getStringExtra(SearchManager.QUERY);
			}
		}
		return searchedSelected;
	}

	public String searchedPattern(Intent intent) {
		// Retrieves a searched pattern
    	String searchedPattern = null;
		if (intent!=null) {
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {  
				// Get query from intent
				searchedPattern = intent.getStringExtra(SearchManager.QUERY);
			}
		}
		return searchedPattern;
	}
	
}
