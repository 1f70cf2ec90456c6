/*
 * Keeps the app's traffic figures in one SQLite file through a lazily created, process-wide
 * helper. Network bytes are stored per day, usage type and SIM, and package totals per type and
 * SIM. Per-app counters are stored per package, day and SIM, where the empty day holds running
 * totals plus a base snapshot. SMS check logs wait for upload, and there is an event-log table.
 * Each upsert uses CONFLICT_REPLACE on the table's UNIQUE key, so saving again overwrites. Each
 * model object is spread over one row per SIM.
 */
package com.valvalio.android.sjbtj.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.valvalio.android.sjbtj.nettraffic.TrafficData;
import com.valvalio.android.sjbtj.nettraffic.TrafficData.AppTraffic;
import com.valvalio.android.sjbtj.nettraffic.TrafficData.FlowRecord;
import com.valvalio.android.sjbtj.nettraffic.TrafficData.PackageUsedTraffic;
import com.valvalio.android.sjbtj.ui.TrafficDrawView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.LogSms;

/**
 * The app's SQLite database: daily bytes by usage type, the month's packages, per-app totals and
 * per-app days, the SMS check log and the event log. Every Context method opens the one helper;
 * the ContentResolver methods use the helper that the service's first load opened.
 */
public class TrafficDatabase extends SQLiteOpenHelper {

	private static final String DB_NAME = "traffic.db";
	private static final int DB_VERSION = 1;

	/**
	 * Keyed by (day, type, sim): one row per SIM for each usage type and day, holding up and down
	 * bytes.
	 */
	private static final String T_NET = "net_traffic";
	/**
	 * Keyed by (type, sim) with no date column, so only one figure per package type and SIM is
	 * ever held.
	 */
	private static final String T_PACKAGE = "package_used";
	/** Per-app rows: day "" holds the running totals, "yyyy-MM-dd" one day. */
	private static final String T_APP = "app_traffic";
	/**
	 * AUTOINCREMENT ids only grow and are never reused, which getLogSmsItems and deleteLogSmsItems
	 * rely on to page through uploads in insertion order.
	 */
	private static final String T_LOG_SMS = "log_sms";
	private static final String T_EVENT_LOG = "event_log";

	/** The key of the busiest day in getAppTrafficForPkgByDate. */
	private static final String KEY_MAX = "MAX";

	/**
	 * The day value of the running-total rows in T_APP. Daily rows carry a "yyyy-MM-dd" day
	 * instead, so the two kinds share the table without clashing on the UNIQUE key.
	 */
	private static final String TOTAL = "";

	/**
	 * Created on the first getDatabase call with the application context, so it holds no activity.
	 * The ContentResolver methods reach it through db, which needs it to exist already.
	 */
	private static TrafficDatabase sInstance;

