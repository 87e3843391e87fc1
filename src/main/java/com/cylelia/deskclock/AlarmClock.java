/*
 * Lists every stored alarm through a cursor from Alarm.getAlarms and turns user actions into Alarm
 * calls. Each row is read into an Alarm when it is bound. Edits go to SetAlarm by row id, while
 * on/off and delete save or delete at once and then refresh. refresh also runs on every resume, so
 * changes made in SetAlarm show on return.
 */
package com.cylelia.deskclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The list of radio alarms: a tap edits one, add creates one, the check turns one on or off, and
 * the context menu turns on or off, edits and deletes.
 */
public class AlarmClock extends Activity {

	private CursorAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_clock);

		findViewById(R.id.add_alarm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AlarmClock.this, SetAlarm.class));
			}
		});

		// Built with no cursor and no flags, so the adapter never requeries by itself and every
		// change must be followed by refresh.
		mAdapter = new CursorAdapter(this, null, 0) {
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return getLayoutInflater().inflate(R.layout.alarm_time, parent, false);
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				// The check box's listener captures this Alarm, so a click saves exactly the row
				// it was bound from.
				final Alarm alarm = Alarm.read(context, cursor);
				((TextView) view.findViewById(R.id.timeDisplay)).setText(alarm.timeText());
				((TextView) view.findViewById(R.id.daysOfWeek)).setText(alarm.daysText());
				((TextView) view.findViewById(R.id.label)).setText(alarm.radioName);
				CheckBox onOff = (CheckBox) view.findViewById(R.id.clock_onoff);
				onOff.setChecked(alarm.enabled);
				onOff.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						enable(alarm, ((CheckBox) v).isChecked());
					}
				});
			}
		};
		ListView list = (ListView) findViewById(R.id.alarms_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For a CursorAdapter the item id is the row's _id column, which SetAlarm reads as
				// the alarm id.
				edit(id);
			}
		});
		registerForContextMenu(list);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	protected void onDestroy() {
		mAdapter.changeCursor(null);
		super.onDestroy();
	}

	private void refresh() {
		// changeCursor closes the cursor it replaces, so only the latest stays open; onDestroy
		// passes null to close that one too.
		mAdapter.changeCursor(Alarm.getAlarms(this));
	}

	private void edit(long id) {
		startActivity(new Intent(this, SetAlarm.class).putExtra(Alarm.ALARM_ID, id));
	}

	private void enable(Alarm alarm, boolean enabled) {
		alarm.enabled = enabled;
		// save reschedules, so switching an alarm off cancels it and switching it on sets it for
		// its next time.
		alarm.save();
		refresh();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.context_menu, menu);
		Alarm alarm = Alarm.get(this, ((AdapterView.AdapterContextMenuInfo) menuInfo).id);
		// The menu item starts out as the enable entry; for an alarm that is on, its title becomes
		// disable, matching the toggle in onContextItemSelected.
		if (alarm.enabled) {
			menu.findItem(R.id.enable_alarm).setTitle(R.string.disable_alarm);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Alarm alarm = Alarm.get(this, ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id);
		int id = item.getItemId();
		if (id == R.id.enable_alarm) {
			enable(alarm, !alarm.enabled);
		} else if (id == R.id.edit_alarm) {
			edit(alarm.id);
		} else if (id == R.id.delete_alarm) {
			alarm.delete();
			refresh();
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}
}
