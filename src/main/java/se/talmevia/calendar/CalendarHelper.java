/*
 * Declares the device calendar access that CalendarHelperWrapper delegates to; each call also
 * receives the sync account's name and type.
 */
package se.talmevia.calendar;

import android.content.Context;

import java.util.List;

import se.talmevia.util.Pair;

/**
 * Access to the device calendar.
 */
public interface CalendarHelper {

	List<Pair<Long, String>> getWritableCalendars(Context context);

	/**
	 * Returns the new event's id; CalendarHelperWrapper.addEvent treats null as failure.
	 */
	Long addEvent(Context context, CalendarEvent event, Long calendarId, List<CalendarHelperWrapper.Reminder> reminders, String account, String accountType);

	boolean removeEvent(Context context, Long eventId, String account, String accountType);

	List<CalendarEvent> getEventsForSync(Context context, long calendarId, String account, String accountType);
}
