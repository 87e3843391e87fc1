/*
 * Settings screen whose checkbox and number preferences each copy their new value into a private
 * shared-preferences file named by R.string.sharedPreferenceFile, under the public PREF_ key
 * constants declared here. onCreate adds two preference resources in order, looks up each item,
 * attaches a change listener that writes to that file, and seeds some checkboxes and enabled
 * states from the same file. Number entries are parsed as int; text that does not parse shows a
 * toast and is rejected without writing anything. A button in the custom layout opens the radio
 * list, and leaving the screen triggers a backup.
 */
package com.cylelia.androradio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cylelia.androradio.backup.RadioBackupAgent;

public class Preferences extends PreferenceActivity
{
	// Sound buffer public constants
	static final public String PREF_BUFFER_SIZE = "bufferSize";
	/**
	 * These constants are keys inside the private file, not the keys of the XML preference items,
	 * except useBuffer, which is used for both; for example the size entry is found as
	 * "editBufferSize" but its value is stored as "bufferSize".
	 */
	static final public String PREF_BUFFER_COUNT = "nbBuffer";
	static final public String PREF_USE_BUFFER = "useBuffer";
	// Retry public constants
	static final public String PREF_RETRY_COUNT = "retryCount";
	static final public String PREF_WAKELOCK = "wakelock";
	static final public String PREF_SHOW_UPDATE_WINDOW = "showUpdateWindow";
	static final public String PREF_VIBRATE_ON_PLAY = "vibrateOnPlay";
	static final public String PREF_VIBRATE_ON_ERROR = "vibrateOnError";
	static final public String PREF_USE_SNOOZE = "useSnooze";
	static final public String PREF_SNOOZE_TIME = "snoozeTime";
	static final public String PREF_CUSTOM_RADIO_VERSION = "customRadiosVersion";
	// Sound buffer preferences items
	CheckBoxPreference		useBufferPref;
	EditTextPreference		sizePref;
	EditTextPreference		nbBufferPref;
	// Retry preferences
	EditTextPreference		nbRetryPref;

	/**
	 * These items are looked up once in onCreate and kept in fields so that listeners can reach
	 * their siblings, as the snooze checkbox does with snoozeTimePref.
	 */
	CheckBoxPreference		wakelockPref;
	CheckBoxPreference		showUpdateWindowPref;
	CheckBoxPreference		vibrateOnPlayPref;
	CheckBoxPreference		vibrateOnErrorPref;
	CheckBoxPreference		useSnoozePref;
	EditTextPreference		snoozeTimePref;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
		// The buffer resource must be added before the lookups below, since findPreference returns
		// null for a key that is not yet on the screen and the following
		// setOnPreferenceChangeListener calls would then throw NullPointerException.
		addPreferencesFromResource(R.xml.buffer_preferences);
		
		useBufferPref = (CheckBoxPreference) findPreference(PREF_USE_BUFFER);
		sizePref = (EditTextPreference) findPreference("editBufferSize");
		nbBufferPref = (EditTextPreference) findPreference("editNbBuffer");
		
