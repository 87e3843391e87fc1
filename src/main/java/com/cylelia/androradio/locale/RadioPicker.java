/*
 * Lets the user choose a radio station from a list and returns it as the activity result. onCreate
 * accepts only the edit-setting action or the PICK action and otherwise finishes at once. It adds
 * a RadioPickerFragment whose item clicks store the tapped Radio in mSelectedRadio. The save and
 * don't-save menu items both call finish, which turns the stored station into result extras unless
 * the pick was cancelled.
 */
package com.cylelia.androradio.locale;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.cylelia.androradio.R;
import com.cylelia.androradio.fragment.RadioPickerFragment;
import com.cylelia.androradio.model.Radio;

public class RadioPicker extends FragmentActivity {
	
	private boolean isCancelled;

    private Radio mSelectedRadio;
	
    /**
	 * {@inheritDoc}
	 */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 final Intent intent = getIntent();
		 String action = intent.getAction(); 

            if(action != null && (action.equals("com.twofortyfouram.locale.intent.action.EDIT_SETTING") || action.equalsIgnoreCase("com.cylelia.androradio.PICK"))) {
            	FragmentManager fm = getSupportFragmentManager();
            	// Checking for an existing fragment keeps a second list from being added when the
            	// activity is recreated.
            	if(fm.findFragmentById(android.R.id.content) == null){
            		RadioPickerFragment list = new RadioPickerFragment();
            	    fm.beginTransaction().add(android.R.id.content, list).commit();
            	    list.setOnItemClickListener(pickListener);
            	}
            }else{
            	finish();
            }
	}
    

	@Override
	public void finish() {
		// With no selection, or after don't-save, the caller gets RESULT_CANCELED and no extras.
		if(!isCancelled && mSelectedRadio != null) {
			final String radioname = mSelectedRadio.name;
			Intent returnIntent = new Intent();
			returnIntent.putExtra("radioName", mSelectedRadio.name);			
			returnIntent.putExtra("radioURL", mSelectedRadio.url);
			returnIntent.putExtra("imgPath", mSelectedRadio.imgPath);
            returnIntent.putExtra(Constants.INTENT_EXTRA_MESSAGE, radioname);
		    // For example, a 45-character name keeps only its first 40 characters in the blurb,
		    // while the message extra keeps the full name.
		    if(radioname.length()>Constants.MAXIMUM_BLURB_LENGTH){                      
		    	returnIntent.putExtra(Constants.EXTRA_STRING_BLURB, radioname.substring(0, Constants.MAXIMUM_BLURB_LENGTH));
		    }else{
		    	returnIntent.putExtra(Constants.EXTRA_STRING_BLURB, radioname);
		    }
			setResult(Activity.RESULT_OK,returnIntent);			
		} else {
			setResult(Activity.RESULT_CANCELED);
		}
		super.finish();
	}



	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return super.onCreatePanelMenu(featureId, menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		if(item.getItemId() == R.id.menu_dontsave) {
			// The flag is set before finish so that finish returns a cancelled result even if a
			// station was picked.
			isCancelled = true;
			finish();
		} else if(item.getItemId() == R.id.menu_save) {
			finish();
		} else {
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}

	 private AdapterView.OnItemClickListener pickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(view != null){
					// Each row's tag must hold a Radio. The selection is replaced by each later
					// tap.
					mSelectedRadio = (Radio) view.getTag();
					Toast.makeText(getApplicationContext(), getString(R.string.selectedRadio, mSelectedRadio.name), Toast.LENGTH_SHORT).show();
				}
			}
		};
}
