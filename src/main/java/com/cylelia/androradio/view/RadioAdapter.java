package com.cylelia.androradio.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylelia.androradio.R;
import com.cylelia.androradio.model.Radio;
import com.cylelia.androradio.tools.FileTools;

/**
 * Adapter for the gridlistview.
 * It sets the view content with radio name, image and favorite icon.
 * It also sets ViewHolder to store view related widgets.
 */
public class RadioAdapter extends CursorAdapter {

	/** Current playing radio name. Nullable. */
	private String mPlayingRadioName;
	/** Attribute to store layout id */
	private int mLayout;
	/** Attribute for the async image loader */
	private AsyncLoader mBitmapLoader;
	/** Inflater used to create the item views */
	private LayoutInflater mLayoutInflater;
	/**
	 * Shared by newView and bindView, so it only ever holds the Radio last created or bound, not
	 * the one for a given row.
	 */
	private Radio mHolder;
	/**
	 * Column indexes cached from the cursor. They are -1 when a column is missing, and they are
	 * refreshed by init on swapCursor and prefetchImages.
	 */
	private int mIdColumnId;
	private int mNameColumnId;
	private int mStreamUrlColumnId;
	private int mEnabledColumnId;
	private int mInfoUrlColumnId;
	private int mImageColumnId;
	private int mLanguageColumnId;

