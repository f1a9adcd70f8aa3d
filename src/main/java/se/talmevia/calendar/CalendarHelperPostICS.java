/*
 * Reads and writes the Android calendar provider through CalendarContract: it lists writable
 * Google calendars, inserts booked events, deletes them, and collects the events inserted earlier
 * for sync. addEvent tags each new event with two extended-property rows, a sync marker and the
 * booking uuid. getEventsForSync finds events through the marker again, reads the uuid back, and
 * drops the marker rows of events that are gone or too old. Inserts of events and properties, and
 * property deletes, go through URIs flagged as coming from a sync adapter for the given account.
 */
package se.talmevia.calendar;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import se.talmevia.f24s.R;
import se.talmevia.util.Pair;
import se.talmevia.util.Utils;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class CalendarHelperPostICS implements CalendarHelper {

	/**
	 * The column order here fixes the cursor indexes 0 to 4 read in getWritableCalendars.
	 */
	private static final String[] CALENDAR_PROJECTION = new String[] {
	    CalendarContract.Calendars._ID,                           // 0
	    CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
	    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
	    CalendarContract.Calendars.OWNER_ACCOUNT,         // 3
	    CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL  // 4
	};
	
	@Override
	public List<Pair<Long, String>> getWritableCalendars(Context context) {
		Cursor cur = null;
		List<Pair<Long, String>> result;
		try {
			ContentResolver cr = context.getContentResolver();
			Uri uri = CalendarContract.Calendars.CONTENT_URI;   
			// Only calendars of Google accounts are listed; the account type is passed as a bound
			// argument.
			String selection = "((" + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?))";
			String[] selectionArgs = new String[] {"com.google"};         
			cur = cr.query(uri, CALENDAR_PROJECTION, selection, selectionArgs, null);
			result = new ArrayList<Pair<Long,String>>();
			
			if(cur != null) {
				while (cur.moveToNext()) {
				    long calID = cur.getLong(0);
				    String displayName = cur.getString(2);
				    String accountName = cur.getString(1);
				    String ownerName = cur.getString(3);
				    int permissionLevel = cur.getInt(4);
				    
				    // Keeps access levels above CAL_ACCESS_RESPOND, that is override, contributor,
				    // editor, owner and root, which may hold new events.
				    if(permissionLevel > CalendarContract.Calendars.CAL_ACCESS_RESPOND ) {
				    	// A calendar owned by its own account goes to the front; each such
				    	// calendar is inserted at index 0, so among them the last one read ends up
				    	// first.
				    	if(accountName.equals(ownerName)) {
				    		result.add(0,new Pair<Long,String>(calID, displayName));
				    	} else {
				    		result.add(new Pair<Long,String>(calID, displayName));
				    	}
				    }
				}
			}
		} catch(SecurityException e) {
			// Without calendar permission the query throws SecurityException, and an empty list is
			// returned.
			result = new ArrayList<Pair<Long,String>>();
		} finally {
			if(cur != null) {
				cur.close();
			}
		}
		return result;
	}

	@Override
	public Long addEvent(Context context, CalendarEvent event, Long calendarId, List<CalendarHelperWrapper.Reminder> reminders, String account, String accountType) {
		Long eventId = null;
		try {
			ContentResolver cr = context.getContentResolver();
			ContentValues values = new ContentValues();
			
			values.put(CalendarContract.Events.DTSTART, event.getStart());
			values.put(CalendarContract.Events.DTEND, event.getEnd());
			values.put(CalendarContract.Events.TITLE, event.getName());
			values.put(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
			values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
			values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
			// HAS_ALARM is set only when reminders were passed; HAS_EXTENDED_PROPERTIES marks the
			// event as carrying the two property rows added below.
			values.put(CalendarContract.Events.HAS_ALARM, reminders.size()>0);
			values.put(CalendarContract.Events.HAS_EXTENDED_PROPERTIES, 1);
			values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
			values.put(CalendarContract.Events.SELF_ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
			// CUSTOM_APP_URI and CUSTOM_APP_PACKAGE exist only from API level 16, so older devices
			// skip them.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				values.put(CalendarContract.Events.CUSTOM_APP_URI, "groupactivity://booked"	);
				values.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, context.getPackageName());
			}
			
			Uri eventUri = cr.insert(addSyncAdapterParams(CalendarContract.Events.CONTENT_URI, account, accountType), values);
			if (eventUri != null) {
				Uri extendedPropertiesUri = addSyncAdapterParams(CalendarContract.ExtendedProperties.CONTENT_URI, account, accountType);
				// The returned URI ends in the new event's numeric id, which the property,
				// reminder and attendee rows below refer to.
				long id = Long.parseLong(eventUri.getLastPathSegment());
				eventId = id;
				ContentValues val = new ContentValues();
				val.put(CalendarContract.ExtendedProperties.EVENT_ID, id);
				// The marker row's value is the licence id plus the account name; getEventsForSync
				// selects events by this name and the value from Utils.getSyncString.
				val.put(CalendarContract.ExtendedProperties.NAME, "private:brp-cal-sync");
				val.put(CalendarContract.ExtendedProperties.VALUE, context.getString(R.string.licenceid)+account);
				cr.insert(extendedPropertiesUri, val);
				val = new ContentValues();
				val.put(CalendarContract.ExtendedProperties.EVENT_ID, id);
				val.put(CalendarContract.ExtendedProperties.NAME, "private:brp-cal-sync-id");
				// This second row stores the booking uuid, which getEventsForSync reads back so
				// calendar events can be compared with server events.
				val.put(CalendarContract.ExtendedProperties.VALUE, event.getUuid());
				cr.insert(extendedPropertiesUri, val);

				//add reminders with some protection
				try {
					// Reminder rows use METHOD_ALERT and the plain Reminders URI; a failure here
					// is ignored, so the event id is still returned.
					for (CalendarHelperWrapper.Reminder reminder : reminders) {
						ContentValues reminderValues = new ContentValues();
						reminderValues.put(CalendarContract.Reminders.EVENT_ID, id);
						reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
						reminderValues.put(CalendarContract.Reminders.MINUTES, reminder.getMinutes());
						cr.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);
					}
				} catch (Exception ignore) {

				}
				// Removes attendee rows of the new event.
				cr.delete(CalendarContract.Attendees.CONTENT_URI, CalendarContract.Attendees.EVENT_ID + " = ?", new String[] { ""+id });
				Log.d("brpdebug-cal", "inserted into calendar: id " + id);
			}
		} catch(SecurityException e){
			// Any failure gives null, even when the event row was already inserted.
			eventId = null;
		} catch(Exception e) {
			eventId = null;
		}

		return eventId;
	}

	@Override
	public boolean removeEvent(Context context, Long eventId, String account, String accountType) {
		// Deletes through the plain Events URI, not the sync-adapter one, so the provider only
		// flags the row as deleted; getEventsForSync skips such rows through DELETED = 0.
		Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
		int rows = context.getContentResolver().delete(deleteUri, null, null);
		Log.d("brpdebug-cal", "deleted from calendar: " + rows);
		return rows > 0;
	}

	@Override
	public List<CalendarEvent> getEventsForSync(Context context, long calendarId, String account, String accountType) {
		List<CalendarEvent> events = new ArrayList<CalendarEvent>();
		Cursor cursor = null;
		Cursor propertiesCursor = null;
		Cursor eventCursor = null;
		// The cutoff is three months before now; events that started earlier are treated as gone
		// and lose their sync markers below.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -3);
		try {
			ContentResolver contentResolver = context.getContentResolver();
			final String[] EXTENDED_PROPERTIES_PROJECTION = new String[] {
				CalendarContract.ExtendedProperties.EVENT_ID, CalendarContract.ExtendedProperties._ID
			};
			// Finds every event tagged by addEvent for the current sync value; column 0 is the
			// event id and column 1 the marker row id.
			final String selection = "name = ? and value = ?";
			cursor = contentResolver.query(CalendarContract.ExtendedProperties.CONTENT_URI, EXTENDED_PROPERTIES_PROJECTION, selection,
				new String[] {"private:brp-cal-sync", Utils.getSyncString(context) }, null);
			
			if(cursor != null && cursor.moveToFirst()) {
				String uid;
				Long uidPropId;
				do {
					//find properties for this event
					Long eventId = cursor.getLong(0);
					Long eventPropId = cursor.getLong(1);
					uid = null;
					uidPropId = null;
					// The cursors are reused per marker row, and closing the previous one first
					// keeps only one cursor of each kind open.
					if(propertiesCursor != null) propertiesCursor.close();
					propertiesCursor = contentResolver.query(CalendarContract.ExtendedProperties.CONTENT_URI, new String[] { CalendarContract.ExtendedProperties.VALUE, CalendarContract.ExtendedProperties._ID },
							CalendarContract.ExtendedProperties.EVENT_ID + " = ?  and name= ?", new String[] {""+eventId, "private:brp-cal-sync-id"}, null);
					// Without a uuid row, uid and uidPropId stay null, and the event is returned
					// with a null uuid.
					if(propertiesCursor != null && propertiesCursor.moveToFirst()) {
						uid = propertiesCursor.getString(0);
						uidPropId = propertiesCursor.getLong(1);
					} 
					
					//If entry is deleted we only keep the original entry id
					//get original entry for properties
					if(eventCursor != null) eventCursor.close();
					eventCursor = contentResolver.query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), new String[]{
								CalendarContract.Events._ID,
								CalendarContract.Events.TITLE,
								CalendarContract.Events.EVENT_LOCATION,
								CalendarContract.Events.DTSTART,
								CalendarContract.Events.DTEND,
								CalendarContract.Events.STATUS,
								CalendarContract.Events.SELF_ATTENDEE_STATUS,
								CalendarContract.Events.HAS_ATTENDEE_DATA,
								CalendarContract.Events.HAS_EXTENDED_PROPERTIES
							},
							CalendarContract.Events.DTSTART + " > ? and " +
							CalendarContract.Events.DELETED +" = 0" ,
							new String[] {""+cal.getTimeInMillis()}, null);
					
					// No row means the event is missing, flagged deleted or started before the
					// cutoff, for example four months ago. Its marker and uuid rows are then
					// deleted through the sync-adapter URI, so later runs no longer look at it.
					if(eventCursor == null || !eventCursor.moveToFirst()) {
						Log.d("brpdebug-cal", "Cleaning sync connection from old events");
						Uri extendedPropertiesUri = addSyncAdapterParams(CalendarContract.ExtendedProperties.CONTENT_URI, account, accountType);
						contentResolver.delete(ContentUris.withAppendedId(extendedPropertiesUri, eventPropId), null, null);
						if (uidPropId != null) {
							contentResolver.delete(ContentUris.withAppendedId(extendedPropertiesUri, uidPropId), null, null);
						}
					} else {
						// Cursor columns 0 to 4 give id, title, location, start and end; the uuid
						// comes from the property row.
						events.add(new CalendarEvent(eventCursor.getLong(0),
								eventCursor.getString(1), 
								eventCursor.getString(2), 
								uid,
								eventCursor.getLong(3),
								eventCursor.getLong(4)));
					}
				} while(cursor.moveToNext());
			}
		} catch(Exception e) {
			// On any error, the events gathered so far are returned, and the finally block still
			// closes all three cursors.
			return events;
		} finally {
			if(cursor != null) cursor.close();
			if(eventCursor != null) eventCursor.close();
			if(propertiesCursor != null) propertiesCursor.close();
		}
		return events;
	}
	
	
	/**
	 * Marks the request as coming from a sync adapter; CalendarContract expects the account name
	 * and type alongside that flag.
	 */
	private Uri addSyncAdapterParams(Uri uri, String account, String accountType) {
		return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account)
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType).build();
	}

}
