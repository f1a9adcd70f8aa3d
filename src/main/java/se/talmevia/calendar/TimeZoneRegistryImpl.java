package se.talmevia.calendar;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistry;

/**
 * Time zones of the feed being read: each VTIMEZONE of the feed registers its zone here, and
 * events look it up by id. Nothing is fetched from the network.
 */
public class TimeZoneRegistryImpl implements TimeZoneRegistry {

	private final Map<String, TimeZone> timeZones;

	public TimeZoneRegistryImpl(Context context) {
		timeZones = new HashMap<String, TimeZone>();
	}

	@Override
	public void register(TimeZone timezone) {
		timeZones.put(timezone.getID(), timezone);
	}

	/**
	 * The definition is taken as the feed gives it, so update makes no difference.
	 */
	@Override
	public void register(TimeZone timezone, boolean update) {
		register(timezone);
	}

	@Override
	public void clear() {
		timeZones.clear();
	}

	@Override
	public TimeZone getTimeZone(String id) {
		return timeZones.get(id);
	}
}
