/*
 * Holds the traffic records as plain public fields with no checks of its own: callers fill and
 * read them directly. Each FlowRecord keeps one up and one down counter per SIM slot, so every
 * array has SIM_COUNT entries and an id from 0 to SIM_COUNT - 1 picks the SIM. AppTraffic and
 * PackageUsedTraffic build on FlowRecord and plain byte totals for per-app and per-package
 * figures.
 */
package com.valvalio.android.sjbtj.nettraffic;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/**
 * The records the traffic service keeps: today's bytes by usage type, the month's package records
 * and the per-app counters. Every byte array is indexed by SIM id.
 */
public class TrafficData {

	/** SIM slots each record holds (dual SIM). */
	public static final int SIM_COUNT = 2;

	/** "yyyy-MM-dd HH:mm:ss" */
	public String mDate = "";

	public FlowRecord mCurrentRecord = new FlowRecord();

	/** Today's bytes, keyed by usage type (0 basic, 1 free time, 2 local). */
	public SparseArray<FlowRecord> mPackageUsedInDay = new SparseArray<FlowRecord>();

	/**
	 * PackageUsedTraffic rows; a row's type and simId, not its place in the list, tell which
	 * package and SIM it is for.
	 */
	public ArrayList<PackageUsedTraffic> mPackageUsedInMonth = new ArrayList<PackageUsedTraffic>();

	/**
	 * AppTraffic.equals matches on package name alone, so contains, indexOf and remove on this
	 * vector and mAppTrafficsForDay find an app by name whatever its uid or counters.
	 */
	public Vector<AppTraffic> mAppTraffics = new Vector<AppTraffic>();

	public Vector<AppTraffic> mAppTrafficsForDay = new Vector<AppTraffic>();

	/** Up and down bytes per SIM. */
	public static class FlowRecord {
		public long[] up_flow = new long[SIM_COUNT];
		public long[] down_flow = new long[SIM_COUNT];

		public FlowRecord() {
		}

		/** Raw counter values go into slot 0. */
		public FlowRecord(long up, long down) {
			// Only slot 0 is set and slot 1 keeps 0, so a record built this way counts for the
			// first SIM only.
			up_flow[0] = up;
			down_flow[0] = down;
		}

		public void clearData() {
			Arrays.fill(up_flow, 0);
			Arrays.fill(down_flow, 0);
		}
	}

	/** Mobile bytes of one app, in total and while the screen was off, with its limit per SIM. */
	public static class AppTraffic {
		public String packageName;
		public int uid;
		public FlowRecord mobileRecord = new FlowRecord();
		public FlowRecord hide_mobileRecord = new FlowRecord();
		/** bytes, 0 = no limit */
		public long[] limit = new long[SIM_COUNT];
		/** 1 once the limit prompt was shown */
		public int[] promptOver = new int[SIM_COUNT];

		public AppTraffic(String packageName) {
			this.packageName = packageName;
		}

		public AppTraffic(String packageName, int uid) {
			this.packageName = packageName;
			this.uid = uid;
		}

		/** Zeroes the counters and lets the limit prompt again; the limit stays. */
		public void clearData() {
			mobileRecord.clearData();
			hide_mobileRecord.clearData();
			Arrays.fill(promptOver, 0);
		}

		/**
		 * Equality and hash both use only the package name, which keeps them consistent for hash
		 * collections; two entries for the same package with different uids are equal.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof AppTraffic
					&& String.valueOf(packageName).equals(((AppTraffic) o).packageName);
		}

		@Override
		public int hashCode() {
			return String.valueOf(packageName).hashCode();
		}
	}

	/** One package of the month for one SIM: type 0 basic, 1 free time, 2 local. */
	public static class PackageUsedTraffic {
		public int type;
		public int simId;
		/** plan total, bytes */
		public long month_amound;
		/** bytes */
		public long month_used;
		public String name;

		public PackageUsedTraffic() {
		}

		public PackageUsedTraffic(int type, int simId) {
			this.type = type;
			this.simId = simId;
		}

		/** True when the package has no bytes left. */
		public boolean exceed(int simId) {
			// Compares this record's own fields: used 500 against a total of 500 already counts as
			// exceeded, and so does a record whose total was never set, since 0 >= 0.
			return month_used >= month_amound;
		}
	}
}
