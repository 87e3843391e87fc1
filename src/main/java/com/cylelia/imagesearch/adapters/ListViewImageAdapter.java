/*
 * Binds image search results to rows that show a title and a thumbnail downloaded on its own
 * thread. getView reuses recycled rows. The thumbnail view's tag records which URL it waits for,
 * so a download that finishes after the row was rebound is dropped.
 */
package com.cylelia.imagesearch.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylelia.imagesearch.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Rows of image search results: the title, and the thumbnail fetched off the UI thread.
 */
public class ListViewImageAdapter extends BaseAdapter {
	private Activity mActivity;
	/**
	 * getView casts each item to GoogleImageBean, so every element must be one.
	 */
	private ArrayList<Object> mImages;

	public ListViewImageAdapter(Activity activity, ArrayList<Object> images) {
		mActivity = activity;
		mImages = images;
	}

	@Override
	public int getCount() {
		return mImages.size();
	}

	@Override
	public Object getItem(int position) {
		return mImages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = mActivity.getLayoutInflater().inflate(R.layout.search_image_listview_row, parent, false);
		}
		GoogleImageBean bean = (GoogleImageBean) getItem(position);
		((TextView) row.findViewById(R.id.textView1)).setText(bean.getTitle());
		final ImageView thumb = (ImageView) row.findViewById(R.id.imageView01);
		final String thumbUrl = bean.getThumbUrl();
		// The tag names the thumbnail the row shows, so a row bound again to it keeps it and a
		// recycled row drops a late one.
		if (!thumbUrl.equals(thumb.getTag())) {
			thumb.setTag(thumbUrl);
			// Clears the previous bitmap so a recycled row doesn't show another result's image
			// while the new one loads.
			thumb.setImageBitmap(null);
			new Thread() {
				public void run() {
					Bitmap bmp = null;
					try {
						InputStream in = new URL(thumbUrl).openStream();
						bmp = BitmapFactory.decodeStream(in);
						in.close();
					} catch (Exception e) {
						// A failed download leaves bmp null, and the row then shows no image.
						e.printStackTrace();
					}
					final Bitmap loaded = bmp;
					// The view is touched only on the UI thread.
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							if (thumbUrl.equals(thumb.getTag()))
								thumb.setImageBitmap(loaded);
						}
					});
				}
			}.start();
		}
		return row;
	}
}
