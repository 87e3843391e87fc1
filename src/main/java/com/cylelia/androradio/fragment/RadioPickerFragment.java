/*
 * Lists the enabled radios from Provider in an alphabetized adapter and forwards row clicks to a
 * listener that may arrive before or after the list view exists.
 */
package com.cylelia.androradio.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.AdapterView;
import android.widget.CursorAdapter;

import com.cylelia.androradio.Provider;
import com.cylelia.androradio.R;
import com.cylelia.androradio.locale.MyAlphabetizedAdapter;
import com.cylelia.androradio.tools.CursorTools;

/**
 * The enabled radios by name under alphabet headers; each row's tag is its Radio.
 */
public class RadioPickerFragment extends ListFragment {

	private AdapterView.OnItemClickListener mListener;

	/**
	 * The listener may be set before the list exists; it is then attached once the list is made.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListener = listener;
		// Before the view exists the listener is only stored, and onActivityCreated attaches it.
		if (getView() != null)
			getListView().setOnItemClickListener(listener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Cursor radios = getActivity().getContentResolver().query(Provider.CONTENT_URI, CursorTools.RADIO_COLUMNS,
				"enabled>=1", null, null);
		setListAdapter(new MyAlphabetizedAdapter(getActivity(), radios, true, R.layout.list_item_radio));
		getListView().setOnItemClickListener(mListener);
	}

	@Override
	public void onDestroy() {
		if (getListAdapter() != null)
			((CursorAdapter) getListAdapter()).changeCursor(null);
		super.onDestroy();
	}
}
