/*
 * Each test starts a BookingServer from the bookings file on a free port and registers
 * CalendarProvider under the calendar authority. It then adds one owned calendar and stores the
 * url, credentials, calendar id and a 15-minute reminder in the default preferences, which is
 * where the sync reads them. sync() blocks on a latch until onFinished hands back the SyncResult.
 * Outcomes are then checked in the calendar tables, the stats of the last broadcast and the stored
 * token.
 */
package se.talmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Reminders;

import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import se.talmevia.stubs.BookingServer;
import se.talmevia.stubs.CalendarProvider;
import se.talmevia.util.Pair;

/**
 * Runs the sync as Android's sync framework does: binds CalendarSyncService and starts a sync
 * through its binder, against the booking server and calendar store stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private BookingServer server;

	@Before
	public void setUp() throws Exception {
		server = new BookingServer(Paths.get("stubs/bookings.txt"));
		int port = server.start(0);
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		long calendarId = addCalendar("anna", "com.google", "Bookings", "anna", Calendars.CAL_ACCESS_OWNER);
		// The calendar is stored as its id in text, because CalendarHelperWrapper reads it with
		// Long.parseLong.
		prefs.edit().putString("url", "http://127.0.0.1:" + port).putString("username", "anna").putString("password", "secret")
				.putString("calendar", "" + calendarId).putString("reminder", "15").commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private long addCalendar(String account, String type, String name, String owner, int accessLevel) {
		ContentValues values = new ContentValues();
		values.put(Calendars.ACCOUNT_NAME, account);
		values.put(Calendars.ACCOUNT_TYPE, type);
		values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
		values.put(Calendars.OWNER_ACCOUNT, owner);
		values.put(Calendars.CALENDAR_ACCESS_LEVEL, accessLevel);
		return ContentUris.parseId(resolver.insert(Calendars.CONTENT_URI, values));
	}

	private SyncResult sync() throws Exception {
		SyncResult[] result = new SyncResult[1];
		CountDownLatch finished = new CountDownLatch(1);
		// onBind ignores the intent and returns the adapter's binder, which is wrapped as
		// ISyncAdapter so it can be called as the framework would.
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.setupService(CalendarSyncService.class).onBind(new Intent("android.content.SyncAdapter")));
		// Makes the binder call appear to come from the system uid, as framework calls do.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		adapter.startSync(new ISyncContext.Stub() {
			@Override
			public void sendHeartbeat() {
			}

			@Override
			public void onFinished(SyncResult syncResult) {
				result[0] = syncResult;
				finished.countDown();
			}
		}, "com.android.calendar", new Account("anna", "se.talmevia.f24s"), new Bundle());
		// The threaded sync adapter runs the sync on its own thread, so the test waits up to 30
		// seconds for onFinished; a timeout fails the assertion.
		assertTrue(finished.await(30, TimeUnit.SECONDS));
		return result[0];
	}

	private String lastStats() {
		List<Intent> intents = shadowOf(app).getBroadcastIntents();
		Intent last = intents.get(intents.size() - 1);
		// The stats come from the last broadcast, which must be the sync-finished one, so call
		// this right after sync().
		assertEquals("BRP_INTENT_SYNC_FINISHED", last.getAction());
		return last.getStringExtra("stats");
	}

	private int count(android.net.Uri uri, String selection, String... args) {
		try (Cursor cursor = resolver.query(uri, null, selection, args, null)) {
			return cursor.getCount();
		}
	}

	/**
	 * Titles, places and starts of the events that are not deleted.
	 */
	private List<String> events() {
		List<String> events = new ArrayList<>();
		// Rows marked deleted = 1 are left out, because CalendarProvider only sets that flag on a
		// delete without caller_is_syncadapter.
		try (Cursor c = resolver.query(Events.CONTENT_URI, new String[] { Events.TITLE, Events.EVENT_LOCATION, Events.DTSTART }, Events.DELETED + " = 0", null, Events.DTSTART)) {
			while (c.moveToNext()) {
				events.add(c.getString(0) + "@" + c.getString(1) + "@" + c.getLong(2));
			}
		}
		return events;
	}

	private static long startOf(int days, String time) {
		// Same rule as the bookings file: days from today at a UTC clock time. For example,
		// startOf(2, "17:00") is 17:00 UTC two days from today.
		return LocalDate.now(ZoneOffset.UTC).plusDays(days).atTime(LocalTime.parse(time)).toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	@Test
	public void syncAddsBookingsThenRemovesCancelledAndKeepsUserDeletionsOut() throws Exception {
		sync();
		// The first sync adds both bookings of the stored user, ordered by start.
		assertEquals(Arrays.asList("Spinning@Hall 1@" + startOf(2, "17:00"), "Yoga@Studio B@" + startOf(5, "08:30")), events());
		assertTrue(lastStats().endsWith("added: 2 unchanged: 0 removed: 0"));
		assertNotNull(prefs.getString("token", null));
		// Each added event got the sync extended property and a reminder of the stored 15 minutes;
		// a token was saved first.
		assertEquals(2, count(ExtendedProperties.CONTENT_URI, "name = ? AND value = ?", "private:brp-cal-sync", "demo-licence-anna"));
		assertEquals(2, count(Reminders.CONTENT_URI, Reminders.MINUTES + " = 15"));

		// Cancelling b-1 drops it from the feed, so the next sync removes its event.
		server.cancel("b-1");
		sync();
		assertEquals(Arrays.asList("Yoga@Studio B@" + startOf(5, "08:30")), events());
		assertTrue(lastStats().endsWith("added: 0 unchanged: 0 removed: 1"));

		// A delete through the resolver only marks rows deleted, as a user's delete would. The
		// next sync leaves Yoga out and counts it as unchanged instead of adding it again.
		resolver.delete(Events.CONTENT_URI, null, null);
		sync();
		assertTrue(events().isEmpty());
		assertTrue(lastStats().endsWith("added: 0 unchanged: 1 removed: 0"));

		// With a null location the feed has no LOCATION line, so events() reads the column back as
		// "null".
		server.book("anna", "b-4", "Run", null, Instant.ofEpochMilli(startOf(1, "07:00")), Instant.ofEpochMilli(startOf(1, "08:00")));
		sync();
		assertEquals(Arrays.asList("Run@null@" + startOf(1, "07:00")), events());
	}

	@Test
	public void aTokenThatTheServerRefusesIsDroppedAndTheNextSyncGetsANewOne() throws Exception {
		// The server knows no such token, so the feed answers 401; the sync counts one IO
		// exception, and only the second sync adds the events.
		prefs.edit().putString("token", "expired").commit();
		assertEquals(1, sync().stats.numIoExceptions);
		sync();
		assertEquals(2, events().size());
	}

	@Test
	public void nothingIsSyncedWithoutACalendar() throws Exception {
		// With calendar -1, nothing is added and no token gets stored.
		prefs.edit().putString("calendar", "-1").commit();
		sync();
		assertTrue(events().isEmpty());
		assertNull(prefs.getString("token", null));
	}

	@Test
	public void wrongPasswordAddsNothingAndCountsTheAuthFailure() throws Exception {
		// The 401 from auth shows up as one auth exception in the sync stats.
		prefs.edit().putString("password", "wrong").commit();
		assertEquals(1, sync().stats.numAuthExceptions);
		assertTrue(events().isEmpty());
	}

	@Test
	public void writableCalendarsLeaveOutReadOnlyAndOtherTypesAndListOwnFirst() {
		// The expected list puts the owned calendars ahead of the shared one and leaves out the
		// read-only calendar and the one of the app's own account type.
		addCalendar("anna", "com.google", "Shared", "bob", Calendars.CAL_ACCESS_CONTRIBUTOR);
		addCalendar("anna", "com.google", "Own", "anna", Calendars.CAL_ACCESS_OWNER);
		addCalendar("anna", "com.google", "Holidays", "holidays", Calendars.CAL_ACCESS_READ);
		addCalendar("anna", "se.talmevia.f24s", "Other type", "anna", Calendars.CAL_ACCESS_OWNER);
		List<String> names = new ArrayList<>();
		for (Pair<Long, String> calendar : new CalendarHelperPostICS().getWritableCalendars(app)) {
			names.add(calendar.second);
		}
		assertEquals(Arrays.asList("Own", "Bookings", "Shared"), names);
	}
}
