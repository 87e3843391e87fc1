package com.cylelia.androradio.view;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylelia.androradio.R;
import com.cylelia.androradio.RadioSelector;
import com.cylelia.androradio.tools.CursorTools;

/**
 * Bar shown during a search with the match count, driven by the search loader's callbacks.
 */
public class SearchBar extends LinearLayout implements CursorTools.LoaderListener {

	public static final String PATTERN = "pattern";
	private Handler mHandler;
	private boolean mIsSearching;

	public SearchBar(Context context) {
		super(context);
	}

	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Set the handler of the button present in the layout, if available
	 * @param handler the handler that will receive a stop_search message
	 * when the user will press on the associated button.
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
		// Resets the bar to hidden and not searching. The close image is looked up here, so the
		// layout's children must already exist.
		setVisibility(GONE);
		mIsSearching = false;
		ImageView iv = (ImageView) findViewById(R.id.SearchCloseImage);
		iv.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The close button goes through hideSearchIndicator, so it also sends
				// RESET_LANGUAGE.
				hideSearchIndicator();
			}
		});
	}

	/**
	 * Update and show the search bar
	 * @param resultCount the number of results to show
	 */
	public void showSearchIndicator(int resultCount) {
		setVisibility(VISIBLE);
		TextView tv = (TextView) findViewById(R.id.searchTextView);
		// The result count fills the placeholder of R.string.matches.
		tv.setText(getContext().getString(R.string.matches, resultCount));
		mIsSearching = true;
	}

	/**
	 * Hide the search bar
	 */
	public void hideSearchIndicator() {
		mIsSearching = false;
		setVisibility(GONE);
		if (mHandler != null) {
			// RESET_LANGUAGE is sent on every hide, from the close button and from loader resets
			// alike.
			mHandler.sendEmptyMessage(RadioSelector.RESET_LANGUAGE);
		}
	}
	
	/**
	 * @return true if we are searching something
	 */
	public boolean isSearching() {
		return mIsSearching;
	}

	/**
	 * Triggered by CursorTools.LoaderHelper before a cursor is created
	 * @param id the id of the loader
	 * @param args the arguments of the creation
	 */
	@Override
	public void onCreateLoader(int id, Bundle args) {
		if (id == CursorTools.FILTER_SEARCH) {
			// Shows the bar at 0 matches until onLoadFinished gives the real count.
			showSearchIndicator(0);
		}
	}

	/**
	 * Triggered by CursorTools.LoaderHelper when a cursor is loaded
	 * @param loader the loader the data loaded
	 * @param cursor the cursor created
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor != null && loader.getId() == CursorTools.FILTER_SEARCH) {
			showSearchIndicator(cursor.getCount());
		}
	}

	/**
	 * Triggered by CursorTools.LoaderHelper when a cursor is reseted
	 * @param loader the loader that released the data
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only a FILTER_SEARCH reset hides the bar; resets of other loaders leave it as it is.
		if (loader.getId() == CursorTools.FILTER_SEARCH) {
			hideSearchIndicator();
		}
	}
}
