package com.cylelia.androradio.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylelia.androradio.LanguageLister;
import com.cylelia.androradio.R;
import com.cylelia.androradio.tools.CursorTools;

/**
 * This view class manages the title bar. It handles the icon and titles update,
 * the loading indicator (rotating circle) and the support for the new
 * ActionBar API.
 */
public class TitleBar extends LinearLayout implements CursorTools.LoaderListener {

	/**
	 * The ActionBar exists from API 11 and ActionBar.setIcon from API 14. Below 11 this view's own
	 * widgets are used.
	 */
	private static final boolean USE_ACTIONBAR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	private static final boolean USE_SETICON = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	/**
	 * Size in pixels both sides of the action bar icon are scaled to.
	 */
	private static final int ACTIONBAR_ICON_SIZE = 64;

	private ActionBar mActionBar;
	private TextView mTitle;
	private TextView mSubTitle;
	private ImageView mTitleIcon;
	private ProgressBar mProgressBar;

	/**
	 * Constructor to inflate ourself.
	 * @see LinearLayout.LinearLayout(Context)
	 */
	public TitleBar(Context context) {
		super(context);
		// No action bar is set yet, so on API 11+ this does nothing. Below 11, if the children are
		// not inflated yet, mTitleIcon stays null and is looked up again on the next call.
		setIcon(R.drawable.icon_32);
		setClickable();
	}

