/*
 * Answers an edit-setting request with a fixed stop result: the returned intent carries stop=true
 * and the "Stop playing" text as both message and blurb, and then the activity finishes. Any other
 * action leaves the activity open with no result set.
 */
package com.cylelia.androradio.locale;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RadioStopper extends Activity {

    
    /**
	 * {@inheritDoc}
	 */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 final Intent intent = getIntent();
		 String action = intent.getAction(); 
		 String message = "Stop playing";

            if(action != null && action.equals("com.twofortyfouram.locale.intent.action.EDIT_SETTING")) {
            	Intent returnIntent = new Intent();
	    		   returnIntent.putExtra("stop", true);			
	    		   returnIntent.putExtra(Constants.INTENT_EXTRA_MESSAGE, message);
	    		    // The message is 12 characters, below the limit of 40, so the whole text
	    		    // becomes the blurb.
	    		    if(message.length()>Constants.MAXIMUM_BLURB_LENGTH){                      
	    		    	returnIntent.putExtra(Constants.EXTRA_STRING_BLURB, message.substring(0, Constants.MAXIMUM_BLURB_LENGTH));
	    		    }else{
	    		    	returnIntent.putExtra(Constants.EXTRA_STRING_BLURB, message);
	    		    }
	    		   setResult(Activity.RESULT_OK, returnIntent);
	    		   finish();
            }
	}
}
