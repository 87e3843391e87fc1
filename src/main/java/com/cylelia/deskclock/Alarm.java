/*
 * Stores radio alarms in an SQLite table and schedules each one with AlarmManager; every Alarm
 * object is both one row and its own database helper. get, read and create build an Alarm from an
 * id, a cursor row or the current time. save writes the fields back and always reschedules, so the
 * stored row and the pending alarm change together. nextTime derives the trigger time from hour,
 * minutes and the days mask.
 */
package com.cylelia.deskclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

/**
 * One radio alarm, kept in a small table and scheduled with AlarmManager. Repeat days are bits of
 * the days column, Monday being bit 0 and Sunday bit 6; 0 means the alarm goes off once.
 */
public class Alarm extends SQLiteOpenHelper {

	/**
	 * Intent extra naming an alarm's row id, passed by AlarmClock and Alarm.schedule and read by
	 * SetAlarm and AlarmReceiver.
	 */
	public static final String ALARM_ID = "alarmId";
	private static final String TABLE = "alarms";

	/**
	 * -1 until the first save inserts a row; save uses it to choose between insert and update.
	 */
	public long id = -1;
	public int hour;
	public int minutes;
	public int days;
	public boolean enabled = true;
	public String radioName;
	public String radioURL;
	public String imgPath;
	private Context mContext;

	private Alarm(Context context) {
		super(context, "alarms.db", null, 1);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, hour INTEGER,"
				+ " minutes INTEGER, days INTEGER, enabled INTEGER, radioName TEXT, radioURL TEXT, imgPath TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Every alarm, by time of day. */
	public static Cursor getAlarms(Context context) {
		return new Alarm(context).getReadableDatabase().query(TABLE, null, null, null, null, null, "hour, minutes");
	}

	/** The alarm of the cursor's current row. */
	public static Alarm read(Context context, Cursor c) {
		Alarm alarm = new Alarm(context);
		alarm.id = c.getLong(c.getColumnIndexOrThrow("_id"));
		alarm.hour = c.getInt(c.getColumnIndexOrThrow("hour"));
		alarm.minutes = c.getInt(c.getColumnIndexOrThrow("minutes"));
		alarm.days = c.getInt(c.getColumnIndexOrThrow("days"));
		alarm.enabled = c.getInt(c.getColumnIndexOrThrow("enabled")) == 1;
		alarm.radioName = c.getString(c.getColumnIndexOrThrow("radioName"));
		alarm.radioURL = c.getString(c.getColumnIndexOrThrow("radioURL"));
		alarm.imgPath = c.getString(c.getColumnIndexOrThrow("imgPath"));
		return alarm;
	}

	/** A new alarm, for now, on. */
	public static Alarm create(Context context) {
		Alarm alarm = new Alarm(context);
		Calendar now = Calendar.getInstance();
		alarm.hour = now.get(Calendar.HOUR_OF_DAY);
		alarm.minutes = now.get(Calendar.MINUTE);
		return alarm;
	}

	/** The stored alarm, or null when there is none with that id. */
	public static Alarm get(Context context, long id) {
		Cursor c = new Alarm(context).getReadableDatabase().query(TABLE, null, "_id=?",
				new String[] { String.valueOf(id) }, null, null, null);
		// An id of -1, as read when no id extra is present, matches no row, because AUTOINCREMENT
		// ids start at 1.
		Alarm alarm = c.moveToFirst() ? read(context, c) : null;
		c.close();
		return alarm;
	}

	/** Stores this alarm, a new row when it has none yet, and schedules it. */
	public void save() {
		ContentValues values = new ContentValues();
		values.put("hour", hour);
		values.put("minutes", minutes);
		values.put("days", days);
		values.put("enabled", enabled ? 1 : 0);
		values.put("radioName", radioName);
		values.put("radioURL", radioURL);
		values.put("imgPath", imgPath);
		SQLiteDatabase db = getWritableDatabase();
		if (id < 0) {
			id = db.insert(TABLE, null, values);
		} else {
			db.update(TABLE, values, "_id=?", new String[] { String.valueOf(id) });
		}
		// The insert sets the id before scheduling, so a new alarm's PendingIntent uses its real
		// row id.
		schedule();
	}

	/** Removes this alarm and its schedule. */
	public void delete() {
		enabled = false;
		// Cancels the alarm before the row goes, using the same request code and intent that
		// scheduled it.
		schedule();
		getWritableDatabase().delete(TABLE, "_id=?", new String[] { String.valueOf(id) });
	}

	/**
	 * Hands an enabled alarm to AlarmManager for its next time, and takes a disabled one back.
	 */
	public void schedule() {
		Context context = mContext;
		Intent intent = new Intent(context, AlarmReceiver.class).putExtra(ALARM_ID, id);
		// The request code is the row id, so each alarm has its own PendingIntent, and
		// FLAG_UPDATE_CURRENT refreshes its extras on a reschedule.
		PendingIntent operation = PendingIntent.getBroadcast(context, (int) id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (enabled) {
			manager.set(AlarmManager.RTC_WAKEUP, nextTime(hour, minutes, days, Calendar.getInstance()), operation);
		} else {
			manager.cancel(operation);
		}
	}

	/**
	 * The first time after now at that hour and minute, on one of the repeat days if there are any.
	 */
	public static long nextTime(int hour, int minutes, int days, Calendar now) {
		Calendar next = (Calendar) now.clone();
		next.set(Calendar.HOUR_OF_DAY, hour);
		next.set(Calendar.MINUTE, minutes);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		// A time equal to now counts as passed. With now at 07:30:20 and an alarm for 07:30,
		// today's 07:30:00 is not after now, so the result is tomorrow at 07:30. A newly created
		// alarm for the current minute therefore lands a day ahead.
		if (!next.after(now)) {
			next.add(Calendar.DAY_OF_YEAR, 1);
		}
		// Steps forward one day at a time until that day's bit is in the mask. With now Wednesday
		// 08:00, time 07:00 and days 0b10100, Wednesday has passed, Thursday (bit 3) is not set,
		// and Friday (bit 4) is, so the result is Friday 07:00.
		while (days != 0 && (days & (1 << dayBit(next))) == 0) {
			next.add(Calendar.DAY_OF_YEAR, 1);
		}
		return next.getTimeInMillis();
	}

	/** The bit of the calendar's day: Monday 0 to Sunday 6. */
	public static int dayBit(Calendar day) {
		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so Monday (2) gives 7 % 7 = 0 and Sunday
		// (1) gives 6.
		return (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	/** The repeat days by name, or "never". */
	public String daysText() {
		String[] names = mContext.getResources().getStringArray(R.array.days);
		String text = "";
		for (int bit = 0; bit < 7; bit++) {
			if ((days & (1 << bit)) != 0) {
				// Days 0b10101 gives names[0], names[2] and names[4], joined with commas in bit
				// order.
				text += (text.length() > 0 ? ", " : "") + names[bit];
			}
		}
		return text.length() > 0 ? text : mContext.getString(R.string.never);
	}

	public String timeText() {
		// Zero-padded 24-hour form: hour 7 with minutes 5 gives 07:05.
		return String.format("%02d:%02d", hour, minutes);
	}
}
