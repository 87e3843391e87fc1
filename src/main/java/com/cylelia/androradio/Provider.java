/*
 * Stores radio entries in one SQLite table and serves them through an Android content provider,
 * along with search suggestions and a favorites list drawn from the same table. A static
 * UriMatcher assigns each incoming URI to a list, single-row, suggestion, shortcut or favorites
 * case, and query, insert, update, delete, getType and openFile each switch on that code. onCreate
 * opens the database once and keeps the handles in fields that the query and write methods use, so
 * it must run before them. Each write notifies the ContentResolver, so cursors returned by the
 * general query path see the change. The nested helper builds the schema from DBCOLUMNS.
 */
package com.cylelia.androradio;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.util.HashMap;

public class Provider extends ContentProvider {
	/**
	 * Maps each DBCOLUMNS name to itself; query applies it for the list URI so requested columns
	 * are resolved through it.
	 */
	public static HashMap<String, String> PROJECTION_MAP;

	/**
	 * Each row holds a column name, its SQL type and an insert default. Other code reaches columns
	 * by index (0 _id, 2 insertDate, 3 lastUpdateDate, 4 name, 8 enabled), so reordering rows
	 * changes what those lines touch.
	 */
	static final String[][] DBCOLUMNS = {
	        // Name Type Default
	        {
	                "_id", "INTEGER PRIMARY KEY AUTOINCREMENT",
	                null
	        },
	        {
	                "_data", "VARCHAR",
	                null
	        },
	        {
	                "insertDate", "INTEGER",
	                null
	        },
	        {
	                "lastUpdateDate", "INTEGER",
	                null
	        },
	        {
	                "name", "VARCHAR",
	                null
	        },
	        {
	                "image", "VARCHAR",
	                null
	        },
	        {
	                "streamUrl", "VARCHAR",
	                null
	        },
	        {
	                "moreinfo", "VARCHAR",
	                null
	        },
	        {
	                "enabled", "BOOLEAN",
	                null
	        },
	        {
	                "updateStatus", "VARCHAR",
	                null
	        },
	        {
	                "version", "VARCHAR",
	                null
	        },
	        {
	                "language", "VARCHAR",
	                null
	        }
	};

	/**
	 * Resolves to "name ASC".
	 */
	public static final String DEFAULT_SORT_ORDER = DBCOLUMNS[4][0] + " ASC";
	public static final Uri CONTENT_URI = Uri.parse("content://com.cylelia.androradio/radio");
	private static final UriMatcher URL_MATCHER;
	/**
	 * Order must match the values built by favoritesColumnsValues.
	 */
	private static final String[] FAVORITES_COLUMNS = {
	        "_id",
	        "name", "description",
	        "intent"
	};

	/**
	 * Order must match the values built by columnValues, which fill text 1 and the query with the
	 * name, text 2 with moreinfo, and the intent data id with _id.
	 */
	private static final String[] COLUMNS = {
	        "_id",
	        SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
	        SearchManager.SUGGEST_COLUMN_QUERY, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
	};

	private static final String DB_FILENAME = "radio.db";
	private static final String DB_TABLE = "radios";
	private static final int DB_VERSION = 2;
	private static final String LOGNAME = "Provider";

	private static final String FILETYPE = "radio";
	private static final String AUTHORITY = "com.cylelia.androradio";
	public static final String CONTENT_URI_STRING = "content://" + AUTHORITY + "/" + FILETYPE;
	private static final String TYPE_FILE = "vnd.android.cursor.item/vnd.cylelia." + FILETYPE;
	private static final String TYPE_FILEDIR = "vnd.android.cursor.dir/vnd.cylelia." + FILETYPE;

	private static final int URL_MATCHER_OBJ_LIST = 0;
	private static final int URL_MATCHER_OBJ = 1;
	private static final int URL_MATCHER_SEARCH_SUGGEST = 2;
	private static final int URL_MATCHER_SHORTCUT_REFRESH = 3;
	private static final int URL_MATCHER_FAVORITES = 4;

	/**
	 * Every Log call in the provider is guarded by this constant.
	 */
	private static final boolean log = true;

	private SQLiteDatabase databaseReader = null;
	private SQLiteDatabase databaseWriter = null;