	private TrafficDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// onCreate runs only when the database file does not exist yet; it builds all five tables
		// at once.
		db.execSQL("CREATE TABLE " + T_NET + " (day TEXT, type INTEGER, sim INTEGER,"
				+ " up INTEGER, down INTEGER, UNIQUE(day, type, sim))");
		db.execSQL("CREATE TABLE " + T_PACKAGE + " (type INTEGER, sim INTEGER,"
				+ " total INTEGER, used INTEGER, UNIQUE(type, sim))");
		db.execSQL("CREATE TABLE " + T_APP + " (package TEXT, day TEXT, sim INTEGER, uid INTEGER,"
				+ " up INTEGER, down INTEGER, hide_up INTEGER, hide_down INTEGER,"
				+ " base_up INTEGER, base_down INTEGER, base_hide_up INTEGER, base_hide_down INTEGER,"
				+ " limit_bytes INTEGER, prompt_over INTEGER, UNIQUE(package, day, sim))");
		db.execSQL("CREATE TABLE " + T_LOG_SMS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " province_code TEXT, operators TEXT, business_brand TEXT, command TEXT, sms TEXT,"
				+ " date TEXT, template TEXT, result_data TEXT, result INTEGER)");
		db.execSQL("CREATE TABLE " + T_EVENT_LOG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " type INTEGER, content TEXT, time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Synchronized so concurrent first calls cannot create two helpers. getWritableDatabase hands
	 * back the helper's shared connection, so callers must not close it.
	 */
	public static synchronized SQLiteDatabase getDatabase(Context context) {
		if (sInstance == null) {
			sInstance = new TrafficDatabase(context.getApplicationContext());
		}
		return sInstance.getWritableDatabase();
	}

	private static SQLiteDatabase db(ContentResolver resolver) {
		// The resolver is not consulted; this requires getDatabase to have run earlier in the
		// process, since sInstance is otherwise null.
		return sInstance.getWritableDatabase();
	}

	private static String day(String date) {
		// Keeps the first 10 characters, so a "yyyy-MM-dd HH:mm:ss" time becomes its "yyyy-MM-dd"
		// day. The argument must be at least that long.
		return date.substring(0, 10);
	}

	public static SparseArray<FlowRecord> getTrafficSpecificDay(Context context, String date) {
		SparseArray<FlowRecord> records = new SparseArray<FlowRecord>();
		// All rows of the day are read. Each usage type becomes one FlowRecord in the SparseArray,
		// and that type's rows fill its per-SIM arrays.
		Cursor c = getDatabase(context).query(T_NET, new String[] { "type", "sim", "up", "down" },
				"day=?", new String[] { day(date) }, null, null, null);
		try {
			while (c.moveToNext()) {
				FlowRecord fr = records.get(c.getInt(0));
				if (fr == null) {
					fr = new FlowRecord();
					records.put(c.getInt(0), fr);
				}
				int sim = c.getInt(1);
				// A stored SIM index at or beyond SIM_COUNT is skipped rather than written past
				// the arrays.
				if (sim < TrafficData.SIM_COUNT) {
					fr.up_flow[sim] = c.getLong(2);
					fr.down_flow[sim] = c.getLong(3);
				}
			}
		} finally {
			c.close();
		}
		return records;
	}

	public static void updateOrInsertNetTrafficDataForDay(Context context,
			SparseArray<FlowRecord> records, String date) {
		SQLiteDatabase db = getDatabase(context);
		db.beginTransaction();
		try {
			for (int i = 0; i < records.size(); i++) {
				FlowRecord fr = records.valueAt(i);
				// Every record is written for every SIM, so each type yields SIM_COUNT rows.
				// Replacing on (day, type, sim) makes saving the same day twice overwrite it.
				for (int sim = 0; sim < TrafficData.SIM_COUNT; sim++) {
					ContentValues cv = new ContentValues();
					cv.put("day", day(date));
					cv.put("type", records.keyAt(i));
					cv.put("sim", sim);
					cv.put("up", fr.up_flow[sim]);
					cv.put("down", fr.down_flow[sim]);
					db.insertWithOnConflict(T_NET, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}
			// Only a completed loop is committed; an exception rolls back every row of the day.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public static void deleteNetTraffic(ContentResolver resolver) {
		db(resolver).delete(T_NET, null, null);
	}

	/**
	 * This month's days (calendar month) of one usage type, both SIMs added: value in MB with one
	 * decimal, date "MM-dd", oldest first.
	 */
	public static List<TrafficDrawView.TrafficData> getTrafficDatasThisMonth(Context context, int type) {
		List<TrafficDrawView.TrafficData> list = new ArrayList<TrafficDrawView.TrafficData>();
		String month = new SimpleDateFormat("yyyy-MM").format(new Date());
		// day LIKE "yyyy-MM-%" selects the calendar month. The SUM adds up and down bytes over
		// both SIMs per day, and text order on "yyyy-MM-dd" is date order.
		Cursor c = getDatabase(context).rawQuery("SELECT day, SUM(up + down) FROM " + T_NET
				+ " WHERE type=? AND day LIKE ? GROUP BY day ORDER BY day",
				new String[] { String.valueOf(type), month + "-%" });
		try {
			while (c.moveToNext()) {
				// Example: a day totalling 1572864 bytes is 1572864 / 1048576 = 1.5 MB.
				// substring(5, 10) turns the stored "yyyy-MM-dd" into "MM-dd".
				list.add(new TrafficDrawView.TrafficData(AppUtils.getFloatFormate(c.getLong(1) / (1024f * 1024f), 1),
						c.getString(0).substring(5, 10)));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * The stored packages. They always hold the current accounting month: the account-day
	 * rollover zeroes their used bytes in place, so all of them belong to the month of date.
	 */
	public static ArrayList<PackageUsedTraffic> getPackageUsedTrafficByTime(Context context, String date) {
		ArrayList<PackageUsedTraffic> list = new ArrayList<PackageUsedTraffic>();
		// No filter is applied, so every stored row is returned, ordered by SIM and then by type.
		Cursor c = getDatabase(context).query(T_PACKAGE, new String[] { "type", "sim", "total", "used" },
				null, null, null, null, "sim, type");
		try {
			while (c.moveToNext()) {
				PackageUsedTraffic p = new PackageUsedTraffic(c.getInt(0), c.getInt(1));
				p.month_amound = c.getLong(2);
				p.month_used = c.getLong(3);
				list.add(p);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** Saves each package under its type and SIM. */
	public static void refreshPackageUsedTrafficInMonth(Context context,
			ArrayList<PackageUsedTraffic> list, int simId) {
		SQLiteDatabase db = getDatabase(context);
		db.beginTransaction();
		try {
			// Each package replaces the row of its own (type, simId), so a list holding one SIM's
			// packages leaves the other SIMs' rows as they were.
			for (PackageUsedTraffic p : list) {
				ContentValues cv = new ContentValues();
				cv.put("type", p.type);
				cv.put("sim", p.simId);
				cv.put("total", p.month_amound);
				cv.put("used", p.month_used);
				db.insertWithOnConflict(T_PACKAGE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public static void deletePackageUsedInMonth(ContentResolver resolver) {
		db(resolver).delete(T_PACKAGE, null, null);
	}

	/**
	 * Writes one row per SIM of at under the given day. With a null base the four base columns are
	 * stored as 0; the daily writers all pass null.
	 */
	private static void putApp(SQLiteDatabase db, AppTraffic at, AppTraffic base, String day) {
		for (int sim = 0; sim < TrafficData.SIM_COUNT; sim++) {
			ContentValues cv = new ContentValues();
			cv.put("package", at.packageName);
			cv.put("day", day);
			cv.put("sim", sim);
			cv.put("uid", at.uid);
			cv.put("up", at.mobileRecord.up_flow[sim]);
			cv.put("down", at.mobileRecord.down_flow[sim]);
			cv.put("hide_up", at.hide_mobileRecord.up_flow[sim]);
			cv.put("hide_down", at.hide_mobileRecord.down_flow[sim]);
			cv.put("base_up", base == null ? 0 : base.mobileRecord.up_flow[sim]);
			cv.put("base_down", base == null ? 0 : base.mobileRecord.down_flow[sim]);
			cv.put("base_hide_up", base == null ? 0 : base.hide_mobileRecord.up_flow[sim]);
			cv.put("base_hide_down", base == null ? 0 : base.hide_mobileRecord.down_flow[sim]);
			cv.put("limit_bytes", at.limit[sim]);
			cv.put("prompt_over", at.promptOver[sim]);
			db.insertWithOnConflict(T_APP, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * One transaction covers the whole list. base, when given, must be index-aligned with main and
	 * at least as long, since element i of each is written together.
	 */
	private static void putApps(SQLiteDatabase db, List<AppTraffic> main, List<AppTraffic> base, String day) {
		db.beginTransaction();
		try {
			for (int i = 0; i < main.size(); i++) {
				putApp(db, main.get(i), base == null ? null : base.get(i), day);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The column order fixes the cursor indexes used below: 0 package, 1 sim, 2 to 5 the counters,
	 * 6 to 9 the base counters, 10 the limit, 11 the prompt flag, 12 the day.
	 */
	private static final String[] APP_COLUMNS = { "package", "sim", "up", "down", "hide_up", "hide_down",
			"base_up", "base_down", "base_hide_up", "base_hide_down", "limit_bytes", "prompt_over", "day" };

	/** Reads one row into at (and its base into base when given). */
	private static void readApp(Cursor c, AppTraffic at, AppTraffic base) {
		int sim = c.getInt(1);
		// A row for an out-of-range SIM changes nothing.
		if (sim >= TrafficData.SIM_COUNT) {
			return;
		}
		at.mobileRecord.up_flow[sim] = c.getLong(2);
		at.mobileRecord.down_flow[sim] = c.getLong(3);
		at.hide_mobileRecord.up_flow[sim] = c.getLong(4);
		at.hide_mobileRecord.down_flow[sim] = c.getLong(5);
		at.limit[sim] = c.getLong(10);
		at.promptOver[sim] = c.getInt(11);
		if (base != null) {
			base.mobileRecord.up_flow[sim] = c.getLong(6);
			base.mobileRecord.down_flow[sim] = c.getLong(7);
			base.hide_mobileRecord.up_flow[sim] = c.getLong(8);
			base.hide_mobileRecord.down_flow[sim] = c.getLong(9);
		}
	}

	/** Fills the apps (and their bases, same order) from the rows stored under day. */
	private static void assign(Context context, List<AppTraffic> main, List<AppTraffic> base, String day) {
		// Apps are matched to rows by package name. Rows for packages missing from main are
		// ignored, and apps with no row keep their current values. If a name appears twice, the
		// later index receives the rows.
		Map<String, Integer> index = new HashMap<String, Integer>();
		for (int i = 0; i < main.size(); i++) {
			index.put(main.get(i).packageName, i);
		}
		Cursor c = getDatabase(context).query(T_APP, APP_COLUMNS, "day=?", new String[] { day },
				null, null, null);
		try {
			while (c.moveToNext()) {
				Integer i = index.get(c.getString(0));
				if (i != null) {
					readApp(c, main.get(i), base == null ? null : base.get(i));
				}
			}
		} finally {
			c.close();
		}
	}

	public static void assignmentAppTrafficData(Context context, ArrayList<AppTraffic> main,
			ArrayList<AppTraffic> base) {
		// The running totals and their base snapshot are both read from the TOTAL rows.
		assign(context, main, base, TOTAL);
	}

	public static void assignmentAppTrafficDayData(Context context, ArrayList<AppTraffic> apps, String day) {
		assign(context, apps, null, day);
	}

	public static void updateAppTrafficData(Context context, List<AppTraffic> main, List<AppTraffic> base) {
		putApps(getDatabase(context), main, base, TOTAL);
	}

	public static void updateOrInsertAppTrafficDayData(Context context, List<AppTraffic> apps, String day) {
		putApps(getDatabase(context), apps, null, day);
	}

	public static void insertAppTrafficByName(ContentResolver resolver, AppTraffic at, AppTraffic baseAt) {
		putApp(db(resolver), at, baseAt, TOTAL);
	}

	public static void insertAppTrafficForDayByName(ContentResolver resolver, AppTraffic at,
			AppTraffic baseAt, String day) {
		putApp(db(resolver), at, null, day);
	}

	public static void deleteAppTrafficByName(ContentResolver resolver, String packageName) {
		// Removes every row of the package, running totals and dated rows alike, for all SIMs.
		db(resolver).delete(T_APP, "package=?", new String[] { packageName });
	}

	public static void deleteAppTraffic(ContentResolver resolver) {
		// Only the running-total rows go; the dated rows stay.
		db(resolver).delete(T_APP, "day=?", new String[] { TOTAL });
	}

	public static void deleteAppTrafficForDay(ContentResolver resolver) {
		// The <> test keeps the running totals and removes every dated row.
		db(resolver).delete(T_APP, "day<>?", new String[] { TOTAL });
	}

	/** Stores an app's limit for one SIM and lets it prompt again. False when the app has no row. */
	public static boolean settingPromptForApp(ContentResolver resolver, int uid, long bytes, int simId) {
		ContentValues cv = new ContentValues();
		cv.put("limit_bytes", bytes);
		cv.put("prompt_over", 0);
		// The row is found by uid, SIM and TOTAL day, so only the running-total row is changed.
		// update returns the number of rows changed, and 0 gives false.
		return db(resolver).update(T_APP, cv, "uid=? AND sim=? AND day=?",
				new String[] { String.valueOf(uid), String.valueOf(simId), TOTAL }) > 0;
	}

	/**
	 * The app's days from start to end ("yyyy-MM-dd", both included), keyed by day, plus KEY_MAX
	 * holding for each SIM the bytes of that SIM's busiest day.
	 */
	public static Map<String, AppTraffic> getAppTrafficForPkgByDate(Context context, String pkg,
			String start, String end) {
		Map<String, AppTraffic> map = new HashMap<String, AppTraffic>();
		AppTraffic max = new AppTraffic(pkg);
		// Text comparison on "yyyy-MM-dd" follows date order, so both ends of the range are
		// included. The TOTAL rows have day "" and sort below any non-empty start.
		Cursor c = getDatabase(context).query(T_APP, APP_COLUMNS, "package=? AND day>=? AND day<=?",
				new String[] { pkg, start, end }, null, null, null);
		try {
			while (c.moveToNext()) {
				String day = c.getString(12);
				AppTraffic at = map.get(day);
				if (at == null) {
					at = new AppTraffic(pkg);
					map.put(day, at);
				}
				readApp(c, at, null);
				int sim = c.getInt(1);
				// Example: rows of 3 MB and 5 MB for SIM 0 leave 5 MB as its maximum. A SIM with
				// no rows keeps 0, and a tie keeps the earlier day.
				if (sim < TrafficData.SIM_COUNT && c.getLong(2) + c.getLong(3)
						> max.mobileRecord.up_flow[sim] + max.mobileRecord.down_flow[sim]) {
					max.mobileRecord.up_flow[sim] = c.getLong(2);
					max.mobileRecord.down_flow[sim] = c.getLong(3);
				}
			}
		} finally {
			c.close();
		}
		// KEY_MAX is added only when at least one day was found, so an empty map means no data for
		// the range.
		if (!map.isEmpty()) {
			map.put(KEY_MAX, max);
		}
		return map;
	}

	public static void insertLogSmsItem(Context context, LogSms log) {
		ContentValues cv = new ContentValues();
		cv.put("province_code", log.getProvinceCode());
		cv.put("operators", log.getOperators());
		cv.put("business_brand", log.getBusinessBrand());
		cv.put("command", log.getCommand());
		cv.put("sms", log.getSms());
		cv.put("date", log.getDate());
		cv.put("template", log.getTemplate());
		cv.put("result_data", log.getResultData());
		cv.put("result", log.getResult());
		getDatabase(context).insert(T_LOG_SMS, null, cv);
	}

	/** The oldest max logs, oldest first (DataUploader). */
	public static List<LogSms> getLogSmsItems(Context context, int max) {
		List<LogSms> list = new ArrayList<LogSms>();
		Cursor c = getDatabase(context).query(T_LOG_SMS, new String[] { "_id", "province_code",
				"operators", "business_brand", "command", "sms", "date", "template", "result_data",
				"result" }, null, null, null, null, "_id", String.valueOf(max));
		try {
			while (c.moveToNext()) {
				LogSms log = new LogSms();
				log.setId(c.getInt(0));
				log.setProvinceCode(c.getString(1));
				log.setOperators(c.getString(2));
				log.setBusinessBrand(c.getString(3));
				log.setCommand(c.getString(4));
				log.setSms(c.getString(5));
				log.setDate(c.getString(6));
				log.setTemplate(c.getString(7));
				log.setResultData(c.getString(8));
				log.setResult(c.getInt(9));
				list.add(log);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** Deletes the logs up to and including lastId, once the server has them (DataUploader). */
	public static void deleteLogSmsItems(Context context, int lastId) {
		// getLogSmsItems returns the lowest ids first, so passing the last id of an uploaded batch
		// deletes exactly that batch and anything older.
		getDatabase(context).delete(T_LOG_SMS, "_id<=?", new String[] { String.valueOf(lastId) });
	}

}
