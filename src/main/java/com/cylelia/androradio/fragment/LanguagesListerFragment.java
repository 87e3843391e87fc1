/*
 * Shows a list of enabled language rows loaded from Provider2 through a CursorLoader, preceded by
 * fixed header rows for all radios, optionally custom radios, and favorites. A tap stores the
 * chosen language under the "language" key in the shared preferences file, or removes that key for
 * the "all" row, and then finishes the host activity. onActivityCreated builds the adapter, header
 * rows and click listener and starts loader 0. onLoadFinished installs a ViewBinder that draws
 * each image and name and keeps the language code as a tag on the text view, which the click
 * handler reads back. The activity stays invisible until the first load finishes.
 */
package com.cylelia.androradio.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylelia.androradio.Provider2;
import com.cylelia.androradio.R;
import com.cylelia.androradio.tools.CursorTools;
import com.cylelia.androradio.tools.FileTools;
import com.cylelia.androradio.tools.SharedPreferencesCompat;

public class LanguagesListerFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Columns requested from Provider2; "_id" is required by the cursor adapter, the other three
	 * feed the ViewBinder.
	 */
	private static final String[] PROJECTION = new String[] { "_id", "name", "image", "language" };
	private SimpleCursorAdapter mAdapter;
	private SharedPreferences.Editor mEditor;
	/**
	 * Set when a "custom" header row was added; it moves the favorites row from position 1 to
	 * position 2, so the click handler must read it.
	 */
	private boolean mShowCustom = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final Activity activity = getActivity();
		final SharedPreferences prefs = activity.getSharedPreferences(getString(R.string.sharedPreferenceFile), 0);
		mEditor = prefs.edit();

		ListView listview = getListView();

		String[] uiBindFrom = { "image", "name", "language" };
		// name and language both target the same TextView: the binder sets its text from name and
		// stores the language code as its tag.
		int[] uiBindTo = { R.id.languageIcon, R.id.languageText, R.id.languageText };

		// Starts with no cursor; data arrives through swapCursor in onLoadFinished.
		mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.lang_list_item, null, uiBindFrom, uiBindTo, 0);

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;

		// Add view : all Radios
		v = inflater.inflate(R.layout.lang_list_item, null);
		((TextView) v.findViewById(R.id.languageText)).setText(R.string.all_languages);
		// Header rows occupy the first list positions, ahead of every cursor row.
		listview.addHeaderView(v);

		// Add view : custom Radios
		mShowCustom = CursorTools.hasCustomRadio(activity);
		if (mShowCustom) {
			v = inflater.inflate(R.layout.lang_list_item, null);
			((TextView) v.findViewById(R.id.languageText)).setText(R.string.custom);
			listview.addHeaderView(v);
		}

		// Add view : favorites Radios
		v = inflater.inflate(R.layout.lang_list_item, null);
		((TextView) v.findViewById(R.id.languageText)).setText(R.string.favorites);
		((ImageView) v.findViewById(R.id.languageIcon)).setImageResource(R.drawable.favorites);
		listview.addHeaderView(v);

		listview.setOnItemClickListener(onItemClickListener);

		setListAdapter(mAdapter);

		// Hide the activity and show the progress indicator while waiting ...
		setListShown(false);
		// Hidden until onLoadFinished calls setVisible(true).
		activity.setVisible(false);

		// Prepare the loader.
		getLoaderManager().initLoader(0, null, this);
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mEditor != null) {
				// Positions count the header rows first. With the custom row: 0 is all, 1 is
				// custom, 2 is favorites, 3 is the first language. Without it: 0 is all, 1 is
				// favorites, 2 is the first language.
				if (position == 0) {
					mEditor.remove("language");
				} else if (mShowCustom && position == 1) {
					final String language = "custom";
					mEditor.putString("language", language);
				} else if (mShowCustom && position == 2 || (!mShowCustom && position == 1)) {
					final String language = "favorite";
					mEditor.putString("language", language);
				} else {
					View v = view.findViewById(R.id.languageText);
					if (v != null) {
						// The language code comes from the tag the ViewBinder set on this row's
						// text view.
						final String language = (String) v.getTag();
						mEditor.putString("language", language);
					}
				}
				// The edit is saved through the compat helper, and the activity finishes whether
				// or not a row matched.
				SharedPreferencesCompat.apply(mEditor);
			}
			getActivity().finish();
		}
	};

	// /////////////////////////////////////////////////////////////////////////
	// Loader stuff
	// /////////////////////////////////////////////////////////////////////////

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only rows with enabled=1 are loaded; with no sort order the provider decides the row
		// order.
		return new CursorLoader(getActivity(), Provider2.CONTENT_URI, PROJECTION, "enabled=1", null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Put column index in the ViewBinder callback, with final
		final int indexImage = data.getColumnIndexOrThrow("image");
		final int indexName = data.getColumnIndexOrThrow("name");
		final int indexLanguage = data.getColumnIndexOrThrow("language");

		// Set the ViewBinder
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				boolean ok = true;
				if (columnIndex == indexImage) {
					String pathName = FileTools.getAbsolutePath(getActivity(), cursor.getString(indexImage));
					ImageView iv = (ImageView) view;
					// decodeFile returns null when the file can't be decoded, which leaves the
					// icon empty.
					Bitmap bmp = BitmapFactory.decodeFile(pathName);
					iv.setImageBitmap(bmp);
				} else if (columnIndex == indexName) {
					TextView tv = (TextView) view;
					tv.setText(cursor.getString(indexName));
				} else if (columnIndex == indexLanguage) {
					TextView tv = (TextView) view;
					tv.setTag(cursor.getString(indexLanguage));
				} else {
					// Returning false lets SimpleCursorAdapter fall back to its default binding
					// for any other column.
					ok = false;
				}
				return ok;
			}
		});

		mAdapter.swapCursor(data);
		// The list appearance is animated only when the fragment is resumed.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
		getActivity().setVisible(true);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor so it stops using data the loader is about to release.
		mAdapter.swapCursor(null);

	}
}
