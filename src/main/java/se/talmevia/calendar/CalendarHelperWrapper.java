/*
 * Binds each calendar call to the user's settings. The target calendar id and the reminder are
 * read from the "calendar" and "reminder" preferences on every call, and the sync account's name
 * and type are passed through. Every call goes to one shared CalendarHelperPostICS instance.
 */
package se.talmevia.calendar;

import android.accounts.Account;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import se.talmevia.util.Utils;

/**
 * Calls the calendar helper with the calendar and reminder that the user chose in the settings.
 */
public class CalendarHelperWrapper {

	/**
	 * Minutes before the start that the calendar alerts.
	 */
	public static class Reminder {
		private final int minutes;

		Reminder(int minutes) {
			this.minutes = minutes;
		}

		public int getMinutes() {
			return minutes;
		}
	}

	private static final CalendarHelper helper = new CalendarHelperPostICS();

	public static List<CalendarEvent> getEventsForSync(Context context, Account account) {
		return helper.getEventsForSync(context, getCalendarId(context), account.name, account.type);
	}

	public static boolean addEvent(Context context, CalendarEvent event, Account account) {
		return helper.addEvent(context, event, getCalendarId(context), getReminders(context), account.name, account.type) != null;
	}

	public static boolean removeEvent(Context context, CalendarEvent event, Account account) {
		return helper.removeEvent(context, event.getId(), account.name, account.type);
	}

	/**
	 * With no calendar chosen, the default "-1" parses to -1. A stored value that is not a number
	 * throws NumberFormatException.
	 */
	private static long getCalendarId(Context context) {
		return Long.parseLong(Utils.getPreference(context, "calendar", "-1"));
	}

	private static List<Reminder> getReminders(Context context) {
		List<Reminder> reminders = new ArrayList<Reminder>();
		String minutes = Utils.getPreference(context, "reminder", "-1");
		// "-1" means no reminder and gives an empty list; for example, "15" gives one 15-minute
		// reminder.
		if (!minutes.equals("-1")) {
			reminders.add(new Reminder(Integer.parseInt(minutes)));
		}
		return reminders;
	}
}
