/*
 * Hosts the radio list fragment and routes requests between parts of the app through one Handler
 * created in onCreate. The fragment, search bar, main menu and update listeners post the message
 * codes below, and the callback turns them into indicator changes or Controller calls. The media
 * service is started in onCreate and again in onStart, and the Controller is bound in onStart and
 * unbound in onStop. The stored language preference picks the list filter and the title icon, and
 * search intents either filter the list or select a radio and post REQUEST_PLAY.
 */
package com.cylelia.androradio;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylelia.androradio.downloader.DownloadQueue;
import com.cylelia.androradio.downloader.UpdateStatus;
import com.cylelia.androradio.downloader.UpdateTools;
import com.cylelia.androradio.fragment.RadioListerFragment;
import com.cylelia.androradio.image.ImageTools;
import com.cylelia.androradio.menus.MainMenu;
import com.cylelia.androradio.model.Radio;
import com.cylelia.androradio.tools.Analytics;
import com.cylelia.androradio.tools.SearchTools;
import com.cylelia.androradio.view.SearchBar;
import com.cylelia.androradio.view.TitleBar;

public class RadioSelector extends FragmentActivity
{

	/**
	 * Message codes read by the callback in createHandler. obj carries a String for SHOW_UPDATER
	 * and SET_LANGUAGE, an Integer percent for SHOW_BUFFER and a Radio for REQUEST_PLAY.
	 */
	public static final int				SHOW_UPDATER		= 4053;
	public static final int				HIDE_UPDATER		= 4054;
	public static final int				SHOW_BUFFER			= 4055;
	public static final int				HIDE_BUFFER			= 4056;
	public static final int				REQUEST_PLAY		= 4063;
	public static final int				REQUEST_STOP		= 4064;
	public static final int				SET_LANGUAGE		= 4065;
	public static final int				RESET_LANGUAGE	= 4066;

	private RadioListerFragment				mRadioLister;

	private Handler						mHandler;
	private Controller					mController;
	private MainMenu					mMainMenu;
	private TitleBar					mTitleBar;
	private SearchBar								mSearchBar;

	private SharedPreferences					mPrefs;
	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly. A change
	 * to the language key closes any search and reapplies the language.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener	mSharedPrefListener	= new SharedPreferences.OnSharedPreferenceChangeListener()
																					{
																						@Override
																						public void onSharedPreferenceChanged (SharedPreferences prefs, String key)
																						{
																							if ("language".equals(key))
																							{
																								mSearchBar.hideSearchIndicator();
																								updateLanguage();
																							}
																						}
																					};
																					private UpdateTools						mUpdateTools;
																					private DownloadQueue							mDownloadQueue;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// start the service
		startService(new Intent(getApplication(), MediaService.class));

		// HONEYCOMB(3.0) and above have an action bar
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			// Must come before setContentView, since window features cannot be requested once
			// content is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.main);

		// below HONEYCOMB(3.0) there is no action bar, so the layout includes a title bar
		mTitleBar = (TitleBar) findViewById(R.id.titleBar);
		// On 3.0 and above the layout's title bar is wired to the action bar; mTitleBar can be
		// null when the layout has none.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mTitleBar != null)
		{
			mTitleBar.setActionBar(this, getActionBar());
		}

		// Runs before the fragment, search bar and menu are handed mHandler, so none of them
		// receives null.
		createHandler();

		// Restores the flag saved in onSaveInstanceState, which tells checkForUpdate whether an
		// update was running before recreation; a fresh start passes false.
		Boolean			mCheck	= false;
		if( savedInstanceState!=null )
			mCheck = savedInstanceState.getBoolean("isUpdating", false);

		// perform check for updates
		UpdateStatus.UpdateListener listener = new UpdateStatus.UpdateListener()
		{
							@Override
							public void onUpdate (int completed)
							{
							}
							@Override
							public void onUpdate (String txt)
							{
								// Posts update text instead of applying it, so the indicator is
								// changed from the handler's thread; integer progress is ignored.
								mHandler.sendMessage(mHandler.obtainMessage(SHOW_UPDATER, txt));
							}
		};
		mDownloadQueue = new DownloadQueue(this, listener);
		mUpdateTools = UpdateTools.getInstance(this, mDownloadQueue, new UpdateStatus.UpdateListener(){
						@Override
						public void onUpdate(String txt){
							mHandler.sendMessage(mHandler.obtainMessage(SHOW_UPDATER, txt));
						}
						@Override
						public void onUpdate(int completed){
						}
		});
		mUpdateTools.checkForUpdate(mCheck);

