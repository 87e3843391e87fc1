/*
 * Stores radio station records in one SQLite table and serves them through a content provider,
 * where a single UriMatcher sorts URIs into list, numeric single-row, search-suggestion and
 * shortcut requests. onCreate opens the read and write handles once. query, insert, update and
 * delete then branch on the match code and notify the content resolver of the URI they touched,
 * and query registers its cursor for those notifications. Search-suggestion queries filter on the
 * name column and copy each row into the column layout SearchManager expects.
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
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.util.HashMap;

public class Provider2 extends ContentProvider
{

	private final static String	LOGNAME		= "provider2";
	private final static boolean	log			= false;

	private final static String	AUTHORITY	= "com.cylelia.androradio2";				// Have to match the provider section in
																							// Manifest

	private static final String	DB_FILENAME	= "radiolist.db";
	private static final String	DB_TABLE		= "radiolists";

	private static final int		DB_VERSION	= 1;

	// Description of the Radio Table: column name, column type, default value
	static final String[][]			DBCOLUMNS	= { { BaseColumns._ID, "INTEGER PRIMARY KEY AUTOINCREMENT", null },
			{ "_data", "VARCHAR", null },
			{ "insertDate", "INTEGER", null },
			{ "lastUpdateDate", "INTEGER", null },
			{ "name", "VARCHAR", null },
			{ "image", "VARCHAR", null },
			{ "streamUrl", "VARCHAR", null },
			{ "updateStatus", "VARCHAR", null },
			{ "moreinfo", "VARCHAR", null },
			{ "enabled", "BOOLEAN", null },
			{ "version", "VARCHAR", null },
			{ "language", "VARCHAR", null } };

	private final static String					FILETYPE		= "radiolist";
	private final static String						TYPE_FILEDIR	= "vnd.android.cursor.dir/vnd.cylelia." + FILETYPE;
	private final static String						TYPE_FILE		= "vnd.android.cursor.item/vnd.cylelia." + FILETYPE;

	public static final Uri							CONTENT_URI					= Uri.parse("content://" + AUTHORITY + "/" + FILETYPE);

	/**
	 * Takes its column from index 4 of DBCOLUMNS, which is name, so the default order is "name
	 * ASC". Reordering DBCOLUMNS changes this silently.
	 */
	public static final String						DEFAULT_SORT_ORDER	= DBCOLUMNS[4][0] + " ASC";

	private static final int						URL_MATCHER_OBJ_LIST		= 0;
	private static final int						URL_MATCHER_OBJ				= 1;
	private static final int						URL_MATCHER_SEARCH_SUGGEST	= 2;
	private static final int						URL_MATCHER_SHORTCUT_REFRESH	= 3;

	private static final UriMatcher	URL_MATCHER;
	static
	{
		// Define Url matcher
		URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URL_MATCHER.addURI(AUTHORITY, FILETYPE, URL_MATCHER_OBJ_LIST);
		// # matches only a numeric segment, so .../radiolist/7 is a single row, while
		// .../radiolist/abc matches nothing and every method rejects it.
		URL_MATCHER.addURI(AUTHORITY, FILETYPE + "/#", URL_MATCHER_OBJ);
		// The bare suggest path and the one with a trailing segment share one code; query reads
		// the trailing segment, when present, as the typed text.
		URL_MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, URL_MATCHER_SEARCH_SUGGEST);
		URL_MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", URL_MATCHER_SEARCH_SUGGEST);
		URL_MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, URL_MATCHER_SHORTCUT_REFRESH);
		URL_MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", URL_MATCHER_SHORTCUT_REFRESH);

	}

	public static HashMap<String, String>	PROJECTION_MAP;

	static
	{
		// Projection queries
		PROJECTION_MAP = new HashMap<String, String>();
		for (int i = 0; i < DBCOLUMNS.length; i++)
			PROJECTION_MAP.put(DBCOLUMNS[i][0], DBCOLUMNS[i][0]);
	}

	/**
	 * Column layout of the suggestion cursor; columnValues must return its values in exactly this
	 * order.
	 */
	private static final String[]	COLUMNS										= new String[] { BaseColumns._ID,								// must
																																		// include
																																		// this
																																		// column
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_TEXT_2,
			SearchManager.SUGGEST_COLUMN_QUERY,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID				};

	/**
   * A small helper class we use to put the database together
   */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper (Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, name, factory, version);
		}

		@Override
		public void onCreate (SQLiteDatabase db)
		{
			if (log) Log.i(LOGNAME, "onCreate");
			onOpen(db);
		}

		@Override
		public void onOpen (SQLiteDatabase db)
		{
			if (log) Log.i(LOGNAME, "onOpen");
			// Runs on every open with IF NOT EXISTS, so a missing table is recreated and an
			// existing one is left alone. The loop yields CREATE TABLE IF NOT EXISTS
			// radiolists(_id INTEGER PRIMARY KEY AUTOINCREMENT,_data VARCHAR,...,language
			// VARCHAR); with a comma after every column but the last.
			String createTableQuery = "CREATE TABLE IF NOT EXISTS " + DB_TABLE + "(";

			for (int i = 0; i < DBCOLUMNS.length; i++)
			{
				createTableQuery += DBCOLUMNS[i][0] + " " + DBCOLUMNS[i][1];
				if (i == DBCOLUMNS.length - 1)
					createTableQuery += ");";
				else
					createTableQuery += ",";
			}
			db.execSQL(createTableQuery);
		}

		@Override
		public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion)
		{
			if (log) Log.i(LOGNAME, "onUpgrade");
			// Any version change drops the table with every stored radio, then recreates it empty.
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
			onCreate(db);
		}
	}

	private SQLiteDatabase	databaseReader	= null;
	private SQLiteDatabase	databaseWriter	= null;


	@Override
	public ParcelFileDescriptor openFile (Uri uri, String mode) throws FileNotFoundException
	{
		if (log) Log.i(LOGNAME, "openFile " + uri + " " + mode);
		ParcelFileDescriptor ret = null;

		// List and single-row URIs go to openFileHelper, which takes the file path from the _data
		// column of the rows the URI queries; other URIs return null rather than throwing.
		switch (URL_MATCHER.match(uri))
		{
			case URL_MATCHER_OBJ_LIST:
				ret = openFileHelper(uri, mode);
				break;
			case URL_MATCHER_OBJ:
				ret = openFileHelper(uri, mode);
				break;
			default:
				if (log) Log.i(LOGNAME, "openFile " + uri + ", " + mode + " EMPTY");
		}

		if (log) Log.i(LOGNAME, "openFile " + uri + ", " + mode + " END");
		return ret;
	}

	@Override
	public boolean onCreate ()
	{
		if (log) Log.i(LOGNAME, "onCreate");

		DatabaseHelper dbHelper = new DatabaseHelper(getContext(), DB_FILENAME, null, DB_VERSION);
		databaseReader = dbHelper.getReadableDatabase();
		databaseWriter = dbHelper.getWritableDatabase();

		// Reports success only when both handles were obtained.
		return ((databaseReader==null) || (databaseWriter==null)) ? false : true;
	}

	/**
	 * Builds one suggestion row in COLUMNS order: the id as text, name, moreinfo, name again as
	 * the query text, and the id as intent data. For row 7 named Jazz FM this gives {"7", "Jazz
	 * FM", moreinfo, "Jazz FM", "7"}.
	 */
	private Object[] columnValues (Cursor cur)
	{
		return new String[] { "" + cur.getInt(cur.getColumnIndex(BaseColumns._ID)),
				cur.getString(cur.getColumnIndex("name")),
				cur.getString(cur.getColumnIndex("moreinfo")),

				cur.getString(cur.getColumnIndex("name")),
				cur.getString(cur.getColumnIndex(BaseColumns._ID)) };
	}

	@Override
	public Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		if (log) Log.i(LOGNAME, "query uri " + uri);

		// specify the path of the objects to retrieve
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(DB_TABLE);

		String orderBy;
		if (sortOrder == null)
		{
			orderBy = DEFAULT_SORT_ORDER;
		}
		else
		{
			orderBy = sortOrder;
		}

		String searchQuery = null;

		// return only the single object with the if in the URL
		switch (URL_MATCHER.match(uri))
		{
			case URL_MATCHER_OBJ_LIST:
				qb.setProjectionMap(PROJECTION_MAP);
				break;
			case URL_MATCHER_OBJ:
				// Segment 1 is the number after radiolist, so .../radiolist/7 limits the query to
				// _id=7; the matcher has already required it to be numeric.
				qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
				break;
			case URL_MATCHER_SEARCH_SUGGEST:
				searchQuery = "";
				// With no trailing segment the text stays empty and %% matches every name. For
				// .../search_suggest_query/Jazz it becomes name like '%jazz%', with the value
				// quoted and escaped by appendWhereEscapeString.
				if (uri.getPathSegments().size() > 1)
					searchQuery = uri.getLastPathSegment().toLowerCase();
				qb.appendWhere("name like ");
				qb.appendWhereEscapeString("%" + searchQuery + "%");
				Log.i(LOGNAME, "SEARCH SUGGEST " + qb.toString());
				Cursor search = qb.query(databaseReader, projection, selection, selectionArgs, null, null, orderBy);
				Log.i(LOGNAME, "GOT " + search.getCount() + " matches");
				MatrixCursor suggResults = new MatrixCursor(COLUMNS);
				// at most 58 suggestions are returned
				for (int i = 0; search.moveToNext() && i < 58; i++)
				{
					// Copies at most 58 matches into an in-memory cursor and then closes the
					// source. The returned cursor gets no notification URI.
					suggResults.addRow(columnValues(search));
				}
				search.close();
				return suggResults;

			case URL_MATCHER_SHORTCUT_REFRESH:
				String shortcutId = null;
				// The shortcut id is only logged, and the query below runs with no condition
				// beyond the caller's selection.
				if (uri.getPathSegments().size() > 1)
					shortcutId = uri.getLastPathSegment();
				Log.i(LOGNAME, "SHORTCUT REFRESH " + shortcutId);
				break;
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}

		// Reached for list, single-row and shortcut URIs. The notification URI lets the cursor
		// refresh when insert, update or delete notify a matching URI.
		Cursor c = qb.query(databaseReader, projection, selection, selectionArgs, null, null, orderBy);

		// make sure that potential listeners are getting notified
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public int delete (Uri uri, String where, String[] whereArgs)
	{
		if (log) Log.i(LOGNAME, "delete " + uri + " | " + where);

		int count = 0;

		switch (URL_MATCHER.match(uri))
		{
			case URL_MATCHER_OBJ_LIST:
				count = databaseWriter.delete(DB_TABLE, where, whereArgs);
				break;

			case URL_MATCHER_OBJ:
				String segment = uri.getPathSegments().get(1);
				// Any caller condition is joined to the id test. With where enabled=1,
				// .../radiolist/7 deletes with _id=7 AND (enabled=1), and whereArgs bind only into
				// the caller's part.
				if (!TextUtils.isEmpty(where))
				{
					where = " AND (" + where + ")";
				}
				else
				{
					where = "";
				}
				count = databaseWriter.delete(DB_TABLE, BaseColumns._ID + "=" + segment + where, whereArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType (Uri uri)
	{
		if (log) Log.i(LOGNAME, "get type " + uri);

		// Unmatched URIs throw here instead of returning null.
		switch (URL_MATCHER.match(uri))
		{
			case URL_MATCHER_SEARCH_SUGGEST:
				return SearchManager.SUGGEST_MIME_TYPE;
			case URL_MATCHER_SHORTCUT_REFRESH:
				return SearchManager.SHORTCUT_MIME_TYPE;
			case URL_MATCHER_OBJ_LIST:
				return TYPE_FILEDIR;
			case URL_MATCHER_OBJ:
				return TYPE_FILE;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert (Uri uri, ContentValues initialValues)
	{
		if (log) Log.i(LOGNAME, "insert " + uri + " | " + initialValues);

		// Validate the requested uri
		if (URL_MATCHER.match(uri) != URL_MATCHER_OBJ_LIST) { throw new IllegalArgumentException("Unknown URL " + uri); }

		// Works on a copy, so the caller's ContentValues stays untouched. Absent columns then get
		// their third DBCOLUMNS entry when it is non-null; every default shown is null, so that
		// loop adds nothing.
		ContentValues values;
		if (initialValues != null)
		{
			values = new ContentValues(initialValues);
		}
		else
		{
			values = new ContentValues();
		}

		// get default values
		for (int i = 0; i < DBCOLUMNS.length; i++)
			if (!values.containsKey(DBCOLUMNS[i][0]) && DBCOLUMNS[i][2] != null)
				values.put(DBCOLUMNS[i][0], DBCOLUMNS[i][2]);

		// One millisecond timestamp fills whichever of insertDate and lastUpdateDate the caller
		// left out, so a new row with neither gets equal dates.
		Long now = Long.valueOf(System.currentTimeMillis());

		// Make sure that the fields are all set
		if (values.containsKey("insertDate") == false)
		{
			values.put("insertDate", now);
		}

		if (values.containsKey("lastUpdateDate") == false)
		{
			values.put("lastUpdateDate", now);
		}

		long rowID = databaseWriter.insert(DB_TABLE, DB_TABLE, values);

		if (rowID < 0) { throw new SQLException("Failed to insert row into " + DB_TABLE); }

		Uri uriConst = CONTENT_URI;
		Uri InsertedValueUri = ContentUris.withAppendedId(uriConst, rowID);

		getContext().getContentResolver().notifyChange(InsertedValueUri, null);
		return InsertedValueUri;
	}

	@Override
	public int update (Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		if (log) Log.i(LOGNAME, "update " + uri + " | " + selection);

		// always set the last modification date to the current time
		Long now = Long.valueOf(System.currentTimeMillis());
		// Unlike insert, this adds lastUpdateDate to the caller's own ContentValues, so values
		// must not be null.
		if (values.containsKey("lastUpdateDate") == false)
		{
			values.put("lastUpdateDate", now);
		}

		int count;
		switch (URL_MATCHER.match(uri))
		{
			case URL_MATCHER_OBJ_LIST:
				count = databaseWriter.update(DB_TABLE, values, selection, selectionArgs);
				break;
			case URL_MATCHER_OBJ:
				String segment = uri.getPathSegments().get(1);
				if (!TextUtils.isEmpty(selection))
				{
					selection = " AND (" + selection + ")";
				}
				else
				{
					selection = "";
				}
				// Joins the caller's selection to the URI id in the same way as delete.
				count = databaseWriter.update(DB_TABLE, values, BaseColumns._ID + "=" + segment + selection, selectionArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
