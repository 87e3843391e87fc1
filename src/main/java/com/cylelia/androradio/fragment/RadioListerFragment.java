/*
 * Hosts the radio grid. On activity creation it binds a RadioAdapter to the RadioGridView in the
 * activity layout, sends buffer and updater messages to the Handler given through setHandler, and
 * restores the scroll position saved in onSaveInstanceState. Loads are driven from outside through
 * setSearch and setLanguage, which pass a loader id and arguments to a CursorTools instance that
 * serves as the loader callbacks and holds optional listeners. selectRadio marks the playing radio
 * in the adapter and returns its view holder. setHandler has to run before onActivityCreated for
 * those messages to be sent.
 */
package com.cylelia.androradio.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.MenuItem;

import com.cylelia.androradio.R;
import com.cylelia.androradio.RadioSelector;
import com.cylelia.androradio.downloader.UpdateStatus;
import com.cylelia.androradio.model.Radio;
import com.cylelia.androradio.tools.CursorTools;
import com.cylelia.androradio.view.RadioAdapter;
import com.cylelia.androradio.view.RadioGridView;

public class RadioListerFragment extends Fragment {

	/**
	 * May be null; each use is guarded by a null check.
	 */
	private Handler mHandler;

	private RadioGridView mGridview;
	private RadioAdapter mAdapter;
	private CursorTools mCursorTools;

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		Activity activity = getActivity();

		setHasOptionsMenu(true);

		if (mHandler != null) {
			mHandler.sendEmptyMessage(RadioSelector.HIDE_BUFFER);
		}
		// Percentage updates become SHOW_BUFFER messages with the percent as obj; text updates are
		// ignored.
		UpdateStatus.setListener(new UpdateStatus.UpdateListener() {

			@Override
			public void onUpdate(String message) {

			}

			@Override
			public void onUpdate(int percent) {
				// Forward the update progress to the handler
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(RadioSelector.SHOW_BUFFER, percent));
				}
			}
		});
		if (mHandler != null) {
			mHandler.sendEmptyMessage(RadioSelector.HIDE_UPDATER);
		}

		// Reused when onActivityCreated runs again on the same fragment instance.
		if (mAdapter == null) {
			mAdapter = new RadioAdapter(activity, null, true, R.layout.grid_radio_item);
		}

		mGridview = (RadioGridView) activity.findViewById(R.id.GridView);
		mGridview.setAdapter(mAdapter);
		mGridview.setHandler(mHandler);

		registerForContextMenu(mGridview);

		if (savedInstanceState != null) {
			// -1 marks that no position was saved.
			int position = savedInstanceState.getInt("position", -1);
			if (position != -1) {
				mGridview.setScrollPosition(position);
			}
		}
		// setSearch and setLanguage use this, so they depend on onActivityCreated having run.
		mCursorTools = new CursorTools(getActivity(), mAdapter);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		if (mGridview.onContextItemSelected(item)) {
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		int position = mGridview.getScrollPosition();
		outState.putInt("position", position);
		super.onSaveInstanceState(outState);
	}

	public Loader<Cursor> setSearch(String stringFilter, CursorTools.LoaderListener listener) {
		int id = CursorTools.FILTER_SEARCH;
		Bundle args = new Bundle();
		args.putString("pattern", stringFilter);

		if (listener != null) {
			mCursorTools.addListener(listener);
		}
		// restartLoader with the fixed FILTER_SEARCH id discards the previous search, so each new
		// pattern is queried fresh.
		return getLoaderManager().restartLoader(id, args, mCursorTools);
	}

	public Loader<Cursor> setLanguage(String language, CursorTools.LoaderListener listener) {

		Activity activity = getActivity();
		// Stop if the activity no longer exists
		if (activity == null || activity.isFinishing()) {
			return null;
		}

		int id = 0;
		Bundle args = null;
		if (language != null) {
			// The loader id is the language's hash code, or 0 with no args for a null language.
			// initLoader reuses an existing loader with the same id, so calling setLanguage("fr")
			// twice returns the same loader without querying again.
			id = language.hashCode();
			args = new Bundle();
			args.putString("language", language);

		}
		if (listener != null) {
			mCursorTools.addListener(listener);
		}
		LoaderManager lm = getLoaderManager();
		if (lm != null) {
			return lm.initLoader(id, args, mCursorTools);
		}
		return null;
	}

	/**
	 * Mark a Radio as playing and optionally scroll the grid to it
	 * 
	 * @param name name of the radio
	 * @param scroll whether to scroll to the radio
	 * @return the radio at the selected position
	 */
	public Radio selectRadio(String name, boolean scroll) {
		mAdapter.setPlayingRadio(name);
		final int position = mAdapter.getPosition(name);
		if (scroll) {
			// The position is computed now and applied 100 ms later on the grid's message queue.
			mGridview.postDelayed(new Runnable() {
				@Override
				public void run() {
					mGridview.setSelection(position);
				}
			}, 100);
		}
		return mAdapter.getViewHolder(getActivity(), position);
	}

	/**
	 * Delegates by the radio's name; radio must be non-null.
	 */
	public void selectRadio(Radio radio, boolean scroll) {
		selectRadio(radio.name, scroll);
	}

}