		// After recreation the fragment manager has already re-added the fragment, so it is looked
		// up by tag rather than added a second time.
		if (savedInstanceState != null)
		{
			// retrieve the previous saved state
			mRadioLister = (RadioListerFragment) getSupportFragmentManager().findFragmentByTag("radioListerTag");
		} else
		{
			// create the fragment
			mRadioLister = new RadioListerFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, mRadioLister, "radioListerTag").commit();
		}

		// initialize the parameters of the RadioListerFragment
		mRadioLister.setHandler(mHandler);

		mSearchBar = (SearchBar) findViewById(R.id.searchIndicator);
		mSearchBar.setHandler(mHandler);

		mController = new Controller(this);

		mMainMenu = new MainMenu(this, mHandler, mController);

		mPrefs = this.getSharedPreferences(getString(R.string.sharedPreferenceFile), Context.MODE_PRIVATE);
		mPrefs.registerOnSharedPreferenceChangeListener(mSharedPrefListener);

		// Track the PageView
		Analytics.getInstance(getApplication()).trackPageView("/RadioSelector");
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		boolean consumed = false;

		// up to DONUT(1.6) the KEYCODE_BACK button is mapped to onBackPressed by hand
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT)
		{
			consumed = super.onKeyDown(keyCode, event);
		} else
		{
			// Takes only the first event of a held back key, so auto-repeat cannot call
			// onBackPressed again.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
			{
				onBackPressed();
				consumed = true;
			} else
			{
				consumed = super.onKeyDown(keyCode, event);
			}
		}

		return consumed;
	}

	@Override
	public void onBackPressed ()
	{
		// Back first closes an open search; only a later press finishes the activity.
		if (mSearchBar.isSearching())
			mSearchBar.hideSearchIndicator();
		else
			finish();
	}

	@Override
	protected void onNewIntent (Intent intent)
	{
		// Stored so that getIntent in a later onStart sees this intent rather than the launch
		// intent.
		this.setIntent(intent);
		handleIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onStart ()
	{
		super.onStart();
		// start the service
		startService(new Intent(this.getApplication(), MediaService.class));

		// Paired with unbind in onStop, so the Controller is bound only while the activity is
		// started.
		mController.bind();
		// The stored language is applied before the intent is handled, so the language reset done
		// by a selected search result is not overwritten.
		updateLanguage();
		handleIntent(getIntent());
	}

	@Override
	protected void onStop ()
	{
		mController.unbind();
		super.onStop();
	}

	@Override
	public boolean onCreatePanelMenu (int featureId, Menu menu)
	{
		mMainMenu.add(getMenuInflater(), this.getComponentName(), featureId, menu);
		return super.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		if (mMainMenu.onMenuItemSelected(item))
			return true;
		else
			return super.onOptionsItemSelected(item);
	}

	// -----------------------------------------------------------------------------------------------------------
	// ---------------------------------------------- HANDLERS
	// -----------------------------------------------------------------------------------------------------------

	private void updateLanguage ()
	{
		// An unset preference reads as empty, which setLanguage treats like null: no language
		// filter.
		String lang = mPrefs.getString("language", "");
		setLanguage(lang);
	}

	/**
	 * Passes the language to the fragment, then sets up the title bar. Null or empty clears the
	 * icon, hides the up button and closes any search. favorite and custom, compared ignoring
	 * case, get fixed icons. Any other value gets its image from ImageTools, with the up button
	 * shown.
	 */
	private void setLanguage (String lang)
	{
		if (mRadioLister != null)
		{
			mRadioLister.setLanguage(lang, mTitleBar);
		}

		if (mTitleBar != null && (lang == null || lang.length() == 0))
		{
			mTitleBar.setIcon(null);
			mTitleBar.showUpButton(false);
			if (mSearchBar.isSearching())
				mSearchBar.hideSearchIndicator();
		} 
		else if (mTitleBar != null && lang.equalsIgnoreCase("favorite"))
		{
			mTitleBar.setIcon(R.drawable.big_favorites);
			mTitleBar.showUpButton(true);
		} 
		else if (mTitleBar != null && lang.equalsIgnoreCase("custom"))
		{
			mTitleBar.setIcon(R.drawable.icon_32);
			mTitleBar.showUpButton(true);
		}
		else if (mTitleBar != null)
		{
			mTitleBar.showUpButton(true);
			mTitleBar.setIcon(new ImageTools(this).LanguageImageSetter(lang));
		}
	}

	private void setUpdateIndicator (String txt)
	{
		View v = findViewById(R.id.updateIndicator);

		// Non-null text shows the indicator with the downloadingFile string formatted around it;
		// null hides it.
		if (txt != null)
		{
			v.setVisibility(View.VISIBLE);
			TextView tv = (TextView) findViewById(R.id.updateTextView);
			tv.setText(getString(R.string.downloadingFile, txt));
		} 
		else
		{
			v.setVisibility(View.GONE);
		}
	}

	private void setBufferingIndicator (int percent)
	{
		ProgressBar pb = (ProgressBar) findViewById(R.id.bufferProgress);

		// Any negative percent hides the bar, which is why HIDE_BUFFER passes -1; 0 still shows
		// it.
		if (percent >= 0)
		{
			pb.setVisibility(View.VISIBLE);
			pb.setProgress(percent);
		} 
		else
		{
			pb.setVisibility(View.GONE);
		}
	}

	// ----------------------------------------------------------------------------------------------------------
	// -------------------------------------------- PRIVATES
	// ----------------------------------------------------------------------------------------------------------

	private void createHandler ()
	{
		mHandler = new Handler(new Handler.Callback()
		{

			@Override
			public boolean handleMessage (Message msg)
			{
				// Returning false for unknown codes lets the Handler fall back to its own
				// handleMessage.
				switch (msg.what)
				{
					case RadioSelector.SHOW_UPDATER:
						setUpdateIndicator((String) msg.obj);
						break;
					case RadioSelector.HIDE_UPDATER:
						setUpdateIndicator(null);
						break;
					case RadioSelector.SHOW_BUFFER:
						setBufferingIndicator(((Integer) msg.obj).intValue());
						break;
					case RadioSelector.HIDE_BUFFER:
						setBufferingIndicator(-1);
						break;
					case RadioSelector.REQUEST_PLAY:
						// A null Radio is ignored. Otherwise the title shows the radio name with
						// the loading subtitle, the list marks the radio, and the Controller
						// starts playback.
						if (msg.obj != null)
						{
							if (mTitleBar != null)
							{
								mTitleBar.setTitle(((Radio) msg.obj).name);
								mTitleBar.setSubTitle(getString(R.string.loadingTitle));
							}

							mRadioLister.selectRadio((Radio) msg.obj, false);
							mController.startPlaying((Radio) msg.obj);
						}
						break;

					case RadioSelector.REQUEST_STOP:
						mController.stopPlayer();
						break;
					case RadioSelector.SET_LANGUAGE:
						setLanguage((String) msg.obj);
						break;

					case RadioSelector.RESET_LANGUAGE:
						updateLanguage();
						break;

					default:
						return false;
				}
				return true;
			}
		});
	}

	private void handleIntent(Intent intent)
	{
		SearchTools st = new SearchTools();
		String searchPattern = st.searchedPattern(intent);
		// A search pattern filters the list. Otherwise a selected suggestion resets the language,
		// is looked up in the list and, if found, is played through REQUEST_PLAY like any other
		// play request.
		if( searchPattern != null )
		{
			if (mRadioLister != null)
			{
				mRadioLister.setSearch(searchPattern, mSearchBar);
				mTitleBar.showUpButton(true);
			}
		}
		else
		{
			String searchSelected = st.searchedSelected(intent);
			if( searchSelected!=null && searchSelected.length()>0 )
			{
				// handled once: a later onStart must not select it again
				intent.removeExtra(SearchManager.QUERY);
				// reset the language
				setLanguage(null);
				Radio r = mRadioLister.selectRadio(searchSelected, true);
				if( r!=null )
				{
					mHandler.sendMessage(mHandler.obtainMessage(REQUEST_PLAY, r));
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		// Saves whether an update is running so that onCreate can pass it to checkForUpdate after
		// recreation.
		if( mUpdateTools!=null )
			outState.putBoolean("isUpdating", mUpdateTools.isUpdating());
		super.onSaveInstanceState(outState);
	}
}