		// Ticking or unticking use buffer writes the boolean to the private file and enables both
		// buffer entries only while it is on; returning true lets the checkbox keep its new state.
		useBufferPref.setOnPreferenceChangeListener(	new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(	Preference preference,
												Object newValue		)
			{
				// Is use buffer checked? update size preference enabled to match
				Boolean checked = (Boolean) newValue;
				
				// Now put value in shared preferences
		    	SharedPreferences customSharedPreference = getSharedPreferences(getString(R.string.sharedPreferenceFile), Activity.MODE_PRIVATE);
		        SharedPreferences.Editor   customSharedPreferenceEditor = customSharedPreference.edit();
		        
		        customSharedPreferenceEditor.putBoolean(PREF_USE_BUFFER, checked);
		        // commit writes synchronously, so the file already holds the new value when the
		        // listener returns.
		        customSharedPreferenceEditor.commit();
		        
		        // Make sure preferences are inititilised
		        if (sizePref == null)
		        {
		        	sizePref = (EditTextPreference) findPreference("editBufferSize");
		        }
				if (nbBufferPref != null)
		        {
		        	nbBufferPref = (EditTextPreference) findPreference("editNbBuffer");
		        }				
				
				if (checked)
				{
					// Enable options
					sizePref.setEnabled(true);
					nbBufferPref.setEnabled(true);
				}
				else
				{
					// Disable unnecessary options
					sizePref.setEnabled(false);
					nbBufferPref.setEnabled(false);
				}
				
				return true;
			}
		});
		
		// This reference is reused further down to seed the update and vibration checkboxes. With
		// a default of false, both buffer entries start disabled on first launch until use buffer
		// is ticked once.
		SharedPreferences customSharedPreference = getSharedPreferences(getString(R.string.sharedPreferenceFile), Activity.MODE_PRIVATE);
		boolean useBuffer = customSharedPreference.getBoolean(PREF_USE_BUFFER, false);
		if (useBuffer)
		{
			// Enable options
			sizePref.setEnabled(true);
			nbBufferPref.setEnabled(true);
		}
		else
		{
			// Disable unnecessary options
			sizePref.setEnabled(false);
			nbBufferPref.setEnabled(false);
		}
		
		// Sound buffer size
		sizePref.setOnPreferenceChangeListener(	new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(	Preference preference,
												Object newValue		)
			{
				// The text is parsed as a decimal int with no range check: "64" stores 64 and "-5"
				// stores -5, while "abc" or "3000000000", which is beyond int range, throws
				// NumberFormatException.
				int bufferSize = 0;
				try
				{
					bufferSize = Integer.parseInt((String) newValue);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
					
					Toast.makeText(	getBaseContext(),
									getString(R.string.invalidValue, newValue + ""),
									Toast.LENGTH_LONG).show();
					
					// Returning false makes the preference framework discard the edit, so neither
					// the item's own stored text nor the private file changes.
					return false;
				}
				
				Toast.makeText(	getBaseContext(),
								getString(R.string.bufferSetTo, bufferSize + ""),
								Toast.LENGTH_LONG).show();
				
				// Now put value in shared preferences
		    	SharedPreferences customSharedPreference = getSharedPreferences(getString(R.string.sharedPreferenceFile), Activity.MODE_PRIVATE);
		        SharedPreferences.Editor   customSharedPreferenceEditor = customSharedPreference.edit();
		        
		        // The value goes in as an int, while the EditTextPreference itself keeps the text
		        // as a string in the framework's storage.
		        customSharedPreferenceEditor.putInt(Preferences.PREF_BUFFER_SIZE, bufferSize);
		        customSharedPreferenceEditor.commit();
		        
				return true;
			}
		});
		
		// Number of buffer to use
		nbBufferPref.setOnPreferenceChangeListener(	new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(	Preference preference,
												Object newValue		)
			{
				// The buffer count follows the same parse, reject, toast and store steps as the
				// buffer size, under PREF_BUFFER_COUNT.
				int nbBuffer = 0;
				
				try
				{
					nbBuffer = Integer.parseInt((String) newValue);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
					
					Toast.makeText(	getBaseContext(),
									getString(R.string.invalidValue, newValue + ""),
									Toast.LENGTH_LONG).show();
					
					return false;
				}
				
				Toast.makeText(	getBaseContext(),
								getString(R.string.nbBufferSetTo, nbBuffer + ""),
								Toast.LENGTH_LONG).show();
				
				// Now put value in shared preferences
		    	SharedPreferences customSharedPreference = getSharedPreferences(getString(R.string.sharedPreferenceFile), Activity.MODE_PRIVATE);
		        SharedPreferences.Editor   customSharedPreferenceEditor = customSharedPreference.edit();
		        
		        customSharedPreferenceEditor.putInt(Preferences.PREF_BUFFER_COUNT, nbBuffer);
		        customSharedPreferenceEditor.commit();

		        return true;
			}
		});
		
		// The second resource is appended below the buffer items on the same screen and supplies
		// the retry, wakelock, update window, vibration and snooze items looked up next.
		addPreferencesFromResource(R.xml.preferences);
		
		// Number of retry
		nbRetryPref = (EditTextPreference) findPreference("editNbRetry");
		
		nbRetryPref.setOnPreferenceChangeListener(	new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(	Preference preference,
												Object newValue		)
			{
				// Same steps again for the retry count; "0" parses and is stored as 0 under
				// PREF_RETRY_COUNT.
				int nbRetry = 0;
				
				try
				{
					nbRetry = Integer.parseInt((String) newValue);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
					
					Toast.makeText(	getBaseContext(),
									getString(R.string.invalidValue, newValue + ""),
									Toast.LENGTH_LONG).show();
					
					return false;
				}
				
				Toast.makeText(	getBaseContext(),
								getString(R.string.nbRetrySetTo, nbRetry + ""),
								Toast.LENGTH_LONG).show();
				
				// Now put value in shared preferences
		    	SharedPreferences customSharedPreference = getSharedPreferences(getString(R.string.sharedPreferenceFile), Activity.MODE_PRIVATE);
		        SharedPreferences.Editor   customSharedPreferenceEditor = customSharedPreference.edit();
		        
		        customSharedPreferenceEditor.putInt(PREF_RETRY_COUNT, nbRetry);
		        customSharedPreferenceEditor.commit();

				return true;
			}
		});		
		// Set wakelock on/off
		wakelockPref = (CheckBoxPreference) findPreference("wakelock");
		
		// Unlike the update and vibration boxes, the wakelock box is not set from the private file
		// here, so its shown state comes only from the framework's own storage.
		wakelockPref.setOnPreferenceChangeListener(	new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pref,
											Object obj)
			{
    			// Obj contains the new value of the preference
    			boolean wakelockSet = (Boolean) obj;

    			SharedPreferences customSharedPreference = getSharedPreferences(getString(R.string.sharedPreferenceFile), Activity.MODE_PRIVATE);
			    SharedPreferences.Editor   customSharedPreferenceEditor = customSharedPreference.edit();
			    customSharedPreferenceEditor.putBoolean(Preferences.PREF_WAKELOCK, wakelockSet);
				customSharedPreferenceEditor.commit();
				
				return true;
			}
		});
		
		showUpdateWindowPref = (CheckBoxPreference) findPreference("showUpdateWindowPref");
		
		showUpdateWindowPref.setOnPreferenceChangeListener(	new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pref,
											Object obj)
			{
    			// Obj contains the new value of the preference
    			boolean showUpdateWindowSet = (Boolean) obj;

    			SharedPreferences customSharedPreference = getSharedPreferences(getString(R.string.sharedPreferenceFile), Activity.MODE_PRIVATE);
			    SharedPreferences.Editor   customSharedPreferenceEditor = customSharedPreference.edit();
			    customSharedPreferenceEditor.putBoolean(Preferences.PREF_SHOW_UPDATE_WINDOW, showUpdateWindowSet);
				customSharedPreferenceEditor.commit();
				
				return true;
			}
		});
		
		// Read last update status (boolean flag)
    	boolean showUpdateWindowPreference = customSharedPreference.getBoolean(Preferences.PREF_SHOW_UPDATE_WINDOW,false);
    	
    	showUpdateWindowPref.setChecked(showUpdateWindowPreference);
		
		vibrateOnPlayPref = (CheckBoxPreference) findPreference("vibrateOnPlayPref");
		
		vibrateOnPlayPref.setOnPreferenceChangeListener(	new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pref,
											Object obj)
			{
    			// Obj contains the new value of the preference
    			boolean vibrateOnPlaySet = (Boolean) obj;

    			SharedPreferences customSharedPreference = getSharedPreferences(getString(R.string.sharedPreferenceFile), Activity.MODE_PRIVATE);
			    SharedPreferences.Editor   customSharedPreferenceEditor = customSharedPreference.edit();
			    customSharedPreferenceEditor.putBoolean(Preferences.PREF_VIBRATE_ON_PLAY, vibrateOnPlaySet);
				customSharedPreferenceEditor.commit();
				
				return true;
			}
		});
		
		// Read vibration status (boolean flag)
    	boolean vibrateOnPlayPreference = customSharedPreference.getBoolean(Preferences.PREF_VIBRATE_ON_PLAY,true);
    	
    	vibrateOnPlayPref.setChecked(vibrateOnPlayPreference);		
		
		vibrateOnErrorPref = (CheckBoxPreference) findPreference("vibrateOnErrorPref");
		
		vibrateOnErrorPref.setOnPreferenceChangeListener(	new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pref,
											Object obj)
			{
    			// Obj contains the new value of the preference
    			boolean vibrateOnErrorSet = (Boolean) obj;

    			SharedPreferences customSharedPreference = getSharedPreferences(getString(R.string.sharedPreferenceFile), Activity.MODE_PRIVATE);
			    SharedPreferences.Editor   customSharedPreferenceEditor = customSharedPreference.edit();
			    customSharedPreferenceEditor.putBoolean(Preferences.PREF_VIBRATE_ON_ERROR, vibrateOnErrorSet);
				customSharedPreferenceEditor.commit();
				
				return true;
			}
		});
		
		// Read vibration status (boolean flag)
    	boolean vibrateOnErrorPreference = customSharedPreference.getBoolean(Preferences.PREF_VIBRATE_ON_ERROR,true);
    	
    	vibrateOnErrorPref.setChecked(vibrateOnErrorPreference);		
		
		useSnoozePref = (CheckBoxPreference) findPreference("useSnoozePref");
		
		useSnoozePref.setOnPreferenceChangeListener(	new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pref,
											Object obj)
			{
    			// Obj contains the new value of the preference
    			boolean useSnooze = (Boolean) obj;

    			SharedPreferences customSharedPreference = getSharedPreferences(getString(R.string.sharedPreferenceFile), Activity.MODE_PRIVATE);
			    SharedPreferences.Editor   customSharedPreferenceEditor = customSharedPreference.edit();
			    customSharedPreferenceEditor.putBoolean(Preferences.PREF_USE_SNOOZE, useSnooze);
				customSharedPreferenceEditor.commit();
				
				// snoozeTimePref is assigned a few statements below; the listener only runs on a
				// later user change, after onCreate has set the field.
				snoozeTimePref.setEnabled(useSnooze);
				
				return true;
			}
		});
		
		snoozeTimePref = (EditTextPreference) findPreference("snoozeTimePref");
		
		snoozeTimePref.setOnPreferenceChangeListener(	new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(	Preference preference,
												Object newValue		)
			{
				int nbMinutes = 0;
				
				try
				{
					// Snooze minutes use the same int parse; for example "15" stores 15 under
					// PREF_SNOOZE_TIME, and "15.5" is rejected.
					nbMinutes = Integer.parseInt((String) newValue);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
					
					Toast.makeText(	getBaseContext(),
									getString(R.string.invalidValue, newValue + ""),
									Toast.LENGTH_LONG).show();
					
					return false;
				}
				
				Toast.makeText(	getBaseContext(),
								getString(R.string.snoozeTimeIsSetTo, nbMinutes + ""),
								Toast.LENGTH_LONG).show();
				
				// Now put value in shared preferences
		    	SharedPreferences customSharedPreference = getSharedPreferences(getString(R.string.sharedPreferenceFile), Activity.MODE_PRIVATE);
		        SharedPreferences.Editor   customSharedPreferenceEditor = customSharedPreference.edit();
		        
		        customSharedPreferenceEditor.putInt(Preferences.PREF_SNOOZE_TIME, nbMinutes);
		        customSharedPreferenceEditor.commit();

				return true;
			}
		});
		
		// The starting enabled state follows the snooze checkbox as the framework loaded it, not
		// the PREF_USE_SNOOZE value in the private file.
		snoozeTimePref.setEnabled(useSnoozePref.isChecked());		

		// The custom layout is set after the preferences are added and supplies the selectRadios
		// button looked up next.
		setContentView(R.layout.preferences);
		
		Button selectRadios = (Button)findViewById(R.id.selectRadios);
		selectRadios.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v)
			{
		    	// The showRadioList extra set to true is passed so that Lister opens on its radio
		    	// list.
		    	Intent listerIntent = new Intent(Preferences.this, Lister.class);
		    	listerIntent.putExtra("showRadioList",true);
				startActivity(listerIntent);
		      }
		});
	}
	
	@Override
	protected void onStop() 
	{	
		// Back up preferences
		RadioBackupAgent.doBackup(this, false);
		
		super.onStop();
	}
}
