/*
 * Writes entries to one table of TrafficDatabase's shared database and reads them back as LogEntry
 * objects, with each time formatted by AppUtils. Every read goes through one query helper that
 * fixes the columns and the newest-first order, so callers choose only the filter and the limit.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.valvalio.android.sjbtj.db.TrafficDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The event log in the app's database (table event_log: type, content, time in milliseconds).
 * Types written by the app: 1 calibration and notices, 2 limits and carrier SMS, 3 orders; the
 * points list shows types 4 and 5.
 */
public class EventLogger {
	private static final String TABLE = "event_log";
	private Context context;

	public EventLogger(Context context) {
		this.context = context;
	}

	/** Adds an entry stamped now; extra is not stored. */
	public void logEvent(int type, String content, Object extra) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("content", content);
		values.put("time", System.currentTimeMillis());
		TrafficDatabase.getDatabase(context).insert(TABLE, null, values);
	}

	/** Page pageIndex (from 0) of the points entries (types 4 and 5), newest first. */
	public List<LogEntry> getDomobLogs(int pageIndex, int pageSize) {
		// SQLite's "offset,count" limit: page 2 with 20 per page gives "40,20", which skips 40
		// rows and returns rows 41 to 60.
		return query("type=? OR type=?", new String[] { "4", "5" }, (pageIndex * pageSize) + "," + pageSize);
	}

	/** Every entry, newest first (the message page). */
	public List<LogEntry> getLogs() {
		return query(null, null, null);
	}

	/** How many entries were added after time (milliseconds). */
	public int countSince(long time) {
		// Counts only entries strictly after time, so an entry stamped exactly at time is left
		// out. The long count is cast to int.
		return (int) DatabaseUtils.queryNumEntries(TrafficDatabase.getDatabase(context), TABLE, "time > ?",
				new String[] { String.valueOf(time) });
	}

	private List<LogEntry> query(String selection, String[] args, String limit) {
		List<LogEntry> entries = new ArrayList<LogEntry>();
		Cursor c = TrafficDatabase.getDatabase(context).query(TABLE, new String[] { "type", "content", "time" },
				selection, args, null, null, "time DESC, _id DESC", limit);
		try {
			while (c.moveToNext()) {
				// The column indexes follow the projection order above: 0 type, 1 content, 2 time.
				entries.add(new LogEntry(c.getInt(0), c.getString(1),
						AppUtils.getDateTimeByMillisecond(String.valueOf(c.getLong(2)))));
			}
		} finally {
			// The finally block closes the cursor even when reading a row throws.
			c.close();
		}
		return entries;
	}
}
