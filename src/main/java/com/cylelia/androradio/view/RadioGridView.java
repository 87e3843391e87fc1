package com.cylelia.androradio.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cylelia.androradio.RadioSelector;
import com.cylelia.androradio.menus.RadioSelectedMenu;
import com.cylelia.androradio.model.Radio;

/**
 * Grid of radios that reports clicks through a Handler and remembers the last touched radio for
 * the context menu.
 */
public class RadioGridView extends GridView {

	private RadioSelectedMenu mMenu;
	/**
	 * Set on click, long click and selection, and read when the context menu is built or an item
	 * of it is chosen.
	 */
	private Radio mSelectedRadio;
	private Handler mHandler;
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (view != null) {
				mSelectedRadio = (Radio) view.getTag();
				if (mSelectedRadio != null) {
					// REQUEST_PLAY carries the clicked Radio as its obj.
					mHandler.sendMessage(mHandler.obtainMessage(RadioSelector.REQUEST_PLAY, mSelectedRadio));
				}
			}
		}
	};
	
	AdapterView.OnItemLongClickListener mLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View selected, int position, long id) {
			// Only records the radio; returning false below lets the framework go on to open the
			// context menu.
			if (mHandler != null && selected != null) {
				mSelectedRadio = (Radio) selected.getTag();
			}
			/* Does not consume the long click, so the context menu can open */
			return false;
		}
	};
	
	AdapterView.OnItemSelectedListener mItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View selected, int position, long id) {
			if (mHandler != null && selected != null) {
				mSelectedRadio = (Radio) selected.getTag();
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};


	public RadioGridView(Context context) {
		super(context);
		init(context);
	}

	public RadioGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RadioGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}


	/**
	 * Does the init stuff. e.g. Context menu
	 */
	private void init(Context context) {
		mMenu = new RadioSelectedMenu(context);
	}
	
	/**
	 * Set the handler to the view. Listeners are only set for a non-null handler
	 * @param handler any Handler associated to the Main looper
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
		// Listeners are attached only for a non-null handler, and a later null does not remove
		// earlier ones.
		if (handler != null) {
			setOnItemClickListener(mItemClickListener);
			setOnItemLongClickListener(mLongClickListener);
			setOnItemSelectedListener(mItemSelectedListener);
		}
	}
	
	/**
	 * Overriden method called on Context Menu creation
	 */
	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		// The menu is built for the radio from the last long click or selection, which may still
		// be null if none happened.
		mMenu.add(menu, mSelectedRadio);
		super.onCreateContextMenu(menu);
	}

	/**
	 * Called when a Context Menu item is selected
	 */
	public boolean onContextItemSelected(MenuItem item) {
		return mMenu.onMenuItemSelected(item, mSelectedRadio);
	}
	
	/**
	 * @return the current Y position of the gridview
	 */
	public int getScrollPosition() {
		return getScrollY();
	}
	
	/**
	 * Sets the Y position of the gridview
	 * @param y the position where to put the view
	 */
	public void setScrollPosition(int y) {
		scrollTo(0, y);
	}

	/**
	 * Accessor Method to directly get the radio of a given position in the gridview.
	 * @param position the position of the radio in the gridview, as currently visible on screen.
	 * @return the Radio at the given position if available, null otherwise.
	 */
	public Radio getRadio(int position) {
		// The adapter must be a RadioAdapter; the position is passed unchanged to the cursor.
		RadioAdapter adapter = (RadioAdapter)getAdapter();
		return (adapter.getViewHolder(getContext(), position));
	}
}
