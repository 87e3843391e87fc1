/*
 * Small helpers: formatting a duration as a clock string, turning null into an empty string, and
 * sending a "stream not working" report through HttpPoster with a result toast.
 */
package com.cylelia.androradio.tools;

import android.content.Context;

import com.cylelia.androradio.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Misc {
	
	/**
	 * For 3,723,000 ms: seconds are 3723 % 60 = 3, minutes are 62 % 60 = 2, hours are 1, giving
	 * "01:02:03". Hours wrap at 24, so 25 hours prints as "01".
	 */
	public static String millisecondsToString(long milliSeconds,boolean addSeconds) {

	    // Split milliseconds into seconds, minutes and hours
	    final int seconds = (int) ((milliSeconds / 1000L) % 60L);
	    final int minutes = (int) ((milliSeconds / 60000L) % 60L);
	    final int hours = (int) ((milliSeconds / 3600000L) % 24L);
	    
        String sec = (seconds<10?"0":"")+seconds;
        String min = (minutes<10?"0":"")+minutes;
        String hour = (hours<10?"0":"")+hours;

        String ret;
        if (addSeconds) {
            ret = hour + ":" + min + ":" + sec;
        } else {
            ret = hour + ":" + min;
        }
	    return ret;
	}
	
	public static void reportNotWorking(Context ctx,String station,String url) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair(ctx.getString(R.string.form_name), station));
		data.add(new BasicNameValuePair(ctx.getString(R.string.form_streamUrl), url));
		// Fire-and-forget: the call returns at once, and the result is shown only as a toast.
		new HttpPoster(ctx,data,true).execute(ctx.getString(R.string.urlReportNotWorking));
	}

    public static String checkNull(String arg) {
    	String ret;
    	if (arg==null) {
    		ret = "";
    	} else {
    		ret = arg;
    	}
    	return ret;
    }

}
