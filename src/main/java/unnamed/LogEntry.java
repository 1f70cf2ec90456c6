/*
 * Immutable value for one event-log row. Its ordering and equality use the same three fields, so
 * compareTo returns 0 exactly when equals is true.
 */
package unnamed;

/**
 * One event-log entry: its type, text and time ("yyyy-MM-dd HH:mm:ss"). Entries are equal when
 * all three are; they sort newest first.
 */
public class LogEntry implements Comparable<LogEntry> {
	private int type;
	private String event;
	private String dateTime;

	public LogEntry(int type, String event, String dateTime) {
		this.type = type;
		// A null text becomes "", so equals, hashCode and compareTo never see a null event.
		this.event = event == null ? "" : event;
		this.dateTime = dateTime;
	}

	public int getType() {
		return type;
	}

	public String getEvent() {
		return event;
	}

	public String getDateTime() {
		return dateTime;
	}

	@Override
	public int compareTo(LogEntry other) {
		// The comparison is reversed: the fixed-width time text sorts like time itself, so a later
		// time compares lower and sorts first.
		int byTime = other.dateTime.compareTo(dateTime);
		if (byTime != 0) {
			return byTime;
		}
		if (type != other.type) {
			// Among equal times, lower types come first, then the text decides.
			return type < other.type ? -1 : 1;
		}
		return event.compareTo(other.event);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LogEntry)) {
			return false;
		}
		LogEntry other = (LogEntry) o;
		return type == other.type && event.equals(other.event) && dateTime.equals(other.dateTime);
	}

	@Override
	public int hashCode() {
		return (type * 31 + event.hashCode()) * 31 + dateTime.hashCode();
	}
}
