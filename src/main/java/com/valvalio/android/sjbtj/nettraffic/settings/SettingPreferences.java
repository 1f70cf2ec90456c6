/*
 * Wraps one private SharedPreferences file for the traffic service and sends the month figures to
 * TrafficDatabase instead. Each call to getPrefereces makes a new wrapper over the same file, so
 * all instances see the same stored values. Every write goes through commit, so it is stored
 * before the put method returns. Per-SIM keys append the SIM id to a base key:
 * FIRST_CORRECTION_TIME for SIM 1 becomes FIRST_CORRECTION_TIME_1.
 */
package com.valvalio.android.sjbtj.nettraffic.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.valvalio.android.sjbtj.db.TrafficDatabase;
import com.valvalio.android.sjbtj.nettraffic.NetworkUtil;
import com.valvalio.android.sjbtj.nettraffic.TrafficData.PackageUsedTraffic;

import java.util.ArrayList;

/**
 * The traffic service's settings store (one private preferences file): the day's counter base and
 * its date, and per SIM ("%s_%d") the first correction. The month's total and used are the SIM's
 * type-0 month row in TrafficDatabase.
 */
public class SettingPreferences {
	private static final String PREFS_NAME = "setting_preferences";
	private static final String RECORD_DATE = "RECORD_DATE";
	private static final String TODAY_BASE_UP = "TODAY_BASE_DATA_UP";
	private static final String TODAY_BASE_DOWN = "TODAY_BASE_DATA_DOWN";
	private static final String FIRST_CORRECTION_TIME = "FIRST_CORRECTION_TIME";
	private static final String FIRST_CORRECTION_VALUE = "FIRST_CORRECTION_VALUE";

	private Context context;
	private SharedPreferences prefs;

	private SettingPreferences(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static SettingPreferences getPrefereces(Context context) {
		return new SettingPreferences(context);
	}

	private static String perSim(String key, int simId) {
		return String.format("%s_%d", key, simId);
	}

	/** The SIM index (0 or 1) of the card that carries mobile data; 0 when unknown. */
	public int getDataSimId() {
		// getDefaultDataSubscriptionId exists only from API 24, so older systems always report
		// slot 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				SubscriptionInfo sub = SubscriptionManager.from(context)
						.getActiveSubscriptionInfo(SubscriptionManager.getDefaultDataSubscriptionId());
				// A slot outside 0..1, such as a negative index, would overrun the two-entry SIM
				// arrays, so it falls through to 0.
				if (sub != null && sub.getSimSlotIndex() >= 0 && sub.getSimSlotIndex() < 2) {
					return sub.getSimSlotIndex();
				}
			} catch (SecurityException e) {
				return 0;
			}
		}
		return 0;
	}

	/** The date ("yyyy-MM-dd HH:mm:ss") of the stored base; now on the first call. */
	public String getRecordDate() {
		// Only the first call stores a date; later calls return that same value until
		// refreshRecordDate replaces it.
		if (!prefs.contains(RECORD_DATE)) {
			refreshRecordDate();
		}
		return prefs.getString(RECORD_DATE, "");
	}

	public void refreshRecordDate() {
		prefs.edit().putString(RECORD_DATE, NetworkUtil.getCurrentDate()).commit();
	}

	public long getTodayBaseDataUp() {
		// 0 until a base has been stored.
		return prefs.getLong(TODAY_BASE_UP, 0);
	}

	public void putTodayBaseDataUp(long bytes) {
		prefs.edit().putLong(TODAY_BASE_UP, bytes).commit();
	}

	public long getTodayBaseDataDown() {
		return prefs.getLong(TODAY_BASE_DOWN, 0);
	}

	public void putTodayBaseDataDown(long bytes) {
		prefs.edit().putLong(TODAY_BASE_DOWN, bytes).commit();
	}

	/** The month's package total in bytes that calibration saved, 0 until set. */
	public long getTrafficTotalThisMonth(int simId) {
		return getTrafficThisMonth(simId).month_amound;
	}

	/** Sets the month's used bytes, keeping its total. */
	public void putTrafficSumTotalThisMonth(long bytes, int simId) {
		// Read-modify-write: the whole row read here is written back with only month_used changed,
		// which is how the total survives; with no stored row the written total is 0.
		PackageUsedTraffic month = getTrafficThisMonth(simId);
		month.month_used = bytes;
		putTrafficThisMonth(month);
	}

	/**
	 * The SIM's type-0 month row in TrafficDatabase (what NetTrafficManager.getTotalThisMonth
	 * reads), a new one when none is stored.
	 */
	public PackageUsedTraffic getTrafficThisMonth(int simId) {
		// Reads every month row from the database on each call and returns the first type-0 row
		// for this SIM; any later match is ignored.
		for (PackageUsedTraffic month : TrafficDatabase.getPackageUsedTrafficByTime(context, "")) {
			if (0 == month.type && simId == month.simId) {
				return month;
			}
		}
		return new PackageUsedTraffic(0, simId);
	}

	public void putTrafficThisMonth(PackageUsedTraffic month) {
		ArrayList<PackageUsedTraffic> list = new ArrayList<PackageUsedTraffic>();
		list.add(month);
		// The database call gets a one-element list tagged with the row's own simId.
		TrafficDatabase.refreshPackageUsedTrafficInMonth(context, list, month.simId);
	}

	/** "" until the first correction. */
	public String getFirstCorrectionTime(int simId) {
		return prefs.getString(perSim(FIRST_CORRECTION_TIME, simId), "");
	}

	public void putFirstCorrectionTime(String time, int simId) {
		prefs.edit().putString(perSim(FIRST_CORRECTION_TIME, simId), time).commit();
	}

	public void putFirstCorrectionValue(long used, int simId) {
		prefs.edit().putLong(perSim(FIRST_CORRECTION_VALUE, simId), used).commit();
	}
}
