/*
 * Starts SearchImage with the searchTag extra, downloads the URL it returns on a background
 * thread, and shows the image once the file is saved. mUrl and mLocalPath are only set on the UI
 * thread after a successful download, and OK returns them; otherwise the result stays cancelled.
 */
package com.cylelia.androradio.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cylelia.androradio.R;
import com.cylelia.androradio.downloader.FileDownloader;
import com.cylelia.androradio.tools.FileTools;
import com.cylelia.imagesearch.SearchImage;

/**
 * Picks a radio's logo: an online search for the radio's name (searchTag), the chosen image
 * fetched into the app's files and shown, then on OK its address (url) and local file (localPath)
 * go back to the caller.
 */
public class PickImageActivity extends Activity {

	private static final int SEARCH_IMAGE = 1;
	private String mUrl;
	private String mLocalPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_image_layout);
		// Set first so leaving by Back, or pressing OK before an image is saved, reports
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent search = new Intent(PickImageActivity.this, SearchImage.class);
				search.putExtra("searchTag", getIntent().getStringExtra("searchTag"));
				startActivityForResult(search, SEARCH_IMAGE);
			}
		});

		findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLocalPath != null) {
					setResult(RESULT_OK, new Intent().putExtra("url", mUrl).putExtra("localPath", mLocalPath));
				}
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SEARCH_IMAGE && resultCode == RESULT_OK) {
			final String url = data.getStringExtra("url");
			// The download runs off the UI thread; only the UI update is posted back with
			// runOnUiThread.
			new Thread() {
				public void run() {
					// downloadFromUrl returns the saved file name, not a full path, which
					// getAbsolutePath turns into the path to decode.
					final String localPath = new FileDownloader(PickImageActivity.this, null).downloadFromUrl(url);
					runOnUiThread(new Runnable() {
						public void run() {
							// A failed download leaves the previous image and choice untouched.
							if (localPath != null) {
								mUrl = url;
								mLocalPath = localPath;
								((ImageView) findViewById(R.id.iv_photo)).setImageBitmap(
										BitmapFactory.decodeFile(FileTools.getAbsolutePath(PickImageActivity.this, localPath)));
							}
						}
					});
				}
			}.start();
		}
	}
}