	static {
		URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		// The "#" wildcard matches only digits, so "radio/favorites" is never taken as a
		// single-row URI.
		URL_MATCHER.addURI(AUTHORITY, FILETYPE, URL_MATCHER_OBJ_LIST);
		URL_MATCHER.addURI(AUTHORITY, FILETYPE + "/#", URL_MATCHER_OBJ);
		URL_MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, URL_MATCHER_SEARCH_SUGGEST);
		URL_MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", URL_MATCHER_SEARCH_SUGGEST);
		URL_MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, URL_MATCHER_SHORTCUT_REFRESH);
		URL_MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", URL_MATCHER_SHORTCUT_REFRESH);
		URL_MATCHER.addURI(AUTHORITY, FILETYPE + "/favorites", URL_MATCHER_FAVORITES);
		PROJECTION_MAP = new HashMap<String, String>();
		for (int i = 0; i < DBCOLUMNS.length; i++) {
			PROJECTION_MAP.put(DBCOLUMNS[i][0], DBCOLUMNS[i][0]);
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		ParcelFileDescriptor pfd = null;
		// URIs that match neither case fall through and return null.
		switch (URL_MATCHER.match(uri)) {
			case URL_MATCHER_OBJ_LIST:
				if (log)
					Log.i(LOGNAME, "Trying to open root dir " + uri);
				// mode -> "w" write only / "r" read only
				pfd = openFileHelper(uri, mode);
				break;
			case URL_MATCHER_OBJ:
				if (log)
					Log.i(LOGNAME, "Trying to open file " + uri);
				pfd = openFileHelper(uri, mode);
				break;
		}
		return pfd;
	}

	@Override
	public boolean onCreate() {
		// Both handles come from one helper; onCreate reports success only if both opened.
		DatabaseHelper dbHelper = new DatabaseHelper(getContext(), DB_FILENAME, null, DB_VERSION);
		databaseReader = dbHelper.getReadableDatabase();
		databaseWriter = dbHelper.getWritableDatabase();
		return (databaseReader != null && databaseWriter != null);
	}

	private Object[] favoritesColumnsValues(Cursor entry) {
		return new String[] {
		        "" + entry.getInt(entry.getColumnIndex("_id")), entry.getString(entry.getColumnIndex("name")),
		        entry.getString(entry.getColumnIndex("moreinfo")),
		        CONTENT_URI_STRING + "/" + entry.getString(entry.getColumnIndex("_id"))
		};
	}

	/**
	 * Reads name twice so the same text serves as both the shown suggestion and the query string.
	 */
	private Object[] columnValues(Cursor entry) {
		return new String[] {
		        "" + entry.getInt(entry.getColumnIndex("_id")), entry.getString(entry.getColumnIndex("name")),
		        entry.getString(entry.getColumnIndex("moreinfo")), entry.getString(entry.getColumnIndex("name")),
		        entry.getString(entry.getColumnIndex("_id"))
		};
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		Cursor c = null;
		if (log)
			Log.i(LOGNAME, "Query : " + uri.toString() + " WHERE " + selection);
		qb.setTables(DB_TABLE);
		String orderBy;
		if (sortOrder == null) {
			orderBy = DEFAULT_SORT_ORDER;
		} else {
			orderBy = sortOrder;
		}
		switch (URL_MATCHER.match(uri)) {
			case URL_MATCHER_OBJ_LIST:
				qb.setProjectionMap(PROJECTION_MAP);
				break;
			case URL_MATCHER_OBJ:
				// Segment 1 is the numeric id, e.g. radio/5 adds _id=5 to the WHERE clause.
				qb.appendWhere(DBCOLUMNS[0][0] + "=" + uri.getPathSegments().get(1));
				break;
			case URL_MATCHER_SEARCH_SUGGEST:
				String suggest = "";
				// A term exists only when a segment follows the suggest path; without one every
				// name matches.
				if (uri.getPathSegments().size() > 1) {
					suggest = uri.getLastPathSegment().toLowerCase();
				}
				// The term is lowercased and wrapped in wildcards, so
				// .../search_suggest_query/Jazz filters on name like '%jazz%', with quoting done
				// by appendWhereEscapeString.
				qb.appendWhere(DBCOLUMNS[4][0] + " like ");
				qb.appendWhereEscapeString("%" + suggest + "%");
				c = qb.query(databaseReader, projection, selection, selectionArgs, null, null, orderBy);
				// Rows are copied into a MatrixCursor with the suggestion column names; this
				// cursor gets no notification URI.
				MatrixCursor suggResults = new MatrixCursor(COLUMNS);
				int i = 0;
				// at most 58 suggestions
				while (c.moveToNext() && i < 58) {
					suggResults.addRow(columnValues(c));
					i++;
				}
				c.close();
				return suggResults;
			case URL_MATCHER_SHORTCUT_REFRESH:
				// Shortcut refresh adds no filter and uses the general query below.
				break;
			case URL_MATCHER_FAVORITES:
				// The caller's selection is replaced by enabled=2, while selectionArgs and sort
				// order are still passed through; matching rows are reshaped into
				// FAVORITES_COLUMNS.
				Cursor fav = qb.query(databaseReader, projection, DBCOLUMNS[8][0] + "=2",
				        selectionArgs, null, null, orderBy);
				MatrixCursor favMat = new MatrixCursor(FAVORITES_COLUMNS);
				while (fav.moveToNext()) {
					favMat.addRow(favoritesColumnsValues(fav));
				}
				fav.close();
				return favMat;
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
		c = qb.query(databaseReader, projection, selection, selectionArgs, null, null, orderBy);
		// Lets observers of this URI be told when delete, insert or update reports a change.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count;
		if (log)
			Log.i(LOGNAME, "Delete : " + uri.toString());
		switch (URL_MATCHER.match(uri)) {
			case URL_MATCHER_OBJ_LIST:
				count = databaseWriter.delete(DB_TABLE, where, whereArgs);
				break;

			case URL_MATCHER_OBJ:
				String segment = uri.getPathSegments().get(1);
				String whereString;
				// Any extra condition is ANDed with the id, e.g. radio/5 with "enabled=1" becomes
				// _id=5 AND (enabled=1).
				if (!TextUtils.isEmpty(where)) {
					whereString = " AND (" + where + ")";
				} else {
					whereString = "";
				}
				count = databaseWriter.delete(DB_TABLE, DBCOLUMNS[0][0] + "=" + segment + whereString, whereArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notification is sent even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		switch (URL_MATCHER.match(uri)) {
			case URL_MATCHER_OBJ_LIST:
				type = TYPE_FILEDIR;
				break;
			case URL_MATCHER_OBJ:
				type = TYPE_FILE;
				break;
			case URL_MATCHER_SEARCH_SUGGEST:
				type = SearchManager.SUGGEST_MIME_TYPE;
				break;
			case URL_MATCHER_SHORTCUT_REFRESH:
				type = SearchManager.SHORTCUT_MIME_TYPE;
				break;
			// Favorites URIs also end here, since no type is assigned to them.
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;
		long rowID;
		if (log)
			Log.i(LOGNAME, "Insert : " + uri.toString() + " " + initialValues);
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		// Only non-null defaults are added, and only for keys the caller did not supply.
		for (int i = 0; i < DBCOLUMNS.length; i++) {
			if (!values.containsKey(DBCOLUMNS[i][0]) && DBCOLUMNS[i][2] != null) {
				values.put(DBCOLUMNS[i][0], DBCOLUMNS[i][2]);
			}
		}
		// Both timestamps get the same millisecond value unless the caller set them.
		Long now = Long.valueOf(System.currentTimeMillis());
		if (!values.containsKey(DBCOLUMNS[2][0])) {
			values.put(DBCOLUMNS[2][0], now);
		}
		if (!values.containsKey(DBCOLUMNS[3][0])) {
			values.put(DBCOLUMNS[3][0], now);
		}
		// The URI is checked only after the values are prepared; only the list URI accepts
		// inserts.
		if (URL_MATCHER.match(uri) != URL_MATCHER_OBJ_LIST) {
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		rowID = databaseWriter.insert(DB_TABLE, DB_TABLE, values);
		// SQLiteDatabase.insert returns -1 when the row could not be written.
		if (rowID == -1) {
			throw new SQLException("Failed to insert row into " + DB_TABLE);
		}
		Uri puri = ContentUris.withAppendedId(CONTENT_URI, rowID);
		getContext().getContentResolver().notifyChange(puri, null);
		return puri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count;
		if (log)
			Log.i(LOGNAME, "Update : " + uri.toString() + " " + values.toString() + " " + selection + " "
			        + selectionArgs);
		Long now = Long.valueOf(System.currentTimeMillis());
		// Adds lastUpdateDate to the caller's own ContentValues object when absent, so the caller
		// sees that key afterwards.
		if (!values.containsKey(DBCOLUMNS[3][0])) {
			values.put(DBCOLUMNS[3][0], now);
		}
		switch (URL_MATCHER.match(uri)) {
			case URL_MATCHER_OBJ_LIST:
				count = databaseWriter.update(DB_TABLE, values, selection, selectionArgs);
				break;
			case URL_MATCHER_OBJ:
				String segment = uri.getPathSegments().get(1);
				String whereString;
				if (!TextUtils.isEmpty(selection)) {
					whereString = " AND (" + selection + ")";
				} else {
					whereString = "";
				}
				count = databaseWriter.update(DB_TABLE, values, DBCOLUMNS[0][0] + "=" + segment + whereString,
				        selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Creates the table on every open as well as on first creation, and rebuilds it on a version
	 * change.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creation reuses onOpen, whose CREATE TABLE IF NOT EXISTS makes running it twice
			// harmless.
			onOpen(db);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			// Builds e.g. "CREATE TABLE IF NOT EXISTS radios(_id INTEGER PRIMARY KEY
			// AUTOINCREMENT,_data VARCHAR,...,language VARCHAR);"; the default column of DBCOLUMNS
			// is not part of the DDL.
			String query = "CREATE TABLE IF NOT EXISTS " + DB_TABLE + "(";
			for (int i = 0; i < DBCOLUMNS.length; i++) {
				query += DBCOLUMNS[i][0] + " " + DBCOLUMNS[i][1];
				if (i == DBCOLUMNS.length - 1) {
					query += ");";
				} else {
					query += ",";
				}
			}
			db.execSQL(query);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (Provider.log)
				Log.i(Provider.LOGNAME, "upgrading database from v" + oldVersion + " to v" + newVersion);
			// Any version change drops the table and its rows before recreating it empty.
			db.execSQL("DROP TABLE IF EXISTS " + Provider.DB_TABLE);
			onCreate(db);
		}
	}
}
