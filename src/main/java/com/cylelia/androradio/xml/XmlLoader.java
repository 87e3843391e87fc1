package com.cylelia.androradio.xml;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.cylelia.androradio.R;
import com.cylelia.androradio.downloader.DownloadQueue;
import com.cylelia.androradio.tools.FileTools;

import java.io.IOException;
import java.io.InputStream;

public class XmlLoader implements Runnable {

	Context mContext;
	InputStream mStream;
	DownloadQueue mDownloader; // to download the icons
	
	public XmlLoader(Context c, String file, DownloadQueue downloader) {
		mContext=c;
		mDownloader=downloader;
		// The downloader queues the station icons found while parsing.
		mStream=FileTools.openRead(mContext, file);
	}
	/**
	 * Opens the bundled test asset, with a downloader of its own for the icons. An IOException
	 * leaves mStream null, which the parser reports as an error.
	 */
	public XmlLoader(Context c) {
		AssetManager ass;
		try {
			mContext=c;
			mDownloader=new DownloadQueue(c, null);
			ass = c.getAssets();
			String testRadioAsset=c.getString(R.string.testRadioAsset);
			mStream = ass.open(testRadioAsset,AssetManager.ACCESS_BUFFER);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		XmlHandler handler = new XmlHandler(mContext, mDownloader);
		// Failures are only logged, and the handler's counts are dropped.
		int res=XmlParser.parseMyxmlFile(mStream,handler);
		if (res<0) Log.e("xml","FAILED to load file");
		try {
			if (mStream!=null) mStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
}
