/*
 * Stand-in for the device calendar store (authority com.android.calendar), which is not on these
 * machines: a ContentProvider over SQLite with the tables and the CalendarContract column names
 * that the app uses, and <table>/<id> URIs. As the real store does for synced calendars, a delete
 * of an event without caller_is_syncadapter=true only marks it deleted = 1.
 * Tests register it with Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar").
 */
package se.talmevia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

public class CalendarProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, calendar_displayName TEXT, ownerAccount TEXT, calendar_access_level INTEGER)");
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, hasAlarm INTEGER, hasExtendedProperties INTEGER, eventStatus INTEGER, selfAttendeeStatus INTEGER, hasAttendeeData INTEGER DEFAULT 0, customAppUri TEXT, customAppPackage TEXT, deleted INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE extendedproperties (_id INTEGER PRIMARY KEY, event_id INTEGER, name TEXT, value TEXT)");
		db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, method INTEGER, minutes INTEGER)");
		db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY, event_id INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(uri.getPathSegments().get(0), projection, selection(uri, selection), arguments(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(uri.getPathSegments().get(0), values, selection(uri, selection), arguments(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (uri.getPathSegments().get(0).equals("events") && !"true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER))) {
			ContentValues deleted = new ContentValues();
			deleted.put(CalendarContract.Events.DELETED, 1);
			return update(uri, deleted, selection, selectionArgs);
		}
		return db.delete(uri.getPathSegments().get(0), selection(uri, selection), arguments(uri, selectionArgs));
	}

	/**
	 * Not asked by the app.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * The selection, narrowed to the row of a <table>/<id> URI, whose id is the first argument.
	 */
	private static String selection(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2) {
			return selection;
		}
		return "_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
	}

	private static String[] arguments(Uri uri, String[] selectionArgs) {
		if (uri.getPathSegments().size() < 2) {
			return selectionArgs;
		}
		String[] all = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
		all[0] = uri.getLastPathSegment();
		if (selectionArgs != null) {
			System.arraycopy(selectionArgs, 0, all, 1, selectionArgs.length);
		}
		return all;
	}
}
