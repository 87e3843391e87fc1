/*
 * Posts a list of form fields to the server URL joined with each action path given to execute, on
 * a background thread. Before posting it appends a comment field carrying the package name,
 * version code and version name. onPostExecute then shows a thank-you or failure toast on the UI
 * thread if the constructor asked for one.
 */
package com.cylelia.androradio.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.cylelia.androradio.R;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpProtocolParams;

public class HttpPoster extends AsyncTask<String, String, Boolean> {

	private Context mContext;
	private List<NameValuePair> mData;
	private boolean mShowToast;
	
	/**
	 * The list is kept by reference, and doInBackground appends one entry to it, so the caller's
	 * list grows by one per run.
	 */
	public HttpPoster(Context ctx,List<NameValuePair> data, boolean showToast) {
		mContext = ctx;		
		mData = data;
		mShowToast = showToast;
	}	

    @Override
    protected Boolean doInBackground(String... actionUrls) {
        // "?" stays in the comment for any value the package lookup could not supply.
        String packageName = "?";
        String versionCode = "?";
        String versionName = "?";
        PackageManager manager = mContext.getPackageManager();

        try {
			PackageInfo info = manager.getPackageInfo(
			        mContext.getPackageName(), 0);
	        packageName = info.packageName;
	        versionCode = ""+info.versionCode;
	        versionName = info.versionName;		
		} catch (PackageManager.NameNotFoundException e) {
		}

        mData.add(new BasicNameValuePair(mContext.getString(R.string.form_comment), "from Android pn:"+packageName+" vc:"+versionCode+" vn:"+versionName));
    	boolean ret = true;
    	
    	// Every URL is tried even after one fails. The result is true only if all posts succeed,
    	// and also true when no URLs are given.
    	for (int i=0;i<actionUrls.length;i++) {
    		if (postNewStream(mContext.getString(R.string.serverUrl)+actionUrls[i],mData)==false) ret = false;
    	}
        
        return ret;
    }
    
    @Override
    protected void onPostExecute(Boolean ret) {
		if (mShowToast) {
			String toastTxt = "";
			if (ret==true) {
				toastTxt = mContext.getString(R.string.thankYouReport);
			} else {
				toastTxt = mContext.getString(R.string.reportFailed);
			}
		    Toast.makeText(mContext, toastTxt, Toast.LENGTH_LONG).show();
		}
    }

    private boolean postNewStream(String url,List<NameValuePair> data) {
    	boolean ret = false;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		// Turns off "Expect: 100-continue" so the body goes out with the headers instead of
		// waiting for the server's go-ahead.
		HttpProtocolParams.setUseExpectContinue(httpclient.getParams(), false);
		HttpPost httppost = new HttpPost(url);
		try	{
			HttpEntity newStreamReportEntity = new UrlEncodedFormEntity(data);
			httppost.setEntity(newStreamReportEntity);
			HttpResponse response = httpclient.execute(httppost);
			int status = response.getStatusLine().getStatusCode();
			// Only exactly 200 counts as success; any other status, including other 2xx codes,
			// gives false.
			if(status==200) {
				ret = true;
			}
		} catch (Exception e) {
			Log.e("Response error", "error while receiving response : " + e.getMessage());
			ret = false;
		}
		// Each post uses a fresh client, which is shut down here whether the post succeeded or
		// not.
		httpclient.getConnectionManager().shutdown();
		return ret;
    }
}
