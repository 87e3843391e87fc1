/*
 * Shows rows from one of two content providers as a checkable list, keeps each row's checked state
 * in memory keyed by its name, and on save writes back only the enabled flags that changed.
 * onCreate picks the provider and filter from the intent extras, walks the cursor once to seed
 * that map, then binds rows through a ViewBinder that takes checkbox state from the map rather
 * than the cursor. In radio-list mode, toggling a row also moves its update status between
 * available and pending, and an up-to-date row offers a drill-down that reopens this activity
 * filtered to its language. Check-all and save work on background threads, and check-all refreshes
 * the list through the handler.
 */
package com.cylelia.androradio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;
import android.widget.Toast;

import com.cylelia.androradio.downloader.UpdateStatus;
import com.cylelia.androradio.downloader.UpdateTools;
import com.cylelia.androradio.tools.Analytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class Lister extends Activity {
	private static final int UPDATE_ADAPTER = 1;
	private SimpleCursorAdapter adapter;
	private UpdateTools mUpdateTools;
	private Uri uri;
	private boolean radioList = false;
	private boolean isChecked = false;
	/**
	 * Keyed by the row's name, so rows sharing a name share one entry. initial is the enabled
	 * value read at creation and current follows the checkboxes; save compares the two.
	 */
	HashMap<String, modified> changed = new HashMap<String, modified>();
	private String[] projection = new String[] { "_id", "name", "image", "enabled", "moreinfo", "language",
			"updateStatus" };

	private class modified {
		Boolean initial, current;

		public modified(boolean i) {
			this.initial = i;
			this.current = i;
		}
	}

	/**
	 * Rebinding a recycled row calls setChecked with the stored value, so the current != isChecked
	 * test stops those calls from touching the map or the update status. Names missing from the
	 * map are ignored.
	 */
	OnCheckedChangeListener checkListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			String name = buttonView.getText() + "";
			modified m = changed.get(name);
			if (m != null && m.current != isChecked) {
				m.current = isChecked;
				changed.put(name, m);
				updateStatus(name, isChecked);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String where = null;

		setContentView(R.layout.list_dialog);

		Intent intent = getIntent();

		// When both extras are present the language branch runs second and wins, so the list shows
		// the first provider filtered by language; sqlEscapeString quotes the value, giving for
		// example language='fr'.
		if (intent != null) {
			if (intent.hasExtra("showRadioList")) {
				uri = Provider2.CONTENT_URI;
				this.radioList = true;
			}

			if (intent.hasExtra("language")) {
				uri = Provider.CONTENT_URI;
				String language = intent.getStringExtra("language");
				where = "language=" + DatabaseUtils.sqlEscapeString(String.valueOf(language));
			}
		} else {
			uri = Provider.CONTENT_URI;
		}

		mUpdateTools = UpdateTools.getInstance(this, null, null);

		final Button updateRadios = (Button) findViewById(R.id.updateRadios);

		// The update button is offered only for the radio list while no update is running, and a
		// click hides it so the check cannot be started twice from here.
		if (radioList && !mUpdateTools.isUpdating()) {
			updateRadios.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mUpdateTools.checkForUpdate(true);
					updateRadios.setVisibility(View.GONE);
				}
			});
		} else {
			updateRadios.setVisibility(View.GONE);
		}

		ListView listview = (ListView) findViewById(R.id.ListView01);
		Button checkAll = (Button) findViewById(R.id.checkAllButton);
		Button save = (Button) findViewById(R.id.saveButton);
		Button dontsave = (Button) findViewById(R.id.dontSaveButton);

		checkAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// isChecked starts false, so the first click checks every row and relabels the
				// button to uncheck; each later click flips both again.
				isChecked = !isChecked;
				setAll(isChecked);
				TextView tv = (TextView) v;
				if (isChecked) {
					tv.setText(R.string.uncheckAll);
				} else {
					tv.setText(R.string.checkAll);
				}
			}
		});

		save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The radio list refuses to save with nothing checked, while the language list may
				// be saved empty.
				if (radioList && !atLeastOneIsChecked()) {
					Toast.makeText(getApplicationContext(), R.string.selectOne, Toast.LENGTH_SHORT).show();
				} else {
					save();
				}
			}
		});
		if (radioList) {
			dontsave.setVisibility(View.GONE);
		} else {
			dontsave.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		Cursor c = managedQuery(uri, projection, where, null, null);
		startManagingCursor(c);

		// An empty result closes the activity, though the setup below still runs on the empty
		// cursor.
		if (c.getCount() == 0) {
			finish();
		}

		int idName = c.getColumnIndex("name");
		int idCheck = c.getColumnIndex("enabled");
		// This pass leaves the cursor after its last row; the adapter positions the cursor itself
		// for each row it binds.
		while (c.moveToNext()) {
			changed.put(c.getString(idName), new modified(c.getInt(idCheck) >= 1));
		}

		String[] from = new String[] { "name", "enabled", "updateStatus" };
		// Both name and enabled bind to the same checkbox: name sets its label and enabled its
		// checked state, while updateStatus goes to the text view.
		adapter = new SimpleCursorAdapter(this, R.layout.list_item, c, from, new int[] { R.id.listCheckBox,
				R.id.listCheckBox, R.id.listTextview });

		adapter.setViewBinder(new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				int id;
				boolean b;

				// The name is read for every column because it is the key into the map and the
				// label used by the checkbox listener.
				id = cursor.getColumnIndexOrThrow("name");
				final String name = cursor.getString(id);

				if (columnIndex == id) {
					CheckBox cb = (CheckBox) view;
					cb.setOnCheckedChangeListener(checkListener);
					cb.setText(name);
					b = true;
				} else {
					id = cursor.getColumnIndexOrThrow("enabled");
					if (columnIndex == id) {
						CheckBox cb = (CheckBox) view;
						cb.setOnCheckedChangeListener(checkListener);
						// The checked state comes from the map, so unsaved toggles survive
						// scrolling; a name not in the map shows unchecked.
						b = false;
						if (changed.containsKey(name)) {
							b = changed.get(name).current;
						}
						cb.setChecked(b);
						b = true;
					} else {
						id = cursor.getColumnIndexOrThrow("updateStatus");

						if (columnIndex == id) {
							TextView tv = (TextView) view;
							if (radioList) {
								int updateStatus = cursor.getInt(id);

								// UPTODATE shows a more icon that opens this list filtered to the
								// row's language. Any other value leaves the text unchanged. A
								// reused row drops the click of the row it showed before.
								tv.setOnClickListener(null);
								switch (updateStatus) {
								case UpdateStatus.UPDATE_AVAILABLE:
									tv.setText(R.string.updateAvailable);
									tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
									break;

								case UpdateStatus.PENDING_UPDATE:
									tv.setText(R.string.pending);
									tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.stat_notify_sync, 0);
									break;

								case UpdateStatus.UPDATING:
									tv.setText(R.string.updating);
									tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.stat_notify_sync, 0);
									break;

								case UpdateStatus.UPTODATE:
									tv.setText("");

									id = cursor.getColumnIndexOrThrow("language");
									final String language = cursor.getString(id);

									id = cursor.getColumnIndex("image");
									final String flag = cursor.getString(id);

									tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_more, 0);
									tv.setOnClickListener(new OnClickListener() {
										public void onClick(View v) {
											Intent listerIntent = new Intent(getApplicationContext(), Lister.class);
											listerIntent.putExtra("language", language);
											listerIntent.putExtra("flag", flag);
											startActivity(listerIntent);
										}
									});
									break;
								}
							} else {
								// Outside the radio list the status text is hidden, since update
								// states only concern radios.
								tv.setVisibility(View.GONE);
							}
							b = true;
						} else {
							// Returning false leaves the column to the adapter's default binding.
							b = false;
						}
					}
				}

				return b;
			}
		});

		listview.setAdapter(adapter);

		if (radioList) {
			Analytics.getInstance(getApplication()).trackPageView("/ListerRadioList");
		} else {
			Analytics.getInstance(getApplication()).trackPageView("/ListerLangList");
		}
	}

	/**
	 * The map and each status are updated on a worker thread, then UPDATE_ADAPTER is posted so the
	 * list rebinds on the main thread; because current already holds the new value, the rebinding
	 * setChecked calls pass the listener's test without further work.
	 */
	private void setAll(final boolean value) {
		Runnable r1 = new Runnable() {
			public void run() {
				Set<String> values = changed.keySet();
				Iterator<String> it = values.iterator();
				String c;
				while (it.hasNext()) {
					c = it.next();
					modified m = changed.get(c);
					m.current = value;
					changed.put(c, m);
					updateStatus(c, value);
				}
				mHandler.sendEmptyMessage(UPDATE_ADAPTER);
			}
		};
		Thread t = new Thread(r1);
		t.start();

	}

	/**
	 * Runs its writes on a worker thread behind an indeterminate progress dialog, then dismisses
	 * the dialog and closes the activity from that same thread.
	 */
	private void save() {
		final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.updating), getString(R.string.wait),
				true);

		Runnable r1 = new Runnable() {
			public void run() {
				Set<String> values = changed.keySet();
				Iterator<String> it = values.iterator();
				String name;
				ContentResolver cte = getContentResolver();
				ContentValues cteValues = new ContentValues();

				while (it.hasNext()) {
					name = it.next();
					// Only rows whose current value differs from initial are written, so opening
					// and saving with no changes issues no updates; each write targets every row
					// with that escaped name.
					if (changed.get(name).current != changed.get(name).initial) {
						cteValues.clear();
						cteValues.put("enabled", changed.get(name).current);
						cte.update(uri, cteValues, "name=" + DatabaseUtils.sqlEscapeString(String.valueOf(name)), null);
					}
				}

				dialog.dismiss();
				finish();
			}
		};

		Thread t = new Thread(r1);
		t.start();
	}

	/**
	 * Stops at the first checked row; an empty map gives false.
	 */
	private boolean atLeastOneIsChecked() {
		Set<String> values = changed.keySet();
		Iterator<String> it = values.iterator();
		String name;
		boolean one = false;
		while (it.hasNext()) {
			name = it.next();
			one = changed.get(name).current;
			if (one) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This only applies to the radio list. Checking moves UPDATE_AVAILABLE to PENDING_UPDATE and
	 * triggers pending updates; unchecking moves it back. Other statuses are left as they are.
	 */
	private void updateStatus(String name, boolean isChecked) {
		if (radioList) {
			int status = UpdateStatus.getStatus(getApplicationContext(), name);
			if (isChecked) {
				if (status == UpdateStatus.UPDATE_AVAILABLE) {
					UpdateStatus.updateStatus(getApplicationContext(), name, UpdateStatus.PENDING_UPDATE);
				}
				// Pending updates are triggered on every check, even when the row's status was not
				// changed.
				mUpdateTools.updatePending(getApplicationContext());
			} else {
				if (status == UpdateStatus.PENDING_UPDATE) {
					UpdateStatus.updateStatus(getApplicationContext(), name, UpdateStatus.UPDATE_AVAILABLE);
				}
			}
		}
	}

	/**
	 * Created along with the activity on the main thread, so notifyDataSetChanged runs there even
	 * when the message comes from setAll's worker thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_ADAPTER:
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};
}
