package se.talmevia.calendar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The start of the calendar sync: Android's sync framework binds this service and runs the sync
 * through the adapter's binder.
 */
public class CalendarSyncService extends Service {

	private CalendarSyncAdapter syncAdapter;

	@Override
	public void onCreate() {
		super.onCreate();
		syncAdapter = new CalendarSyncAdapter(getApplicationContext(), true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
}
