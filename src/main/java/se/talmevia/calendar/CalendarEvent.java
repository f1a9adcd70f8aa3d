package se.talmevia.calendar;

import java.util.Objects;

/**
 * A booked activity, from the server (id 0) or from the device calendar (its row id). Two events
 * are equal when all but the id are.
 */
public class CalendarEvent {

	private final long id;
	private final String name;
	private final String location;
	private final String uuid;
	private final long start;
	private final long end;

	public CalendarEvent(long id, String name, String location, String uuid, long start, long end) {
		this.id = id;
		this.name = name;
		this.location = location;
		this.uuid = uuid;
		this.start = start;
		this.end = end;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}

	public String getUuid() {
		return uuid;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CalendarEvent)) {
			return false;
		}
		CalendarEvent e = (CalendarEvent) o;
		return start == e.start && end == e.end && Objects.equals(name, e.name) && Objects.equals(location, e.location) && Objects.equals(uuid, e.uuid);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, location, uuid, start, end);
	}
}