	public RadioAdapter(Context context, Cursor c, boolean autoRequery, int layout) {
		super(context, c, autoRequery);
		init(context, c);
		mLayout = layout;
		mBitmapLoader = new AsyncLoader(context);
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * A null cursor leaves the previous column indexes unchanged.
	 */
	private void init(Context context, Cursor c) {
		if (c != null) {
			mIdColumnId = c.getColumnIndex("_id");
			mNameColumnId = c.getColumnIndex("name");
			mStreamUrlColumnId = c.getColumnIndex("streamUrl");
			mInfoUrlColumnId = c.getColumnIndex("moreinfo");
			mImageColumnId = c.getColumnIndex("image");
			mEnabledColumnId = c.getColumnIndex("enabled");
			mLanguageColumnId = c.getColumnIndex("language");
		}
	}

	/**
	 * Overriden method. Called when a view should be populated with datas
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The tag is the Radio created in newView, so the same holder is refilled each time its
		// view is recycled for another row.
		mHolder = (Radio) view.getTag();
		if (mHolder != null && cursor != null) {
			// The id is read as an int and turned into text, e.g. 7 becomes "7"; getViewHolder
			// reads the same column as a string instead.
			mHolder.id = "" + cursor.getInt(mIdColumnId);
			mHolder.name = cursor.getString(mNameColumnId);
			mHolder.url = cursor.getString(mStreamUrlColumnId);
			mHolder.info = cursor.getString(mInfoUrlColumnId);
			mHolder.enabled = cursor.getInt(mEnabledColumnId);
			mHolder.imgPath = FileTools.getAbsolutePath(context, cursor.getString(mImageColumnId));
			mHolder.language = cursor.getString(mLanguageColumnId);

			if (mHolder.radioNameTextView != null) {
				mHolder.radioNameTextView.setText(mHolder.name);
			}
			// Only a FAVORITE shows the favorite icon. INVISIBLE rather than GONE keeps every cell
			// the same size.
			if (mHolder.enabled == Radio.FAVORITE) {
				mHolder.favoriteIcon.setVisibility(View.VISIBLE);
			} else {
				mHolder.favoriteIcon.setVisibility(View.INVISIBLE);
			}
			// The playing radio is matched by name, so every row with that name shows the playing
			// icon.
			if (mPlayingRadioName != null && mPlayingRadioName.equals(mHolder.name)) {
				mHolder.playingIcon.setVisibility(View.VISIBLE);
			} else {
				mHolder.playingIcon.setVisibility(View.INVISIBLE);
			}

			Bitmap cacheImage;
			try {
				if (mHolder.imgPath != null) {
					// The icon tag holds the image path currently shown, to avoid reloading it
					if (!mHolder.imgPath.equals(mHolder.radioIcon.getTag())) {
						// The tag is set before loading so the next bind of the same path skips
						// the loader.
						mHolder.radioIcon.setTag(mHolder.imgPath);
						cacheImage = mBitmapLoader.loadDrawable(mHolder.imgPath, mHolder);
						if (cacheImage != null) {
							mHolder.radioIcon.setImageBitmap(cacheImage);
							mHolder.radioIcon.setVisibility(View.VISIBLE);
						} else {
							// A null bitmap from the loader leaves the loading placeholder in
							// place of the logo.
							mHolder.radioIcon.setImageResource(R.drawable.loading);
						}
					}
				} else {
					mHolder.radioIcon.setImageResource(R.drawable.loading);
					mHolder.radioIcon.setTag(null);
				}
			} catch (Exception e) {
				// Any failure while showing the image is only logged; the name and icons set above
				// stay bound.
				Log.w("EXCEPTION!", "ERROR " + e.getMessage());
			}
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Initalizing the layout
		View view = mLayoutInflater.inflate(mLayout, null);
		// One holder per inflated view; bindView gets it back through the view tag.
		mHolder = new Radio();
		// Retrieving widgets to store then in tag
		mHolder.playingIcon = (ImageView) view.findViewById(R.id.playing);
		mHolder.radioIcon = (ImageView) view.findViewById(R.id.radioLogo);
		mHolder.favoriteIcon = (ImageView) view.findViewById(R.id.favoriteIcon);
		mHolder.radioNameTextView = (TextView) view.findViewById(R.id.radioName);
		view.setTag(mHolder);
		return view;
	}

	/**
	 * Reads the row at the given position and returns it as a Radio
	 * @param context the current context used to resolve the image path
	 * @param position the position to retrieve
	 * @return the radio if available, null otherwise
	 */
	public Radio getViewHolder(Context context, int position) {
		// Builds a new Radio from the row rather than from a view, so its widget fields are never
		// set here.
		Radio ret = null;
		Cursor c = super.getCursor();
		if (c != null) {
			if (c.moveToPosition(position)) {
				ret = new Radio();
				ret.id = c.getString(mIdColumnId);
				ret.name = c.getString(mNameColumnId);
				ret.url = c.getString(mStreamUrlColumnId);
				ret.info = c.getString(mInfoUrlColumnId);
				ret.enabled = c.getInt(mEnabledColumnId);
				ret.imgPath = FileTools.getAbsolutePath(context, c.getString(mImageColumnId));
				ret.language = c.getString(mLanguageColumnId);
			}
		}
		return ret;
	}

	/**
	 * Column indexes are recomputed before the superclass takes the cursor, so a cursor with a
	 * different column order still binds correctly.
	 */
	public Cursor swapCursor(Cursor c) {
		init(mContext, c);
		return super.swapCursor(c);
	}

	/**
	 * Returns the zero-based row of the first exact name match, or -1 for a null or empty pattern
	 * or no match. With names A, B, C, the pattern "B" gives 1. The cursor position is restored
	 * afterwards.
	 */
	public int getPosition(String pattern) {
		int ret = -1;
		if (pattern != null && pattern.length() > 0) {
			Cursor c = super.getCursor();
			if (c != null) {
				int pos = c.getPosition();
				boolean found = false;
				if (c.moveToFirst()) {
					ret = 0;
					String tmp;
					do {
						tmp = c.getString(mNameColumnId);
						if (pattern.equals(tmp)) {
							found = true;
							break;
						}
						ret++;
					} while (c.moveToNext());
				}
				if (!found) {
					ret = -1;
				}
				c.moveToPosition(pos);
			}
		}
		return ret;
	}

	public void setPlayingRadio(String radioName) {
		mPlayingRadioName = radioName;
	}
	
	/**
	 * Also re-reads the column indexes from c, and bindView then uses them. c's position is
	 * restored after walking every row.
	 */
	public void prefetchImages(Cursor c) {
		String imgPath;
		init(mContext, c);
		if (c != null) {
			int pos = c.getPosition();
			if (c.moveToFirst()) {
				do {
					imgPath = FileTools.getAbsolutePath(mContext, c.getString(mImageColumnId));
					mBitmapLoader.prefetch(imgPath);
				} while (c.moveToNext());
			}
			c.moveToPosition(pos);
		}
	}
}
