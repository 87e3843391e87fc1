package com.cylelia.androradio.image;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.cylelia.androradio.Provider2;
import com.cylelia.androradio.R;
import com.cylelia.androradio.tools.FileTools;

public class ImageTools {

	Context mContext;
	Resources mResources;

	public ImageTools(Context context) {
		mContext = context;
		mResources = context.getResources();
	}

	/**
	 * Add a border to the bitmap
	 * @param Bmp source bitmap
	 * @return a new bitmap with the foreground drawn over the source
	 */
	public Bitmap addBorder(Bitmap Bmp) {
		// Put 2 pictures one over the other.
		Bitmap bmOverlay = Bitmap.createBitmap(Bmp.getWidth(), Bmp.getHeight(), Bmp.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		// Both bitmaps are stretched to the full source size. The foreground is drawn second so it
		// sits on top. The source bitmap is left unchanged.
		Rect rBorder = new Rect(0, 0, Bmp.getWidth(), Bmp.getHeight());
		canvas.drawBitmap(Bmp, null, rBorder, paint);
		canvas.drawBitmap(BitmapFactory.decodeResource(mResources, R.drawable.foreground), null, rBorder, paint);

		Bmp = bmOverlay;
		return Bmp;
	}

	/**
	 * Give the path completed for an image depending on the language
	 * @param language : language wanted
	 * @return String File where the image is stored
	 */
	public String LanguageImageSetter(String language) {
		String filename = null;
		// A null language, or no matching row, returns null. Only the first matching row's image
		// is used.
		if (language != null) {
			Cursor c = mContext.getContentResolver().query(Provider2.CONTENT_URI, new String[] { "image", "language" },
					"language=?", new String[] { language }, null);
			if (c != null) {
				if (c.moveToFirst()) {
					int ind = c.getColumnIndexOrThrow("image");
					String shortPath = c.getString(ind);
					filename = FileTools.getAbsolutePath(mContext, shortPath);
				}
				c.close();
			}
		}
		return filename;
	}
}
