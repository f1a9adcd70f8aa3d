/*
 * Runs the calendar sync on the background thread the Android sync framework provides. When the
 * user has chosen a calendar and has stored user details, it gets an auth token, downloads the
 * booked activities as iCalendar, and compares them with the events getEventsForSync reports.
 * Server-only events are added unless the local database already records them as synced for the
 * user, calendar-only events are removed, and the counts go into SyncResult. After each run a
 * broadcast carries a summary of those counts.
 */
package se.talmevia.calendar;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;

import se.talmevia.api.json.NoConnectionToServerException;
import se.talmevia.db.BRPSQLiteDatabaseHelper;
import se.talmevia.domain.Person;
import se.talmevia.util.Utils;

/**
 * This class represents the worker thread/sync adapter for getting data from
 * the BRP webapp. The sync adapter is initiated from the android system.
 */
class CalendarSyncAdapter extends AbstractThreadedSyncAdapter {

	/**
	 * Creates a new worker for synching.
	 */
	CalendarSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	/**
	 * Must be overridden to perform the synching. Will be called in a
	 * background thread
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {
		// syncCalendar fills syncResult first, so the broadcast below reports this run's counts.
		syncCalendar(account, syncResult);
		//Notify main thread
		Intent i = new Intent("BRP_INTENT_SYNC_FINISHED");
		// The 'unchanged' figure is numSkippedEntries, that is the events the database already
		// records as synced.
		i.putExtra("stats", "Last run: " + SimpleDateFormat.getDateTimeInstance().format(new Date()) + ", added: " + syncResult.stats.numInserts + " unchanged: " + syncResult.stats.numSkippedEntries + " removed: " + syncResult.stats.numDeletes);
		getContext().sendBroadcast(i);
	}

	/**
	 * The main method for synching a calendar containing the booked
	 * activities.
	 * 
	 * @param account
	 *            The account.
	 * @param syncResult
	 *            The result for recording stats.
	 */
	private void syncCalendar(Account account, SyncResult syncResult) {
		//Check if user is opted in to the service
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// A 'calendar' preference of '-1', the default when unset, means the user has not opted
		// in, and the whole sync is skipped.
		if(!prefs.getString("calendar", "-1").equals("-1") && Utils.hasUserDetails(getContext())) {
			InputStream stream = null;
			// A stored token is used until the server refuses it; a new one is fetched only when
			// none is stored.
			String token = getSetting("token", null);
			if(token == null) {
				token = fetchToken();
			} else {
				Log.d("BRP_CAL_SYNC", "Existing token found");
			}
			if(token == null) {
				Log.d("BRP_CAL_SYNC", "Could not get token!");
				syncResult.stats.numAuthExceptions++;
			} else {
				BRPSQLiteDatabaseHelper helper = new BRPSQLiteDatabaseHelper(getContext());
				SQLiteDatabase db = null;
				try {
					db = helper.getWritableDatabase();
					String urlString = Utils.removeEndingSlash(Utils.getUrl(getContext()));
					// The token travels as a query parameter; Utils.removeEndingSlash keeps the
					// path from getting a double slash.
					urlString = urlString + "/api/ver2/activitybookings.ics?authtoken=" + token;
					URLConnection connection = new URL(urlString).openConnection();
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					if(((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
						// The server no longer takes the stored token: drop it, so the next sync
						// fetches a new one.
						prefs.edit().remove("token").apply();
					}
					// On a 401, HttpURLConnection throws IOException here, so after the token is
					// dropped the run ends counted as an I/O failure.
					stream = connection.getInputStream();
					CalendarBuilder builder = new CalendarBuilder(new TimeZoneRegistryImpl(getContext()));
					Calendar cal = builder.build(stream);
					List<CalendarEvent> entriesFromServer = new ArrayList<CalendarEvent>();
					for(Object obj : cal.getComponents()) {
						if(obj instanceof VEvent) {
							VEvent event = (VEvent) obj;
							String uuid = null;
							if(event.getUid() != null) {
								uuid = event.getUid().getValue();
							}
							// Server events get id 0 because they have no calendar row yet; a
							// missing summary or location becomes null.
							entriesFromServer.add(new CalendarEvent(0l, 
									event.getSummary() != null ? event.getSummary().getValue() : null, 
									event.getLocation() != null ? event.getLocation().getValue() : null, 
									uuid,
									event.getStartDate().getDate().getTime(),
									event.getEndDate().getDate().getTime()));
						}
					}
					
					List<CalendarEvent> entriesFromCalendar = CalendarHelperWrapper.getEventsForSync(getContext(), account);
					//Calculate changes
					List<CalendarEvent> toAdd = new ArrayList<CalendarEvent>();
					List<CalendarEvent> toRemove  = new ArrayList<CalendarEvent>();
					List<CalendarEvent> unchanged = new ArrayList<CalendarEvent>();
					// Both lists count in full, so an event on both sides counts twice; for
					// example, 3 server and 2 calendar events give 5.
					syncResult.stats.numEntries = entriesFromCalendar.size() + entriesFromServer.size();
					calcChanges(entriesFromServer, entriesFromCalendar, toAdd, toRemove, unchanged);
					//Add entries
					for(CalendarEvent event : toAdd) {
						String username = Utils.getUsername(getContext());
						// The database record for this uuid and user keeps an event from being
						// added again; such events count as skipped.
						if(!helper.eventSynced(db, event.getUuid(), username)) {
							if(CalendarHelperWrapper.addEvent(getContext(), event, account)) {
								syncResult.stats.numInserts++;
								helper.storeEventSynced(db, event.getUuid(), username, event.getStart());
							} else {
								// Failed inserts count as I/O exceptions and are not recorded, so
								// the next run tries them again.
								syncResult.stats.numIoExceptions++;
							}
						} else {
							syncResult.stats.numSkippedEntries++;
						}
					}
					
					//Remove entries
					Log.d("BRP_CAL_SYNC", "" + toRemove.size());
					for(CalendarEvent event : toRemove) {
						if(CalendarHelperWrapper.removeEvent(getContext(), event, account)) {
							syncResult.stats.numDeletes++;
						}
					}
				} catch(IOException e) {
					syncResult.stats.numIoExceptions++;
					Log.d("BRP_CAL_SYNC", "Could not fetch ical", e);
				} catch (ParserException e) {
					syncResult.stats.numParseExceptions++;
					Log.d("BRP_CAL_SYNC", "Could not parse ical", e);
				} finally {
					// Runs on every path: it releases the database through the helper and closes
					// the download stream.
					helper.cleanUp(db);
					if(stream != null) {
						try {
							stream.close();
						} catch(IOException e) {
						}
					}
					Log.d("BRP_CAL_SYNC", syncResult.toDebugString());
				}
			}
		}
	}

	/**
	 * Takes two lists of CalendarEvents and splits them into new events, in
	 * both, and only in calendar.
	 */
	private void calcChanges(List<CalendarEvent> entriesFromServer, List<CalendarEvent> entriesFromCalendar, List<CalendarEvent> toAdd, List<CalendarEvent> toRemove, List<CalendarEvent> unchanged) {
		// The set differences rely on CalendarEvent.equals, and inBoth also on hashCode. With
		// server A, B and calendar B, C: toAdd gets A, toRemove gets C and unchanged gets B.
		// Duplicates within a list survive in toAdd and toRemove but collapse in inBoth.
		List<CalendarEvent> onlyOnServer = new ArrayList<CalendarEvent>(entriesFromServer);
		onlyOnServer.removeAll(entriesFromCalendar);
		List<CalendarEvent> onlyInCalendar = new ArrayList<CalendarEvent>(entriesFromCalendar);
		onlyInCalendar.removeAll(entriesFromServer);
		Set<CalendarEvent> inBoth = new HashSet<CalendarEvent>(entriesFromServer);
		inBoth.retainAll(entriesFromCalendar);
		
		toAdd.addAll(onlyOnServer);
		toRemove.addAll(onlyInCalendar);
		unchanged.addAll(inBoth);
	}

	@Override
	public void onSyncCanceled() {
		super.onSyncCanceled();
	}
	
	private String getSetting(String setting, String defaultValue) {
		return Utils.getPreference(getContext(), setting, defaultValue);
	}
	
	/**
	 * Authenticates with the stored user details through Person.authenticate, saves a non-empty
	 * token under 'token' in the default preferences and returns it. It returns null when user
	 * details are missing, authentication yields no token, or the server cannot be reached.
	 */
	private String fetchToken() {
		Context context = getContext();
		String result = null;
		if (Utils.hasUserDetails(context)) {
			String url = Utils.getUrl(context);
			try {
				Person p = Person.authenticate(url, context, true);
				if (p != null && Utils.notEmpty(p.getToken())) {
					//Save token
					Log.d("BRP_CAL_SYNC", "New token received");
					SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
					e.putString("token", p.getToken());
					e.apply();
					result = p.getToken();
				}
			} catch(NoConnectionToServerException e) {
				Log.d("BRP_CAL_SYNC", "auth", e);
			}
		}
		return result;
	}
}
