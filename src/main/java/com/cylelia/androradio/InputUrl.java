/*
 * Screen for entering a radio stream URL, test-playing it through the inherited play/stop methods,
 * and saving it through the content provider as a new custom radio or as an update in edit mode. A
 * URL ending in ".pls" or ".m3u" is resolved on a background thread into mAllUrl, and an
 * UPDATE_SPINNER message fills a track spinner on the handler's thread. The save controls appear
 * when the handler gets MediaService.STARTED_PLAYING and hide on PLAY_FAILED. The mPlayUrl and
 * mMainUrl fields, shared by requestPlay, report and the handler, decide which URL is played and
 * which is stored.
 */
package com.cylelia.androradio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cylelia.androradio.backup.RadioBackupAgent;
import com.cylelia.androradio.image.PickImageActivity;
import com.cylelia.androradio.model.Playlist;
import com.cylelia.androradio.model.Radio;
import com.cylelia.androradio.tools.Analytics;
import com.cylelia.androradio.tools.FileTools;
import com.cylelia.androradio.tools.HttpPoster;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class InputUrl extends PlayActivity {

	private EditText name_EditText;
	private EditText inputUrl_EditText;
	private TextView languageTextView;	
	private EditText language_EditText;
	private TextView websiteUrlTextView;
	private EditText moreInfo_EditText;
	private CheckBox useNativePlayer_Checkbox;
	private CheckBox report_Checkbox;
	private LinearLayout addAndReport_LinearLayout;

	private Spinner playlist_Spinner;
	private TextView trackTextView;

	private Button addToList_Button;
	private ImageButton stop_Button;
	private Button pickImageButton;
	private Button play_Button;

	/**
	 * Parallel rows from Playlist.extractUrl: row 0 holds track names and row 1 the matching URLs,
	 * so the same index picks one track in both.
	 */
	private String[][] mAllUrl;
	/**
	 * URL of the playlist track chosen last; stays null when playing the typed URL directly, which
	 * makes requestPlay and report fall back to the text field.
	 */
	private String mPlayUrl;
	private String mMainUrl;
	/**
	 * Message code sent by the playlist thread; it is handled in the same switch as the
	 * MediaService codes.
	 */
	private static final int UPDATE_SPINNER = 5;

	/**
	 * True only when the launching intent carries an "id" extra; report then updates that row
	 * instead of inserting, and onCreate does not auto-play.
	 */
	private boolean editMode = false;
	private String mRadioId;

	/**
	 * Request code matched in onActivityResult to recognise the PickImageActivity result.
	 */
	private final int PICK_IMAGE = 3232;
	/**
	 * Remote image URL, set only by the image picker and sent only in the report form; in edit
	 * mode it stays null unless an image is picked again.
	 */
	private String mImageUrl;
	private String mImagePath;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.getInstance(getApplication()).trackPageView("/inputURL");
		setContentView(R.layout.input_url);
		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Analytics.getInstance(getApplication()).trackEvent("inputURL", "cancel", "", 1);
				finish();
			}
		});

		addToList_Button = (Button) findViewById(R.id.inputUrl_AddToList_Button);
		addToList_Button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Analytics.getInstance(getApplication()).trackEvent("inputURL", "AddToList", "", 1);
				report();
			}
		});
		name_EditText = (EditText) findViewById(R.id.inputUrl_Name_EditText);
		inputUrl_EditText = (EditText) findViewById(R.id.inputUrl_inputUrl_EditText);
		languageTextView = (TextView) findViewById(R.id.languageTextView);
		language_EditText = (EditText) findViewById(R.id.inputUrl_Language_EditText);
		websiteUrlTextView = (TextView) findViewById(R.id.websiteUrlTextView);
		moreInfo_EditText = (EditText) findViewById(R.id.inputUrl_MoreInfo_EditText);
		pickImageButton = (Button) findViewById(R.id.pickImageButton);
		play_Button = (Button) findViewById(R.id.inputUrl_Play_Button);

		// stop_Button is assigned further down, but this listener only reads it on click, after
		// onCreate has finished.
		play_Button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// An empty field starts nothing, so no toast or play request is made.
				if (inputUrl_EditText.getText().length() > 0) {
					Analytics.getInstance(getApplication()).trackEvent("inputURL", "requestPlay", "", 1);
					stop_Button.setVisibility(View.VISIBLE);
					requestPlay(-1);
				}
			}
		});

		stop_Button = (ImageButton) findViewById(R.id.inputUrl_Stop_Button);
		stop_Button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Analytics.getInstance(getApplication()).trackEvent("inputURL", "requestStop", "", 1);
				stop();
				stop_Button.setVisibility(View.GONE);

			}
		});
		
		pickImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.getInstance(getApplication()).trackEvent("inputURL", "pickImage", "", 1);
				Intent i = new Intent(InputUrl.this, PickImageActivity.class);
				i.putExtra("searchTag",name_EditText.getText().toString());
				startActivityForResult(i, PICK_IMAGE);
			}
		});
		
		useNativePlayer_Checkbox = (CheckBox) findViewById(R.id.inputUrl_UseNativePlayer_Checkbox);
		// Hidden until a play fails (handler case PLAY_FAILED). While it is unchecked, requestPlay
		// prefixes URLs with "BP:".
		useNativePlayer_Checkbox.setVisibility(View.INVISIBLE);

		report_Checkbox = (CheckBox) findViewById(R.id.inputUrl_Report_Checkbox);
		// Ticking the report box reveals the extra fields whose values are only sent in the report
		// post.
		report_Checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					languageTextView.setVisibility(View.VISIBLE);
					language_EditText.setVisibility(View.VISIBLE);
					websiteUrlTextView.setVisibility(View.VISIBLE);
					moreInfo_EditText.setVisibility(View.VISIBLE);
				} else {
					languageTextView.setVisibility(View.GONE);
					language_EditText.setVisibility(View.GONE);
					websiteUrlTextView.setVisibility(View.GONE);
					moreInfo_EditText.setVisibility(View.GONE);
				}
			}
		});

		addAndReport_LinearLayout = (LinearLayout) findViewById(R.id.inputUrl_AddAndReport_LinearLayout);

		playlist_Spinner = (Spinner) findViewById(R.id.playlist_Spinner);
		trackTextView = (TextView) findViewById(R.id.trackTextView);

		// load url from parameter if exist
		Intent i = getIntent();
		if (i != null) {
			Uri uri = i.getData();
			// A data URI with a path skips all extras handling: it is copied into the field and
			// played at once.
			if (uri != null && uri.getPath() != null) {
				inputUrl_EditText.setText(uri.toString());
				stop_Button.setVisibility(View.VISIBLE);
				requestPlay(-1);
			} else {
				Bundle extras = i.getExtras();
				if (extras != null) {
					String radioname,moreInfo;
					mRadioId = extras.getString("id");
					radioname = extras.getString("radioName");
					moreInfo = extras.getString("moreInfo");
					mMainUrl = extras.getString("radioURL");
					mImagePath = extras.getString("imgPath");

					// Any of id, name, more-info or URL in the extras switches to the full form,
					// hides the report box and relabels the add button as save.
					boolean extrasFound = false;
					if (mRadioId != null) {
						extrasFound = true;
						editMode = true;
						Analytics.getInstance(getApplication()).trackEvent("inputURL", "editMode", "", 1);
					} else {
						Analytics.getInstance(getApplication()).trackEvent("inputURL", "normalMode", "", 1);
					}
					if (radioname != null) {
						name_EditText.setText(radioname);
						extrasFound = true;
					}
					if (moreInfo != null) {
						moreInfo_EditText.setText(moreInfo);
						extrasFound = true;
					}
					if (mMainUrl != null) {
						inputUrl_EditText.setText(mMainUrl);
						extrasFound = true;
						//If we don't edit a radio, we play it. If we editMode we wait for save button
						if(!editMode){						
							// requestPlay rereads the URL from the field set just above, so it
							// plays the same value as mMainUrl.
							requestPlay(-1);
						}
					}

					if (extrasFound) {
						// show all
						websiteUrlTextView.setVisibility(View.VISIBLE);
						moreInfo_EditText.setVisibility(View.VISIBLE);
						languageTextView.setVisibility(View.VISIBLE);
						language_EditText.setVisibility(View.VISIBLE);
						report_Checkbox.setVisibility(View.GONE);
						addAndReport_LinearLayout.setVisibility(View.VISIBLE);
						if(mImagePath != null){
							ImageView imgv = (ImageView) findViewById(R.id.radioLogoImageView);
							Bitmap bmp = BitmapFactory.decodeFile(FileTools.getAbsolutePath(getApplicationContext(), mImagePath));
							imgv.setImageBitmap(bmp);
						}
						addToList_Button.setText(R.string.save);
					}
				}
			}
		}

	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for PICK_IMAGE are handled; on RESULT_OK the local path becomes the "image"
		// column value and the logo preview is redrawn.
		if(requestCode == PICK_IMAGE){
			if (resultCode == RESULT_OK) {
				Analytics.getInstance(getApplication()).trackEvent("inputURL", "pickImage", "ok", 1);
				mImageUrl = data.getStringExtra("url");
				mImagePath = data.getStringExtra("localPath");
				if(mImagePath != null){
					ImageView imgv = (ImageView) findViewById(R.id.radioLogoImageView);
					Bitmap bmp = BitmapFactory.decodeFile(FileTools.getAbsolutePath(getApplicationContext(), mImagePath));
					imgv.setImageBitmap(bmp);
				}
			}else{
				Analytics.getInstance(getApplication()).trackEvent("inputURL", "pickImage", "no", 1);
			}
		}
	}

	protected void requestPlay(int trackNumber) {
		Toast.makeText(getApplicationContext(), R.string.wait, Toast.LENGTH_LONG).show();
		// Reset so a main-URL request never reuses a track picked earlier.
		mPlayUrl = null;
		if (trackNumber == -1) {
			// main
			this.mMainUrl = "" + this.inputUrl_EditText.getText();
			// The suffix test is case-sensitive, so ".PLS" is played as an ordinary stream without
			// extraction.
			if (this.mMainUrl.length() > 0 && (this.mMainUrl.endsWith(".pls") || this.mMainUrl.endsWith(".m3u"))) {
				Runnable r = new Runnable() {

					@Override
					public void run() {
						mAllUrl = Playlist.extractUrl(getApplicationContext(), mMainUrl);
						// mAllUrl is written on this thread and then read by the handler after
						// this message arrives.
						mHandler.sendEmptyMessage(UPDATE_SPINNER);
					}
				};
				new Thread(r).start();
			}
		} else {
			// Without a parsed playlist, mPlayUrl stays null and the main URL is played instead.
			if (mAllUrl != null) {
				mPlayUrl = mAllUrl[1][trackNumber];
				name_EditText.setText(mAllUrl[0][trackNumber]);
			}
		}
		
		//Request play with prefix BP: if useNativePlayer_Checkbox is unchecked
		String tmpUrl = mPlayUrl;
		if (mPlayUrl == null){
			tmpUrl = mMainUrl;
		}
		if(!useNativePlayer_Checkbox.isChecked()){
			tmpUrl = "BP:" + tmpUrl;
		}
		play("" + name_EditText.getText(), tmpUrl, null);
	}

	/**
	 * Validates the name, writes the radio through the provider, optionally posts a report,
	 * triggers a backup and closes the screen; with an empty name it only shows a toast and the
	 * screen stays open.
	 */
	private void report() {

		// Concatenating with an empty string turns the Editable into a String, so an empty field
		// gives "".
		String name = "" + name_EditText.getText();
		String moreInfo = "" + moreInfo_EditText.getText();
		String language = "" + language_EditText.getText();
		boolean report = report_Checkbox.isChecked();
		String tmpUrl = mPlayUrl;
		if (name.length() <= 0) {
			// a name is required
			Toast.makeText(this, getString(R.string.invalidName), Toast.LENGTH_LONG).show();
		} else {
			// add to database: ContentValues binds the name, so it is stored as typed
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("image", mImagePath);
			values.put("moreinfo", moreInfo);
			// The column is always "custom"; the typed language only goes into the report.
			values.put("language", "custom");

			// A selected playlist track URL is stored in preference to the typed playlist URL.
			if (tmpUrl == null) {
				values.put("streamUrl", "" + this.inputUrl_EditText.getText());
			} else {
				values.put("streamUrl", tmpUrl);
			}

			ContentResolver resolver = getContentResolver();
			if (editMode) {
				// Matches the row by the id received in the launching intent.
				resolver.update(Provider.CONTENT_URI, values, "_id=?", new String[] { mRadioId });
				Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_LONG).show();
			} else {
				// version default to 0
				values.put("version", "0");
				values.put("enabled", Radio.ENABLED);
				resolver.insert(Provider.CONTENT_URI, values);
				Toast.makeText(this, getString(R.string.customAdded), Toast.LENGTH_LONG).show();
			}

			if (report) {
				Analytics.getInstance(getApplication()).trackEvent("inputURL", "report", "yes", 1);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair(this.getString(R.string.form_name), name));
				nvps.add(new BasicNameValuePair(this.getString(R.string.form_moreinfo), moreInfo));
				nvps.add(new BasicNameValuePair(this.getString(R.string.form_language), language));
				nvps.add(new BasicNameValuePair(this.getString(R.string.form_image), mImageUrl));
				// The report carries the typed URL, which for a playlist is the playlist address,
				// not the stored track URL.
				nvps.add(new BasicNameValuePair(this.getString(R.string.form_streamUrl), ""+this.inputUrl_EditText.getText()));
				HttpPoster tsk;
				tsk = new HttpPoster(this, nvps, true);
				tsk.execute(this.getString(R.string.createRadio));
			}else{
				Analytics.getInstance(getApplication()).trackEvent("inputURL", "report", "no", 1);
			}

			// Runs after the insert or update so the backup includes the change.
			RadioBackupAgent.doBackup(getApplicationContext(), true);
			
			finish();
		}
	}

	@Override
	public Handler getHandler() {
		return mHandler;
	}

	 /**
	  * Built without an explicit looper while the activity is being constructed, so it runs on
	  * that thread's looper and can change views when messages come from the playlist thread.
	  */
	 private Handler mHandler = new Handler() {
	 @Override
	 public void handleMessage(Message msg) {
		 switch (msg.what) {

			 case UPDATE_SPINNER:
				 // reload list by receiving total playlist
				 if (mAllUrl != null) {
					 // Get first url
					 mPlayUrl = mAllUrl[1][0];
					 name_EditText.setText(mAllUrl[0][0]);
					 ArrayAdapter<String> adapter = new ArrayAdapter<String>(InputUrl.this, android.R.layout.simple_spinner_item, mAllUrl[0]);
					 playlist_Spinner.setAdapter(adapter);
					 playlist_Spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

						 public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

							 requestPlay(pos);

						 }

						 @Override
						 public void onNothingSelected(AdapterView<?> arg0) {
							 // do nothing
						 }
					 });

					 // The spinner and its label are only shown when there is more than one track
					 // to choose from.
					 if (mAllUrl[0].length > 1) {
						 playlist_Spinner.setVisibility(View.VISIBLE);
						 trackTextView.setVisibility(View.VISIBLE);
					 } else {
						 playlist_Spinner.setVisibility(View.GONE);
						 trackTextView.setVisibility(View.GONE);
					 }

					 if (mAllUrl[0].length > 0) {
						 // Plays the first track; requestPlay(pos) from the spinner listener is
						 // what handles later selections.
						 requestPlay(0);
					 }
				 }

				 break;
			 // Only once the stream plays are the save controls shown.
			 case MediaService.STARTED_PLAYING:
				 // play works
				 addAndReport_LinearLayout.setVisibility(View.VISIBLE);
				 Toast.makeText(getApplicationContext(), getString(R.string.works), Toast.LENGTH_SHORT).show();
				 break;
			 // The stream failed. Offering the native player lets the next attempt skip the "BP:"
			 // prefix.
			 case MediaService.PLAY_FAILED:
				 // play failed
				 addAndReport_LinearLayout.setVisibility(View.GONE);
				 Toast.makeText(getApplicationContext(), getString(R.string.dontwork), Toast.LENGTH_SHORT).show();
				 useNativePlayer_Checkbox.setVisibility(View.VISIBLE);
				 break;
			 default:
			 	super.handleMessage(msg);
				 break;
		 }
	 };
	 };
}