	/**
	 * Constructor to inflate ourself.
	 * @see LinearLayout.LinearLayout(Context, AttributeSet)
	 */
	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIcon(R.drawable.icon_32);
		setClickable();
	}

	/**
	 * Sets the action bar to use (API 11 and above) and hides this view
	 * @param context the corresponding context
	 * @param actionBar the acction bar to use
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setActionBar(Context context, ActionBar actionBar) {
		// With an action bar the title is shown there, so this view is hidden and the bar's texts
		// are cleared.
		setVisibility(GONE);
		mActionBar = actionBar;
		mActionBar.setTitle("");
		mActionBar.setSubtitle("");
	}

	/**
	 * Set this view to clickable. Clicking it will start a new lister activity
	 */
	public void setClickable() {
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = v.getContext();
				Intent listerIntent = new Intent(context, LanguageLister.class);
				context.startActivity(listerIntent);
			}
		});
	}


	/**
	 * Sets the title of the title bar
	 * @param newTitle a string used as the new title value
	 */
	@SuppressLint("NewApi")
	public void setTitle(String newTitle) {
		// On API 11+ the title is dropped until setActionBar has been called.
		if (USE_ACTIONBAR) {
			if (mActionBar != null) {
				mActionBar.setTitle(newTitle);
			}
		} else {
			if (mTitle == null) {
				mTitle = (TextView) findViewById(R.id.titleTextView);
			}
			if (mTitle != null) {
				mTitle.setText(newTitle);
			}
		}
	}

	/**
	 * Sets the subtitle of the title bar
	 * @param newTitle a string used as the new title value
	 */
	@SuppressLint("NewApi")
	public void setSubTitle(String newTitle) {
		if (USE_ACTIONBAR) {
			if (mActionBar != null) {
				mActionBar.setSubtitle(newTitle);
			}
		} else {
			if (mSubTitle == null) {
				mSubTitle = (TextView) findViewById(R.id.subtitleTextView);
			}
			if (mSubTitle != null) {
				mSubTitle.setText(newTitle);
			}
		}
	}

	/**
	 * Sets the icon of the title bar
	 * @param ressourceId the drawable resource id
	 */
	@SuppressLint("NewApi")
	public void setIcon(int ressourceId) {
		if (USE_ACTIONBAR) {
			if (mActionBar != null) {
				Drawable bmp = getResources().getDrawable(ressourceId);
				// On API 11 to 13 the action bar icon is left unchanged.
				if (USE_SETICON && bmp != null) {
					bmp = resize(bmp, ACTIONBAR_ICON_SIZE, ACTIONBAR_ICON_SIZE);
					mActionBar.setIcon(bmp);
				}
			}
		} else {
			if (mTitleIcon == null) {
				mTitleIcon = (ImageView) findViewById(R.id.titleIcon);
			}
			if (mTitleIcon != null) {
				mTitleIcon.setImageResource(ressourceId);
			}
		}
	}

	/**
	 * Sets the icon of the title bar
	 * @param iconPath the file path of the icon, or null
	 */
	@SuppressLint("NewApi")
	public void setIcon(String iconPath) {
		if (USE_ACTIONBAR) {
			if (mActionBar != null) {
				Drawable bmp;
				if (iconPath != null) {
					// A null drawable here, for a missing or unreadable file, leaves the action
					// bar icon unchanged.
					bmp = BitmapDrawable.createFromPath(iconPath);
				} else {
					// A null path falls back to the app icon in the action bar, while the older
					// layout hides its icon instead.
					bmp = getResources().getDrawable(R.drawable.icon);
				}
				if (USE_SETICON && bmp != null) {
					bmp = resize(bmp, ACTIONBAR_ICON_SIZE, ACTIONBAR_ICON_SIZE);
					mActionBar.setIcon(bmp);
				}
			}
		} else {
			if (mTitleIcon == null) {
				mTitleIcon = (ImageView) findViewById(R.id.titleIcon);
			}
			if (mTitleIcon != null) {
				if (iconPath != null) {
					Bitmap bmp = BitmapFactory.decodeFile(iconPath);
					if (bmp != null) {
						mTitleIcon.setImageBitmap(bmp);
						mTitleIcon.setVisibility(VISIBLE);
					} else {
						mTitleIcon.setVisibility(GONE);
					}
				} else {
					mTitleIcon.setVisibility(GONE);
				}
			}
		}
	}

	/**
	 * Sets the state of the loading indicator
	 * @param load true if we are loading, false otherwise
	 */
	@SuppressLint("NewApi")
	public void setLoading(boolean load) {
		if (USE_ACTIONBAR) {
			// With the action bar, the loading indicator lives outside this view
			View v = getRootView().findViewById(R.id.mainLoadingIndicator);
			if (v != null) {
				if (load) {
					v.setVisibility(VISIBLE);
				} else {
					v.setVisibility(GONE);
				}
			}
		} else {
			if (mProgressBar == null) {
				mProgressBar = (ProgressBar) findViewById(R.id.loadingIndicator);
			}
			if (mProgressBar != null) {
				if (load) {
					mProgressBar.setVisibility(VISIBLE);
				} else {
					mProgressBar.setVisibility(GONE);
				}
			}
		}
	}

	/**
	 * Shows or hides the "Up" button of the title bar
	 */
	@SuppressLint("NewApi")
	public void showUpButton(boolean show) {
		if (USE_ACTIONBAR) {
			// On API 11+ this requires setActionBar to have been called first.
			mActionBar.setDisplayHomeAsUpEnabled(show);
		}
	}

	/**
	 * Triggered by CursorTools.LoaderHelper before a cursor is created
	 */
	@Override
	public void onCreateLoader(int id, Bundle args) {
		setLoading(true);
	}

	/**
	 * Triggered by CursorTools.LoaderHelper when a cursor is loaded
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		setLoading(false);
	}

	/**
	 * Triggered by CursorTools.LoaderHelper when a cursor is reseted
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// A reset shows the indicator again until the next onLoadFinished.
		setLoading(true);
	}

	private Drawable resize(Drawable image, int width, int height) {
		// The drawable must be a BitmapDrawable or the cast throws. The aspect ratio is not kept:
		// 128x64 becomes 64x64.
		Bitmap bitmapOrig = Bitmap.createScaledBitmap(((BitmapDrawable)image).getBitmap(), width, height, true);
		return new BitmapDrawable(getResources(), bitmapOrig);
	}
}
