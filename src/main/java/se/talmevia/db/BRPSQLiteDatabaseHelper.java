package se.talmevia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

/**
 * Remembers which server events were synced to the calendar for which user, so that an event the
 * user deleted there is not added again.
 */
public class BRPSQLiteDatabaseHelper extends SQLiteOpenHelper {

	public BRPSQLiteDatabaseHelper(Context context) {
		super(context, "brp.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE synced_event (uuid TEXT, username TEXT, start INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS synced_event");
		onCreate(db);
	}

	public boolean eventSynced(SQLiteDatabase db, String uuid, String username) {
		return DatabaseUtils.queryNumEntries(db, "synced_event", "uuid = ? AND username = ?", new String[] { uuid, username }) > 0;
	}

	public void storeEventSynced(SQLiteDatabase db, String uuid, String username, long start) {
		ContentValues values = new ContentValues();
		values.put("uuid", uuid);
		values.put("username", username);
		values.put("start", start);
		db.insert("synced_event", null, values);
	}

	/**
	 * Forgets events that started more than three months ago, the cutoff of
	 * CalendarHelperPostICS.getEventsForSync, and closes the database.
	 */
	public void cleanUp(SQLiteDatabase db) {
		if (db != null) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, -3);
			db.delete("synced_event", "start < ?", new String[] { "" + cal.getTimeInMillis() });
			db.close();
		}
	}
}
