/*
 * Builds the main screen's options menu and turns a chosen item id into the matching screen,
 * dialog or preference change. add fills the menu, and onMenuItemSelected reduces a MenuItem to
 * its id and hands it to launch, which callers may also invoke directly with a LAUNCH_ id. Both
 * rely on the context given at construction, which starts activities and reads resources, and on
 * the controller, which is passed on to the timer dialog.
 */
package com.cylelia.androradio.menus;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SearchView;

import com.cylelia.androradio.Controller;
import com.cylelia.androradio.InputUrl;
import com.cylelia.androradio.LanguageLister;
import com.cylelia.androradio.Preferences;
import com.cylelia.androradio.R;
import com.cylelia.androradio.RadioSelector;
import com.cylelia.androradio.TimerDialog;
import com.cylelia.androradio.test.AutoTest;
import com.cylelia.deskclock.AlarmClock;

public class MainMenu {

	/**
	 * These ids serve both as menu item ids and as the codes launch switches on; the 4002-4008
	 * range stays apart from RadioSelectedMenu's 3001-3008, so both handlers can see the same id
	 * without clashing.
	 */
	public static final int LAUNCH_FILTER = 4002;
	public static final int LAUNCH_SEARCH = 4003;
	public static final int LAUNCH_INPUT_NEW_URL=4004;
	public static final int LAUNCH_PREFERENCES = 4005;
	public static final int LAUNCH_TIMER = 4006;
	public static final int LAUNCH_ALARMLIST = 4007;
	public static final int LAUNCH_TEST= 4008;
	
	private Context mContext;
	private Controller mController;
	
	public MainMenu(Context context, Handler mHandler, Controller ctl){
		mContext = context;
		mController=ctl;
	}
	
	/**
	 * The lint suppression covers SearchView and getActionView, which only the Honeycomb-and-later
	 * branch touches.
	 */
	@SuppressLint("NewApi")
	public void add(MenuInflater inflater,
			ComponentName cn,
			int featureId,
			Menu menu){
		
		// From API 11 on, search is an action-bar SearchView taken from the search menu resource
		// and bound to the searchable configuration of cn; older devices get a plain Search item,
		// which launch handles through LAUNCH_SEARCH.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			inflater.inflate(R.menu.search, menu);
			SearchView searchView = (SearchView)menu.findItem(R.id.menu_search).getActionView();
			SearchManager searchManager = (SearchManager) mContext.getSystemService(Context.SEARCH_SERVICE);
			searchView.setSearchableInfo(searchManager.getSearchableInfo(cn));
		
			menu.add(0, LAUNCH_FILTER, 0, R.string.filter)
				.setIcon(R.drawable.ic_menu_filter2);
		}else{
			menu.add(0, LAUNCH_FILTER, 0, R.string.filter)
			.setIcon(R.drawable.ic_menu_filter2);
			menu.add(0, LAUNCH_SEARCH, 0, R.string.search)
			.setIcon(R.drawable.ic_menu_search2);
		}
		
		menu.add(0, LAUNCH_ALARMLIST, 0, R.string.alarmList)
			.setIcon(R.drawable.ic_menu_alarm2);
		
		menu.add(0, LAUNCH_INPUT_NEW_URL, 0, R.string.inputUrl)
			.setIcon(R.drawable.ic_menu_add2);
		
		menu.add(0, LAUNCH_TIMER, 0, R.string.setTimer)
			.setIcon(R.drawable.ic_menu_timer2);
		
		menu.add(0, LAUNCH_PREFERENCES, 0, R.string.settings)
			.setIcon(R.drawable.ic_menu_settings2);
		
		// The test entry appears only when the isTest boolean resource is true.
		if (mContext.getResources().getBoolean(R.bool.isTest)==true)
			menu.add(0, LAUNCH_TEST, 0, R.string.testRadioAsset);
	}
	
	
	public boolean onMenuItemSelected(MenuItem item) {
		// Handle all of the possible menu actions.
		int id = item.getItemId();
		return launch(id);
	}
	
	/**
	 * Returns true when id matched a case; unknown ids return false so the caller can pass the
	 * event on. android.R.id.home is the action-bar home item.
	 */
	public boolean launch(int id){
		boolean handled=true;		
		switch (id) {				
			case LAUNCH_FILTER:{
				try {		
					Intent listerIntent = new Intent(mContext, LanguageLister.class);			
					mContext.startActivity(listerIntent);
				}
				catch (Exception ex) {
				}
				break;}

			case LAUNCH_SEARCH:{				
				// The arguments give no initial query, no preselection, RadioSelector as the
				// searchable component, no app data and a local rather than global search.
				SearchManager searchManager = (SearchManager) 
									mContext.getSystemService(Context.SEARCH_SERVICE);        						                			
				searchManager.startSearch(null, false, 
										new ComponentName(mContext,
														  RadioSelector.class), 
														  null, false);
				break;}
				
			case LAUNCH_INPUT_NEW_URL:{
				try {		
					Intent listerIntent = new Intent(mContext, InputUrl.class);			
					mContext.startActivity(listerIntent);
				}
				catch (Exception ex) {
				}
				break;}
				
			case LAUNCH_PREFERENCES:{
				Intent settingsActivity = new Intent(mContext, Preferences.class);
	            mContext.startActivity(settingsActivity);
				break;}
				
			case LAUNCH_TIMER:{
				// The timer dialog is the only user of mController in this class.
				new TimerDialog(mContext,mController).show();
				break;}
				
			case LAUNCH_ALARMLIST:{
				Intent listerIntent = new Intent(mContext, AlarmClock.class);			
				mContext.startActivity(listerIntent);
				break;}
				
			case LAUNCH_TEST:{
				Intent autoTest = new Intent(mContext, AutoTest.class);
	            mContext.startActivity(autoTest);
				break;}
			
			case android.R.id.home:{
				// reset language preferences
				SharedPreferences prefs = mContext.getSharedPreferences(
						  mContext.getString(R.string.sharedPreferenceFile)
						, Context.MODE_PRIVATE);						
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("language", "");
			    // commit writes synchronously, so the cleared language is stored before launch
			    // returns.
			    editor.commit();
				break;
			}
				
			default:
			// If we didn't handle it, let other handlers run.
			handled=false;
		}
		return handled;
	}		

}
