/*
 * Keeps a single manager that turns the device's cumulative mobile byte counters into per-day,
 * per-month and per-app usage, and saves it through TrafficDatabase and the preferences.
 * mTrafficData holds the booked totals and mTrafficExtraData holds the raw counter values from the
 * last sample. computeIncrement turns each new sample into a delta and moves that baseline
 * forward. Two threads are created by start(): TrafficUpdater books usage and checks limits every
 * 15 s while on mobile, and SpeedMonitor measures speed every 3 s while any network is known. Both
 * threads do nothing until initialize has loaded all state and set mInitComplete. stop() ends both
 * threads, saves the data and drops the singleton.
 */
package com.valvalio.android.sjbtj.nettraffic;

import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.valvalio.android.sjbtj.db.TrafficDatabase;
import com.valvalio.android.sjbtj.nettraffic.TrafficData.AppTraffic;
import com.valvalio.android.sjbtj.nettraffic.TrafficData.FlowRecord;
import com.valvalio.android.sjbtj.nettraffic.TrafficData.PackageUsedTraffic;
import com.valvalio.android.sjbtj.nettraffic.settings.SettingPreferences;
import unnamed.AppUtils;
import unnamed.DataCache;
import unnamed.DebugLog;
import unnamed.SimInfo;
import unnamed.UserConfig;

/**
 * 
 * 流量管理器
 * 
 */
class NetTrafficManager {

	/**
	 * 未知网络.
	 */
	public static final int TYPE_UNKNOWN = -1;

	/**
	 * 屏幕状态
	 */
	public enum ScreenState {
		SCREEN_ON, SCREEN_OFF
	}

	private static final String TAG = "NetTrafficManager";

	/**
	 * Read only on JELLY_BEAN_MR2, where getUidBytes sums the per-UID files under this directory
	 * instead of calling TrafficStats.
	 */
	private static final String UID_STAT_PATH = "/proc/uid_stat/";

	/**
	 * Starts as WIFI, so when initialize reports WIFI the first changeNetConnectionState returns
	 * early and nothing is booked or rebased. Written by changeNetConnectionState and read by both
	 * worker threads to decide whether to wait.
	 */
	public int mConnectionType = ConnectivityManager.TYPE_WIFI;

	private SettingPreferences prefs;
	private boolean mInitComplete;

	/**
	 * Booked totals: today's records keyed by usage type, the month rows per SIM and type, and
	 * three app vectors (monthly, baselines, today) that must stay in the same order.
	 */
	private TrafficData mTrafficData = new TrafficData();
	/**
	 * Raw counter values from the last sample: mCurrentRecord for the whole mobile interface, one
	 * AppTraffic baseline per app, and mDate, the date of the last day rollover, which
	 * checkDateAndSaveData compares with now.
	 */
	private TrafficData mTrafficExtraData = new TrafficData();

	private NetTrafficService mService;
	private NetTrafficService.TrafficActionListener mListener;
	private ContentResolver mResolver;

	private UserConfig userConfig;
	private TrafficUpdater trafficUpdater = new TrafficUpdater();
	private SpeedMonitor speedMonitor = new SpeedMonitor();
	private Thread updaterThread;
	private Thread speedMonitorThread;

	private static NetTrafficManager sInstance;

	/**
	 * Chooses which branch of updateAppFlows books screen-off traffic. Set only through
	 * changePhoneState.
	 */
	private ScreenState mScreenState = ScreenState.SCREEN_ON;

	private long mSpeed;
	private long mUpSpeed;
	private long mDownSpeed;

	/**
	 * Limits in bytes, taken from megabyte settings by refreshUserConfig. A limit of 0 turns that
	 * check off in checkThresholds.
	 */
	private long mLimitDay;
	private long mLimitMonth;
	private String mFlowPromptStatus;
	/**
	 * Set once an alert has fired for the current day, month or excess limit, and saved through
	 * userConfig so the alert does not repeat. onDayChanged and onMonthChanged clear them.
	 */
	private boolean mDayComplete;
	private boolean mMonthComplete;

	private String mExcessDisconnectStatus;
	private long mExtraLimitMonth;
	private boolean mExtraMonthComplete;

	private String mOpenAutoOrder;
	private long mAutoLimitCount;
	private boolean mIsAutoOrderCountUp;

	/**
	 * Loop of the booking thread. Each pass waits for mobile, books the interface delta, books the
	 * per-app deltas, saves, then checks the limits. mRunning is cleared by stop() together with
	 * an interrupt.
	 */
	private class TrafficUpdater implements Runnable {

		boolean mRunning = true;

		// 最小间隔
		private static final int INTERVAL_MIN = (int) (3 * DateUtils.SECOND_IN_MILLIS);

		// 刷新间隔
		private static final int INTERVAL_NORMAL = (int) (15 * DateUtils.SECOND_IN_MILLIS);

		@Override
		public void run() {
			try {
				while (mRunning && !Thread.interrupted()) {
					if (mInitComplete) {
						// 非移动网络时等待，直到切换到移动网络
						waitForMobile();
						// Totals must be updated before saveData and checkThresholds run, so the
						// saved rows and the limit checks see this pass's traffic.
						updateTraffic();
						refreshAppFlows();
						saveData();
						checkThresholds();
					}
					// Work runs only after initialize has set mInitComplete. stop() interrupts
					// the sleep or the wait, which ends the loop.
					Thread.sleep(INTERVAL_NORMAL);
				}
			} catch (InterruptedException e) {
				DebugLog.printThrowable(e);
			}
		}

		/**
		 * While not on mobile, blocks on this updater's own monitor until resume() is called
		 * from changeNetConnectionState on switching to mobile. The check is made under the same
		 * monitor, so a switch between the check and the wait is not missed.
		 */
		private synchronized void waitForMobile() throws InterruptedException {
			if (mConnectionType != ConnectivityManager.TYPE_MOBILE) {
				this.wait();
			}
		}

		public synchronized void resume() {
			notify();
		}

	}

	/**
	 * Loop of the speed thread. It samples the total counters of all interfaces, so WIFI traffic
	 * counts as well, and raises OnHighSpeed when the average of the last three samples stays
	 * high.
	 */
	private class SpeedMonitor implements Runnable {
		// 测速间隔 3s一次
		private static final int SPEED_MONITOR_INTERVAL = (int) (3 * DateUtils.SECOND_IN_MILLIS);
		// 超过 20K
		private static final long SPEED_TOO_HIGH = 20L * 1024;
		// 检查点
		private static final int CHECKPOINTS_COUNT = 3;

		// 最小间隔
		private static final long MIN_INTERVAL = 5L * DateUtils.MINUTE_IN_MILLIS;

		/**
		 * Ring of the last three speeds. It starts at zero, so the first two passes average in
		 * zeros and lower the result.
		 */
		private long[] mPoints = new long[CHECKPOINTS_COUNT];
		private int mPointIndex = 0;

		/**
		 * Zero means the five-minute gap is already met, so the first high average notifies at
		 * once.
		 */
		private long mLastNotify = 0;

		private boolean mRunning = true;

		@Override
		public void run() {
			try {
				while (mRunning && !Thread.interrupted()) {
					if (mInitComplete) {
						// 无网络时等待
						waitForNetwork();
						updateSpeeds();
						checkHighSpeed();
					}
					Thread.sleep(SPEED_MONITOR_INTERVAL);
				}
			} catch (InterruptedException e) {
				DebugLog.printThrowable(e);
			}
		}

		public synchronized void resume() {
			notify();
		}

		/**
		 * Blocks only while the type is TYPE_UNKNOWN. changeNetConnectionState wakes it on a
		 * switch to mobile or WIFI, but not on a switch to any other type.
		 */
		private synchronized void waitForNetwork() throws InterruptedException {
			if (mConnectionType == TYPE_UNKNOWN) {
				this.wait();
			}
		}

		/**
		 * Stores the newest speed in the ring, overwriting the oldest slot. Example: samples
		 * 30000, 20000 and 12000 give an average of 20666, which is at least 20480 (20 KB). If
		 * more than five minutes have passed since mLastNotify, the listener is told and the time
		 * is recorded.
		 */
		private void checkHighSpeed() {
			long speed = getNetworkSpeed();

			mPoints[mPointIndex] = speed;
			++mPointIndex;
			if (CHECKPOINTS_COUNT == mPointIndex) {
				mPointIndex = 0;
			}

			// 计算平均速度
			long average = 0;
			for (int i = 0; i < CHECKPOINTS_COUNT; i++) {
				average += mPoints[i];
			}
			average /= CHECKPOINTS_COUNT;
			long nowtime = System.currentTimeMillis();
			// 条件：平均速度大于 20KB/s; 大于最小间隔
			if (SPEED_TOO_HIGH <= average
					&& MIN_INTERVAL <= (nowtime - mLastNotify)) {
				DebugLog.debug(TAG, String.format(
						"averageSpeed=%d, now=%d, lastNotifyTime=%d", average, nowtime, mLastNotify));
				mLastNotify = nowtime;
				mListener.OnHighSpeed();
			}
		}
	}

	/**
	 * 用户配置广播事件。
	 */
	public void refreshUserConfig() {

		// Settings are stored as megabyte strings. For example, "30" becomes 30 × 1024 × 1024 =
		// 31457280 bytes, and fractions such as "0.5" give 524288.
		mLimitDay = (long) (1024 * 1024 * Float.valueOf(userConfig
				.readUserDayFlowValue()));
		mLimitMonth = (long) (1024 * 1024 * Float.valueOf(userConfig
				.readUserMonthFlowValue()));
		mFlowPromptStatus = userConfig.readUserFlowPromptStatus();
		mDayComplete = userConfig.getISPROMPTDAY();
		mMonthComplete = userConfig.getISPROMPTMONTH();

		mExcessDisconnectStatus = userConfig.getExcessDisconnectStatus();
		// The excess limit is not a user number. It is the month_amound of the current SIM's type
		// 0 package row, or 0 when that row is missing, which turns the check off.
		mExtraLimitMonth = getTotalThisMonth(userConfig.getCurrentSim());
		mExtraMonthComplete = userConfig.getISPROMPTMONTHEXCESS();

		// Auto-order state is kept per IMSI of the current SIM, while its alert amount is read per
		// SIM index.
		String imsi = SimInfo.getInstance(mService).imsis[userConfig.getCurrentSim()];
		mIsAutoOrderCountUp = userConfig.hasPromptAutoOrder(imsi);
		mOpenAutoOrder = userConfig.readOpenAutoOrder(imsi);
		mAutoLimitCount = (long) (1024 * 1024 * Float.parseFloat(userConfig
				.readAutoPercentAlertFlowValue(userConfig.getCurrentSim())));

	}

	/**
	 * Synchronized on the class, as is the reset in stop(), so a call after stop() builds a fresh
	 * manager that reloads from the database.
	 */
	static synchronized NetTrafficManager getInstance(NetTrafficService service) {
		if (sInstance == null) {
			sInstance = new NetTrafficManager(service);
		}
		return sInstance;
	}

	/**
	 * Loading happens in the constructor, so the first getInstance call does database and
	 * PackageManager work on the caller's thread.
	 */
	private NetTrafficManager(NetTrafficService service) {
		mService = service;

		initialize();
	}

	public void setTrafficActionListener(NetTrafficService.TrafficActionListener listener) {
		this.mListener = listener;
	}

	/**
	 * 网络改变
	 * 
	 * @param connectionType
	 * @param subType
	 */
	public synchronized void changeNetConnectionState(int connectionType, int subType) {

		// A repeated report of the same type returns here, so it neither books traffic twice nor
		// moves the baselines.
		if (mConnectionType == connectionType) {
			return;
		}
		// Leaving mobile books the traffic since the last base into today's and the month's records
		// before the connection type changes. Otherwise that traffic would be lost, because updateTraffic
		// only runs while on mobile.
		if (mConnectionType == ConnectivityManager.TYPE_MOBILE) {
			// 之前是移动网络，需要记录

			int dataSimId = prefs.getDataSimId();
			int type = getUsageType(dataSimId);

			FlowRecord dayRecord = mTrafficData.mPackageUsedInDay
					.get(type);
			if (dayRecord == null) {
				dayRecord = new FlowRecord();
				mTrafficData.mPackageUsedInDay.put(type, dayRecord);
			}

			// 本次流量
			FlowRecord fr = new FlowRecord(getMobileTxBytes(),
					getMobileRxBytes());

			// Moves the interface baseline to the current counter, so the traffic booked here is
			// not booked again by a later updateTraffic.
			fr = computeIncrement(dataSimId, mTrafficExtraData.mCurrentRecord, fr);

			accumulateFlow(dataSimId, fr, dayRecord);
			addMonthUsed(fr, findMonthTraffic(dataSimId, type));
		}
		mConnectionType = connectionType;

		switch (mConnectionType) {
		case ConnectivityManager.TYPE_MOBILE:
			DebugLog.debug(TAG, "网络改变为移动网络."
					+ NetworkUtil.getNetworkName(subType));

			// New baseline on entering mobile. Bytes counted while away from mobile become the new
			// starting point instead of usage.
			mTrafficExtraData.mCurrentRecord = new FlowRecord(getMobileTxBytes(),
					getMobileRxBytes());
			// 刷新APP流量基准值
			for (int i = 0, size = mTrafficExtraData.mAppTraffics.size(); i < size; i++) {
				AppTraffic at = mTrafficExtraData.mAppTraffics.elementAt(i);
				// Per-UID counters include all interfaces, so both app baselines are reset here.
				// Traffic an app used on WIFI then never reaches its mobile totals.
				at.hide_mobileRecord = new FlowRecord(getUidTxBytes(at.uid),
						getUidRxBytes(at.uid));
				at.mobileRecord = new FlowRecord(getUidTxBytes(at.uid),
						getUidRxBytes(at.uid));
			}

			// Wakes the updater out of waitForMobile and the speed thread out of waitForNetwork.
			trafficUpdater.resume();
			speedMonitor.resume();
			break;

		// Only the speed thread is woken. The updater keeps waiting until the next switch to
		// mobile.
		case ConnectivityManager.TYPE_WIFI:
			DebugLog.debug(TAG, "网络改变为 WIFI");
			speedMonitor.resume();
			break;

		// Any other type, TYPE_UNKNOWN included, wakes neither thread. If the speed thread was
		// waiting, it stays parked.
		default:
			DebugLog.debug(TAG, "网络改变为 " + connectionType);

			break;

		}
	}

	/**
	 * 设置单个应用程序提醒阀值.
	 * 
	 * @param uid
	 *            应用UID
	 * @param bytes
	 *            设置值
	 *             
	 * @return true 成功 false 错误 
	 */
	public boolean setPromptForApp(int uid, long bytes, int simId) {
		// Writes the per-app limit through the content resolver only. The in-memory
		// AppTraffic.limit values used by checkThresholds are not changed here.
		return TrafficDatabase.settingPromptForApp(mResolver,
				uid, bytes, simId);
	}

	public synchronized void changePhoneState(ScreenState state) {
		DebugLog.debug(TAG, "PhoneState is changed");
		// The new state is stored before updateAppFlows(true), so that call handles the transition
		// into this state: rebase on going off, book the screen-off traffic on coming back on.
		mScreenState = state;
		if (mInitComplete) {
			updateAppFlows(true);
		}
	}

	public void refreshLocalRecord() {
		// Re-reads the month rows for the date of the last booking, replacing the list that
		// findMonthTraffic and the threshold checks search.
		mTrafficData.mPackageUsedInMonth = TrafficDatabase
				.getPackageUsedTrafficByTime(mService, mTrafficData.mDate);
	}

	/**
	 * 本月流量使用总量
	 * 
	 * @return
	 */
	public long getTotalThisMonth(int simId) {
		// Type 0 is the row used for the overall monthly allowance; the other overload picks any
		// type.
		PackageUsedTraffic pur = findMonthTraffic(simId, 0);
		return pur == null ? 0 : pur.month_amound;
	}

	public long getTotalThisMonth(int simId, int type) {
		PackageUsedTraffic pur = findMonthTraffic(simId, type);
		return pur == null ? 0 : pur.month_amound;
	}

	/**
	 * Must be called once after getInstance. stop() interrupts these threads and throws a
	 * NullPointerException if start() was never called.
	 */
	public void start() {
		updaterThread = new Thread(trafficUpdater);
		updaterThread.start();
		speedMonitorThread = new Thread(speedMonitor);
		speedMonitorThread.start();
	}

	/**
	 * Clears the flags and interrupts the threads, so one that sleeps or waits for a network ends
	 * at once; one in the middle of a pass ends after it. The next service gets a new manager.
	 */
	public void stop() {
		DebugLog.debug(TAG, "=====================> onsave");
		trafficUpdater.mRunning = false;
		speedMonitor.mRunning = false;
		updaterThread.interrupt();
		speedMonitorThread.interrupt();
		synchronized (NetTrafficManager.class) {
			sInstance = null;
		}

		// Saving is skipped if initialize never finished, so partly loaded state cannot overwrite
		// the stored rows.
		if (mInitComplete) {
			saveData();
			saveAppData();
		}
	}

	/**
	 * 重置流量数据
	 */
	public void reset() {
		// Clears memory first, then deletes the day and month tables and reloads them. The reload
		// writes fresh empty rows and books any traffic since the saved baseline. The app tables
		// are then deleted and rebuilt from installed packages.
		try {
			clearAllAppTraffics();

			TrafficDatabase.deleteNetTraffic(mResolver);
			TrafficDatabase.deletePackageUsedInMonth(mResolver);

			// 重新从数据库加载历史流量数据。
			loadLocalRecords();

			TrafficDatabase.deleteAppTraffic(mResolver);
			TrafficDatabase.deleteAppTrafficForDay(mResolver);

			// 重新从数据库加载应用流量数据。
			loadAppTraffics();
		} catch (Exception e) {
			DebugLog.printThrowable(e);
		}
	}

	/**
	 * Runs under this object's monitor, in a fixed order: config objects, stored records, apps,
	 * user limits, current network, date rollover. mInitComplete is set last, so neither thread
	 * does work on half-loaded data.
	 */
	private void initialize() {

		synchronized (this) {

			userConfig = UserConfig.getInstance(mService);

			mResolver = mService.getContentResolver();

			prefs = SettingPreferences.getPrefereces(mService);

			// 加载流量数据
			loadLocalRecords();
			loadAppTraffics();

			// 加载用户配置
			refreshUserConfig();

			// 处理网络变化
			int curConnectionType = NetworkUtil
					.getCurrentConnectionType(mService);
			int curConnectionSubType = NetworkUtil
					.getCurrentConnectionSubType(mService);
			// If the device is on mobile now, this sets fresh baselines for the interface and the
			// apps. Traffic since the last save then goes uncounted, except what loadLocalRecords
			// already booked.
			changeNetConnectionState(curConnectionType, curConnectionSubType);

			// 检查日期和保存数据
			checkDateAndSaveData();

			// 启动流量更新服务
			mInitComplete = true;

		}
	}

	/**
	 * 加载流量数据
	 */
	private void loadLocalRecords() {
		// Every step keys on the current date, so a restart on a new day loads empty day rows
		// until the day rollover runs.
		mTrafficData.mDate = NetworkUtil.getCurrentDate();
		// 历史流量使用记录
		mTrafficData.mPackageUsedInDay = TrafficDatabase
				.getTrafficSpecificDay(mService, mTrafficData.mDate);

		// Makes sure a type 0 record exists for today. checkThresholds reads that entry without a
		// null check.
		if (mTrafficData.mPackageUsedInDay.size() == 0) {
			mTrafficData.mPackageUsedInDay.put(0,
					new FlowRecord());
			TrafficDatabase.updateOrInsertNetTrafficDataForDay(mService,
					mTrafficData.mPackageUsedInDay, mTrafficData.mDate);
		}

		mTrafficExtraData.mDate = prefs.getRecordDate();

		// Restores the raw counters saved by saveData into index 0. The updateTraffic at the end
		// books whatever grew since then. After a reboot the counter is lower, so computeIncrement
		// books 0 and rebases.
		mTrafficExtraData.mCurrentRecord.up_flow[0] = prefs.getTodayBaseDataUp();
		mTrafficExtraData.mCurrentRecord.down_flow[0] = prefs.getTodayBaseDataDown();

		// 加载流量套餐记录
		mTrafficData.mPackageUsedInMonth = TrafficDatabase
				.getPackageUsedTrafficByTime(mService, mTrafficData.mDate);

		// With no rows for this month, a type 0 row for the current SIM is created and written, so
		// getTotalThisMonth and the threshold checks have something to find.
		if (mTrafficData.mPackageUsedInMonth.size() == 0) {
			mTrafficData.mPackageUsedInMonth.add(new PackageUsedTraffic(
					0, userConfig.getCurrentSim()));
			TrafficDatabase.refreshPackageUsedTrafficInMonth(mService,
					mTrafficData.mPackageUsedInMonth,
					userConfig.getCurrentSim());
		}

		// 更新流量数据
		updateTraffic();
	}

	/**
	 * 加载应用数据
	 */
	private void loadAppTraffics() {
		// Builds three parallel lists with one fresh AppTraffic per app, in the same package
		// order: monthly totals, baselines, and today's totals.
		PackageManager pm = mService.getPackageManager();

		List<PackageInfo> pkgs = pm.getInstalledPackages(
				PackageManager.GET_PERMISSIONS | PackageManager.GET_UNINSTALLED_PACKAGES);
		ArrayList<AppTraffic> atlists = new ArrayList<AppTraffic>();
		ArrayList<AppTraffic> ebatlists = new ArrayList<AppTraffic>();
		ArrayList<AppTraffic> datlists = new ArrayList<AppTraffic>();

		for (PackageInfo pi : pkgs) {
			// Only apps that request INTERNET count, and this app itself is left out.
			if (hasInternetPermission(pi)
					&& !pi.packageName.equals(mService.getPackageName())) {
				atlists.add(new AppTraffic(pi.packageName, pi.applicationInfo.uid));
				ebatlists.add(new AppTraffic(pi.packageName, pi.applicationInfo.uid));
				datlists.add(new AppTraffic(pi.packageName, pi.applicationInfo.uid));
			}
		}
		// TrafficDatabase fills the new objects with stored totals. The day table is keyed by the
		// first 10 characters of the current date string.
		TrafficDatabase.assignmentAppTrafficData(mService, atlists,
				ebatlists);

		String current_date = NetworkUtil.getCurrentDate().substring(0, 10);
		TrafficDatabase.assignmentAppTrafficDayData(mService, datlists,
				current_date);
		// All three vectors are appended in matching order, so index i names the same app in each.
		// updateAppFlows depends on this.
		mTrafficData.mAppTraffics.addAll(atlists);
		mTrafficExtraData.mAppTraffics.addAll(ebatlists);
		mTrafficData.mAppTrafficsForDay.addAll(datlists);
	}

	/**
	 * Returns false for com.android.phone and for packages that request no permissions. Otherwise
	 * it returns true only when INTERNET is among the requested permissions.
	 */
	private boolean hasInternetPermission(PackageInfo pkg) {
		boolean hasInternet = false;
		// com.android.phone 不计入统计
		if (("com.android.phone".equals(pkg.applicationInfo.packageName))) {
			return hasInternet;
		}
		String[] permissions = pkg.requestedPermissions;
		if (permissions == null || permissions.length <= 0) {
			return hasInternet;
		}
		for (String permission : permissions) {
			if ("android.permission.INTERNET".equals(permission)) {
				hasInternet = true;
			}
		}
		return hasInternet;
	}

	/**
	 * 更新流量数据.
	 */
	private void updateTraffic() {
		// Books the growth of the mobile counters since the last baseline into today's record for
		// the current usage type and into the matching month row. Both use the slot of the data
		// SIM.
		long mobileUp = getMobileTxBytes();
		long mobileDown = getMobileRxBytes();

		int dataSimId = prefs.getDataSimId();
		// 本次流量
		FlowRecord fr = computeIncrement(dataSimId,
				mTrafficExtraData.mCurrentRecord, new FlowRecord(mobileUp, mobileDown));

		// The type is chosen from the month rows at booking time. The same bytes can land in type
		// 1, type 2 or type 0 depending on roaming, free time and remaining allowance.
		int type = getUsageType(dataSimId);

		// 更新本日数据
		FlowRecord dayRecord = mTrafficData.mPackageUsedInDay.get(type);
		if (dayRecord == null) {
			dayRecord = new FlowRecord();
			mTrafficData.mPackageUsedInDay.put(type, dayRecord);
		}
		accumulateFlow(dataSimId, fr, dayRecord);

		// 更新本月流量统计
		addMonthUsed(fr, findMonthTraffic(dataSimId, type));

		// Records the date of this booking, used as the key by saveData for the day rows and by
		// refreshLocalRecord.
		mTrafficData.mDate = NetworkUtil.getCurrentDate();
	}

	/**
	 * The delta is read from index 0 of src, where computeIncrement's result holds it, and added
	 * into dest's slot for simId. For example, 500 up bytes on SIM 1 add 500 to dest.up_flow[1].
	 */
	private void accumulateFlow(int simId, FlowRecord src, FlowRecord dest) {
		dest.up_flow[simId] += src.up_flow[0];
		dest.down_flow[simId] += src.down_flow[0];
	}

	/**
	 * A missing month row makes this a no-op, so traffic of a type without a row is counted in the
	 * day record only. Up and down bytes are summed into one number.
	 */
	private void addMonthUsed(FlowRecord fr, PackageUsedTraffic r) {

		if (r != null) {
			r.month_used += fr.up_flow[0] + fr.down_flow[0];
		}
	}

	public synchronized void checkDateAndSaveData() {
		// Acts only on a stored date of exactly 19 characters. Any other length skips both day and
		// month rollover.
		if (mTrafficExtraData.mDate.length() == 19) {
			String curDate = NetworkUtil.getCurrentDate();
			String prvDate = mTrafficExtraData.mDate;

			// Only the first 10 characters are compared, so a change of time within the same day
			// does nothing.
			if (!curDate.substring(0, 10).equals(prvDate.substring(0, 10))) {
				int curAcountDay = userConfig.readCurrentDayAccount(userConfig
						.getCurrentSim());
				// The month is reset on the first run of a new day when the last run was before the
				// start of the current cycle, the latest account day up to today, so an account day
				// the service missed still starts a new month. The month step runs before the day step.
				Calendar cycleStart = Calendar.getInstance();
				if (cycleStart.get(Calendar.DAY_OF_MONTH) < curAcountDay) {
					cycleStart.add(Calendar.MONTH, -1);
				}
				// Example: account day 15 with today being the 10th. The cycle start moves back to
				// the 15th of last month, and a last run before that resets the month. If today is
				// the 20th, the start is the 15th of this month.
				cycleStart.set(Calendar.DAY_OF_MONTH, curAcountDay);
				if (prvDate.substring(0, 10).compareTo(
						new SimpleDateFormat("yyyy-MM-dd").format(cycleStart.getTime())) < 0) {
					onMonthChanged();
				}
				onDayChanged();
			}
		}
	}

	/**
	 * 实时更新流量数据
	 */
	private void refreshAppFlows() {
		updateAppFlows(false);
	}

	/**
	 * 刷新应用程序流量数据.
	 * 
	 * @param computeIncrement
	 *            true刷新基准，false刷新流量.
	 *            <p/>
	 *            在手机状态发生变化时刷新基准；每15s刷新应用程序流量数量.
	 */
	private void updateAppFlows(boolean computeIncrement) {
		// Locked on mTrafficData, as addAppData and removeAppData are, so the three parallel
		// vectors keep the same size and order during the loop. For each app, sfr is the app's
		// current raw counter pair.
		synchronized (mTrafficData) {
			int dataSimId = prefs.getDataSimId();
			for (int i = 0, size = mTrafficData.mAppTraffics.size(); i < size; i++) {
				AppTraffic at = mTrafficData.mAppTraffics.elementAt(i);
				AppTraffic bat = mTrafficExtraData.mAppTraffics.elementAt(i);
				AppTraffic dat = mTrafficData.mAppTrafficsForDay.elementAt(i);

				FlowRecord sfr = new FlowRecord(getUidTxBytes(at.uid),
						getUidRxBytes(at.uid));

				// 增量
				FlowRecord ifr = null;
				// The hide records collect traffic made while the screen was off. Baselines are
				// moved at each screen change, and deltas are booked either on the next wake or on
				// each pass while the screen stays off.
				switch (mScreenState) {
				case SCREEN_ON:
					// Screen just turned on: on mobile, the traffic since the screen-off baseline
					// is booked as hidden usage for the month and the day. Off mobile, only the
					// baseline moves. Periodic passes with the screen on book nothing here.
					if (computeIncrement) {
						if (mConnectionType == ConnectivityManager.TYPE_MOBILE) {
							ifr = computeIncrement(dataSimId, bat.hide_mobileRecord,
									sfr);
							accumulateFlow(dataSimId, ifr, at.hide_mobileRecord);
							accumulateFlow(dataSimId, ifr, dat.hide_mobileRecord);
						} else {
							bat.hide_mobileRecord = sfr;
						}
					}

					break;
				// Screen just turned off: the baseline is set to now. On each 15 s pass while it
				// stays off, the delta since then is booked as hidden usage.
				case SCREEN_OFF:
					if (computeIncrement) {
						// 不需要计算增量，只更新基准值就行了
						bat.hide_mobileRecord = sfr;
					} else {
						ifr = computeIncrement(dataSimId, bat.hide_mobileRecord,
								sfr);

						accumulateFlow(dataSimId, ifr, at.hide_mobileRecord);
						accumulateFlow(dataSimId, ifr, dat.hide_mobileRecord);
					}
					break;

				}

				// Total mobile usage per app is booked on every call while on mobile, apart from
				// the hidden share, against its own separate baseline.
				if (mConnectionType == ConnectivityManager.TYPE_MOBILE) {
					ifr = computeIncrement(dataSimId, bat.mobileRecord,
							sfr);

					accumulateFlow(dataSimId, ifr, at.mobileRecord);
					accumulateFlow(dataSimId, ifr, dat.mobileRecord);
				}
			}
		}
	}

	/**
	 * 计算流量增量
	 * 
	 * @param dataSimId
	 * @param baseData
	 * @param newData
	 * @return
	 */
	private FlowRecord computeIncrement(int dataSimId, FlowRecord baseData,
			FlowRecord newData) {
		// Example: base 1000, new 1500 gives 500. A base of 0 gives 0, the first sample only sets
		// the baseline. A new value below the base, after a counter reset, gives 0 and rebases to
		// the new value. base is changed in place, so each caller's baseline moves forward.
		long up = 0;
		if (newData.up_flow[0] > baseData.up_flow[0]
					&& baseData.up_flow[0] != 0) {
			up = newData.up_flow[0] - baseData.up_flow[0];
		}
		// The raw value goes into index 0, which the next call compares against, and also into the
		// SIM's slot, which getCurrentTotalFlow reads.
		baseData.up_flow[0] = baseData.up_flow[dataSimId] = newData.up_flow[0];

		long down = 0;
		if (newData.down_flow[0] > baseData.down_flow[0]
					&& baseData.down_flow[0] != 0) {
			down = newData.down_flow[0] - baseData.down_flow[0];
		}
		baseData.down_flow[0] = baseData.down_flow[dataSimId] = newData.down_flow[0];

		return new FlowRecord(up, down);
	}

	/**
	 * 日期变化的清算处理。
	 */
	void onDayChanged() {
		// Under the data lock: clears the day alert flag and sets the province roaming prompt
		// status to "1". It saves, zeroes today's records, and stores the new date as the last
		// rollover. It then writes and clears today's app totals.
		DebugLog.debug(TAG,
				"onChangeDate(), last date: " + mTrafficData.mDate);

		synchronized (mTrafficData) {
			String date = NetworkUtil.getCurrentDate();
			mDayComplete = false;
			userConfig.setISPROMPTDAY(mDayComplete);
			userConfig.saveProvinceRoamingPromptStatus("1");

			// Saving before clearDayRecords keeps the current totals in the database. Clearing
			// first would lose them.
			saveData();
			clearDayRecords();
			mTrafficExtraData.mDate = date;
			prefs.refreshRecordDate();

			// The app day table is written a second time here, under mTrafficData.mDate, before
			// the in-memory day totals are zeroed.
			TrafficDatabase.updateOrInsertAppTrafficDayData(mService,
					mTrafficData.mAppTrafficsForDay, mTrafficData.mDate
							.substring(0, 10));

			clearAppData(mTrafficData.mAppTrafficsForDay);

			// The new date is tested, so OnEndOfMonth fires on the run that rolls into a month's
			// last day.
			if (mListener != null && isEndOfMonth(mTrafficExtraData.mDate)) {
				mListener.OnEndOfMonth();
			}
		}
	}

	/**
	 * Expects a "yyyy-MM-dd..." layout: year at characters 0–3, month at 5–6, day at 8–9. The
	 * months with 31 days fall through to case 12.
	 */
	private boolean isEndOfMonth(String date) {
		int year = Integer.parseInt(date.substring(0, 4));
		int month = Integer.parseInt(date.substring(5, 7));
		int day = Integer.parseInt(date.substring(8, 10));

		switch (month) {
		// 大月
		case 1: {
		}
		case 3: {
		}
		case 5: {
		}
		case 7: {
		}
		case 8: {
		}
		case 10: {
		}
		case 12: {
			if (day == 31) {
				return true;
			}
			break;
		}
		// 二月
		case 2: {

			// February counts 29 days when the year divides by 4, else 28.
			if (year % 4 == 0) {
				if (day == 29) {
					return true;
				}

			} else {
				if (day == 28) {
					return true;
				}
			}
			break;
		}
		// 小月
		default: {
			if (day == 30) {
				return true;
			}
			break;
		}

		}
		return false;

	}

	/**
	 * 跨月清算一些记录数据。
	 */
	private void onMonthChanged() {
		// Under the data lock: clears the month, excess and auto-order alert flags and saves them.
		// It zeroes month_used on every row, writes them, drops the cached flow data for the
		// current SIM, then clears each app's monthly totals and the SMS package data.
		DebugLog.debug(TAG,
				"onChangeMonth(), last date: " + mTrafficData.mDate);

		synchronized (mTrafficData) {
			// 跨月清零上月提醒定制
			mMonthComplete = false;
			mExtraMonthComplete = false;
			mIsAutoOrderCountUp = false;
			userConfig.setISPROMPTMONTH(mMonthComplete);
			userConfig.setISPROMPTMONTHEXCESS(mExtraMonthComplete);
			
			userConfig.setHasPromptAutoOrder(
					SimInfo.getInstance(mService).imsis[userConfig.getCurrentSim()], mIsAutoOrderCountUp);

			// 各子卡使用流量清零
			int sims = mTrafficData.mPackageUsedInMonth.size();
			// Every row is zeroed, for every SIM and type. month_amound, the allowance, is left as
			// it is.
			for (int i = 0; i < sims; i++) {
				PackageUsedTraffic pur = mTrafficData.mPackageUsedInMonth.get(i);
				pur.month_used = 0;
			}
			TrafficDatabase.refreshPackageUsedTrafficInMonth(mService,
					mTrafficData.mPackageUsedInMonth,
					userConfig.getCurrentSim());

			// The flow data cached for the current SIM is set to null.
			DataCache.getInstance(mService).setFlowData(null, userConfig.getCurrentSim());

			// Only the monthly app vector is cleared. Today's app totals are handled by
			// onDayChanged.
			clearAppData(mTrafficData.mAppTraffics);

			// 跨月清除解析短信
			userConfig.cleanPackageDataFromSms(mService, userConfig.getCurrentSim());
			//本月第一次使用流量，进行短信提示的判定，置空
			if (TrafficChecker.notifiedPackages != null) {
				TrafficChecker.notifiedPackages.clear();
				AppUtils.putObjectToFile(mService, TrafficChecker.notifiedPackages, "emptyPackageNames");
			} else {
				// no check loaded the set in this run: only the file holds last month's
				mService.deleteFile("emptyPackageNames");
			}
		}
	}

	/**
	 * 清除应用程序流量统计
	 * 
	 * @param apps
	 */
	private void clearAppData(Vector<AppTraffic> apps) {
		// Calls clearData on every element in order. An empty vector does nothing.
		for (int i = 0, size = apps.size(); i < size; i++) {
			AppTraffic atitem = apps.elementAt(i);

			atitem.clearData();
		}
	}

	/**
	 * 清除日流量统计记录
	 */
	private void clearDayRecords() {
		// 跨日清零 日使用流量统计
		int size = mTrafficData.mPackageUsedInDay.size();
		// Each type's record is zeroed in place rather than removed, so the type 0 entry that
		// checkThresholds reads still exists.
		for (int i = 0; i < size; i++) {
			FlowRecord dayRecord = mTrafficData.mPackageUsedInDay.valueAt(i);
			dayRecord.clearData();
		}
	}

	/**
	 * 添加应用流量记录.
	 */
	public void addAppData(String pn) {

		// Builds the three records for a newly installed package and appends them together under
		// the data lock, keeping the vectors aligned. A package the PackageManager cannot find is
		// logged and nothing is added.
		try {
			ApplicationInfo ai = mService.getPackageManager()
					.getApplicationInfo(pn, PackageManager.GET_ACTIVITIES);
			AppTraffic at = new AppTraffic(pn, ai.uid);
			AppTraffic ebat = new AppTraffic(pn, ai.uid);
			AppTraffic dat = new AppTraffic(pn, ai.uid);
			// Under the lock updateAppFlows holds, so it never sees the vectors of different sizes.
			synchronized (mTrafficData) {
				mTrafficData.mAppTraffics.addElement(at);
				mTrafficExtraData.mAppTraffics.addElement(ebat);
				mTrafficData.mAppTrafficsForDay.addElement(dat);
			}

			// The monthly row and the row for today's date are inserted from the fresh objects, so
			// they start at zero.
			TrafficDatabase.insertAppTrafficByName(mResolver, at, ebat);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date curdate = new Date();
			String datestr = sdf.format(curdate);
			TrafficDatabase.insertAppTrafficForDayByName(mResolver, at, ebat,
					datestr);
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.printThrowable(e);
		}
	}

	/**
	 * 移除应用
	 * 
	 * @param pn
	 *            包名
	 */
	public void removeAppData(String pn) {
		// Uses a new AppTraffic carrying only the package name as the key, so matching depends on
		// AppTraffic.equals. Vector.removeElement takes out only the first match in each vector.
		AppTraffic at = new AppTraffic(pn);
		synchronized (mTrafficData) {
			mTrafficData.mAppTraffics.removeElement(at);
			mTrafficExtraData.mAppTraffics.removeElement(at);
			mTrafficData.mAppTrafficsForDay.removeElement(at);
		}
		TrafficDatabase.deleteAppTrafficByName(mResolver, pn);
	}

	public List<AppTraffic> getAppTraffics() {
		// Returns the live vector that the updater changes, not a copy. The same holds for the
		// other two getters.
		return mTrafficData.mAppTraffics;
	}

	public ArrayList<PackageUsedTraffic> getPackageUsedTraffics() {
		return mTrafficData.mPackageUsedInMonth;
	}

	public List<AppTraffic> getAppTrafficsForDay() {
		return mTrafficData.mAppTrafficsForDay;
	}

	public void clearAllAppTraffics() {
		// The three vectors are emptied outside the data lock. reset() reloads them right after.
		mTrafficData.mAppTraffics.clear();
		mTrafficData.mAppTrafficsForDay.clear();

		mTrafficExtraData.mAppTraffics.clear();

	}

	public Map<String, AppTraffic> getAppTrafficsForPkg(String pkg) {
		Map<String, AppTraffic> mapTraffic = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			Date date = new Date();
			String end = sdf.format(date);
			// Keeps the "yyyy-MM-" prefix and appends "01", so the query covers from the first of
			// this month through today. It returns null if anything throws.
			String start = end.substring(0, 8) + "01";

			mapTraffic = TrafficDatabase.getAppTrafficForPkgByDate(mService, pkg,
					start, end);
		} catch (Exception e) {
			DebugLog.printThrowable(e);
		}
		return mapTraffic;
	}

	public long getTrafficUsedToday(int simId, int type) {
		// Sums up and down for one SIM slot of today's record of the given type. It returns 0 when
		// that type has no record yet.
		FlowRecord fr = mTrafficData.mPackageUsedInDay.get(type);
		return fr == null ? 0 : fr.up_flow[simId] + fr.down_flow[simId];
	}

	public long getTrafficUsedThisMonth(int simId, int type) {
		PackageUsedTraffic pur = findMonthTraffic(simId, type);
		return pur == null ? 0 : pur.month_used;
	}

	void saveData() {

		// Saves the raw interface baseline so loadLocalRecords can restore it after a restart. It
		// then writes the day rows, the month rows and both app tables.
		prefs.putTodayBaseDataUp(mTrafficExtraData.mCurrentRecord.up_flow[0]);
		prefs.putTodayBaseDataDown(mTrafficExtraData.mCurrentRecord.down_flow[0]);

		TrafficDatabase.updateOrInsertNetTrafficDataForDay(mService,
				mTrafficData.mPackageUsedInDay, mTrafficData.mDate);

		TrafficDatabase.refreshPackageUsedTrafficInMonth(mService,
				mTrafficData.mPackageUsedInMonth, userConfig.getCurrentSim());

		saveAppData();
	}

	void saveAppData() {
		TrafficDatabase.updateAppTrafficData(mService, mTrafficData.mAppTraffics,
				mTrafficExtraData.mAppTraffics);

		// The day rows are keyed by the date of the last day rollover. updateTraffic's date is not
		// used here.
		TrafficDatabase.updateOrInsertAppTrafficDayData(mService,
				mTrafficData.mAppTrafficsForDay, mTrafficExtraData.mDate
						.substring(0, 10));
	}

	private void checkThresholds() {
		// Each alert fires at most once per period: the flag is set and saved right after the
		// callback, and cleared by the day or month rollover. A limit of 0 disables its check.
		// Nothing is checked while no listener is set.
		int dataSimId = prefs.getDataSimId();

		if (mListener != null) {

			if ("1".equals(mFlowPromptStatus)) {
				// The month and day alerts run only when the prompt setting is "1". Both compare
				// against type 0 usage on the data SIM.
				if (!mMonthComplete && mLimitMonth <= getTrafficUsedThisMonth(dataSimId, 0) && mLimitMonth != 0) {
					mListener.OnExtraMonthUsed();
					mMonthComplete = true;
					userConfig.setISPROMPTMONTH(mMonthComplete);
				}

				FlowRecord fr = mTrafficData.mPackageUsedInDay
						.get(0);
				// The day check reads the type 0 record only. Traffic booked under types 1 or 2
				// today does not count toward mLimitDay.
				if (!mDayComplete
						&& mLimitDay <= fr.up_flow[dataSimId] + fr.down_flow[dataSimId] && mLimitDay != 0) {
					mListener.OnExtraDayUsed();
					mDayComplete = true;
					userConfig.setISPROMPTDAY(mDayComplete);
				}
			}

			// Compares type 0 monthly usage with the package allowance loaded in
			// refreshUserConfig. It needs the disconnect setting "1".
			if ("1".equals(mExcessDisconnectStatus)
					&& !mExtraMonthComplete
					&& mExtraLimitMonth <= getTrafficUsedThisMonth(dataSimId, 0) && mExtraLimitMonth != 0) {
				mListener.OnExtraMonthExcess();
				mExtraMonthComplete = true;
				userConfig.setISPROMPTMONTHEXCESS(mExtraMonthComplete);
			}

			// Alerts once when type 0 monthly usage reaches the auto-order amount, and stores the
			// flag per IMSI of the current SIM.
			if ("1".equals(mOpenAutoOrder)
					&& !mIsAutoOrderCountUp
					&& mAutoLimitCount <= getTrafficUsedThisMonth(dataSimId, 0) && mAutoLimitCount != 0) {
				mListener.OnExtraMonthRefillUsed();
				mIsAutoOrderCountUp = true;
				userConfig.setHasPromptAutoOrder(
						SimInfo.getInstance(mService).imsis[userConfig.getCurrentSim()], mIsAutoOrderCountUp);
			}

			for (int i = 0, size = mTrafficData.mAppTraffics.size(); i < size; i++) {
				AppTraffic at = mTrafficData.mAppTraffics.elementAt(i);

				DebugLog.debug(
						TAG,
						String.format("pn=%s,limit=%d,up=%d,dn=%d,prompt=%d",
								at.packageName, at.limit[dataSimId],
								at.mobileRecord.up_flow[dataSimId],
								at.mobileRecord.down_flow[dataSimId],
								at.promptOver[dataSimId]));
				// An app is checked only when it has a positive limit for the data SIM and has not
				// been alerted. Its monthly mobile bytes, up plus down, are compared with the
				// limit, and promptOver is set to 1 so the alert does not repeat.
				if (at.limit[dataSimId] > 0 && at.promptOver[dataSimId] == 0) {
					DebugLog.debug(TAG, "check!!! pn=" + at.packageName);

					if (at.limit[dataSimId] <= at.mobileRecord.up_flow[dataSimId]
							+ at.mobileRecord.down_flow[dataSimId]) {
						DebugLog.debug(TAG, "notify!!! pn=" + at.packageName);

						mListener.OnExtraAppUsed(at);
						at.promptOver[dataSimId] = 1;
					}
				}
			}
		}
	}

	/**
	 * 取得手机网络总接收字节数.
	 * 
	 * @return 流量字节数
	 */
	private long getMobileRxBytes() {
		// TrafficStats.UNSUPPORTED becomes 0. computeIncrement treats a 0 baseline as unset, so
		// such a device books no traffic. The other counter wrappers below do the same.
		long bytes = TrafficStats.getMobileRxBytes();
		return bytes == TrafficStats.UNSUPPORTED ? 0 : bytes;
	}

	/**
	 * 取得手机网络总发送字节数.
	 * 
	 * @return 流量字节数
	 */
	private long getMobileTxBytes() {
		long bytes = TrafficStats.getMobileTxBytes();
		return bytes == TrafficStats.UNSUPPORTED ? 0 : bytes;
	}

	/**
	 * 取得所有网络总接收字节数.
	 * 
	 * @return 流量字节数
	 */
	private long getTotalRxBytes() {
		long bytes = TrafficStats.getTotalRxBytes();
		return bytes == TrafficStats.UNSUPPORTED ? 0 : bytes;
	}

	/**
	 * 取得所有网络总发送字节数.
	 * 
	 * @return 流量字节数
	 */
	private long getTotalTxBytes() {
		long bytes = TrafficStats.getTotalTxBytes();
		return bytes == TrafficStats.UNSUPPORTED ? 0 : bytes;
	}

	/**
	 * 获得应用程序发送字节数.
	 * 
	 * @param uid
	 *            UID
	 * @return 字节数
	 */
	private long getUidTxBytes(int uid) {
		long bytes = 0;
		// Only on API level JELLY_BEAN_MR2 exactly are the counters read from the proc files.
		// Other versions use TrafficStats.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bytes = getUidBytes(0, uid);
		} else {
			bytes = TrafficStats.getUidTxBytes(uid);
		}
		return bytes == TrafficStats.UNSUPPORTED ? 0 : bytes;
	}

	/**
	 * 获得应用程序接收字节数.
	 * 
	 * @param uid
	 *            UID
	 * @return 字节数
	 */
	private long getUidRxBytes(int uid) {
		long bytes = 0;
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bytes = getUidBytes(1, uid);
		} else {
			bytes = TrafficStats.getUidRxBytes(uid);
		}
		return bytes == TrafficStats.UNSUPPORTED ? 0 : bytes;
	}

	/**
	 * 从系统文件里获取应用程序流量数据.
	 * <p/>
	 * tcp_rcv : TCP连接接收的总流量 tcp_snd : TCP连接发送的总流量 udp_rcv : UDP连接接收的总流量 udp_snd
	 * : UDP连接发送的总流量
	 * 
	 * @param state
	 *            上传或下载状态，0上传，1下载.
	 * @param uid
	 *            UID
	 * @return 字节数
	 */
	private long getUidBytes(int state, int uid) {

		// Adds the TCP and UDP byte counts for the direction: state 0 reads the send files,
		// anything else reads the receive files. A missing or unreadable file counts as 0.
		long totalBytes = 0, bytes = 0;
		String path = UID_STAT_PATH + uid + "/";
		String fileAbsPath;

		// tcp_snd or tcp_rcv
		fileAbsPath = path + (state == 0 ? "tcp_snd" : "tcp_rcv");
		bytes = readProcBytes(fileAbsPath);
		totalBytes += bytes < 0 ? 0 : bytes;

		// udp_snd or udp_rcv
		fileAbsPath = path + (state == 0 ? "udp_snd" : "udp_rcv");

		bytes = readProcBytes(fileAbsPath);
		totalBytes += bytes < 0 ? 0 : bytes;

		return totalBytes;

	}

	/**
	 * 文件读取流量数据.
	 * 
	 * @param fileAbsPath
	 *            文件绝对路径
	 * @return 字节数，-1读取失败
	 */
	private long readProcBytes(String fileAbsPath) {
		// Returns TrafficStats.UNSUPPORTED when the file is missing, when the content does not
		// parse, or when closing fails. The caller turns a negative result into 0.
		long bytes = TrafficStats.UNSUPPORTED;
		File file = new File(fileAbsPath);
		if (!file.exists()) {// 文件不存在
			return bytes;
		}
		Reader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(file));
			String read = "";
			int ch;
			while ((ch = reader.read()) != -1) {
				if ((char) ch != '\r') {
					read += (char) ch;
				}
			}
			// Carriage returns are left out while reading and surrounding whitespace is trimmed,
			// so a trailing newline does not break the parse.
			bytes = Long.parseLong(read.trim());
		} catch (Exception e) {
			DebugLog.printThrowable(e);
		} finally {// 调用关闭方法，关闭所有对象 和开启相反
			if (null != reader) {
				try {
					reader.close();
				} catch (IOException e) {
					DebugLog.printThrowable(e);
					bytes = TrafficStats.UNSUPPORTED;
				}
			}
		}
		return bytes;
	}

	/**
	 * Totals from the previous speed sample. Zero means there is no sample yet, so the first pass
	 * sets them without computing a speed.
	 */
	private long mLastTotalBytes;
	private long mLastUpBytes;
	private long mLastDownBytes;
	private static final int INTERVAL_SPEED = 3; // 3s

	/**
	 * 根据两次采样的总流量差计算网络速度（字节/秒）.
	 */
	private void updateSpeeds() {
		long interval = INTERVAL_SPEED * 1000L;
		long upbytes = getTotalTxBytes();
		long downbytes = getTotalRxBytes();
		long bytes = upbytes + downbytes;

		// The first call only sets the baseline. A negative difference, from a counter reset, is
		// treated as 0.
		if (mLastTotalBytes != 0) {
			long des = bytes - mLastTotalBytes;
			des = des > 0 ? des : 0;
			// Integer division first: the difference is divided by 3000 and then multiplied by
			// 1000. A difference of 9000 bytes gives 3000 bytes/s, 5999 gives 1000, and anything
			// under 3000 gives 0.
			mSpeed = des / interval * 1000;
		}

		mLastTotalBytes = bytes;

		if (mLastUpBytes != 0) {
			long abytes = upbytes - mLastUpBytes;
			abytes = abytes > 0 ? abytes : 0;
			mUpSpeed = abytes / interval * 1000;
		}

		mLastUpBytes = upbytes;

		if (mLastDownBytes != 0) {
			long abytes = downbytes - mLastDownBytes;
			abytes = abytes > 0 ? abytes : 0;
			mDownSpeed = abytes / interval * 1000;
		}

		mLastDownBytes = downbytes;

	}

	/**
	 * 获得指定类型的流量记录
	 * 
	 * @param dataSimId
	 * @param requestedType
	 * @return
	 */
	PackageUsedTraffic findMonthTraffic(int dataSimId, int requestedType) {
		// Linear search over the month rows. It returns the first row matching both type and SIM,
		// or null when none does.
		for (int i = 0, size = mTrafficData.mPackageUsedInMonth.size(); i < size; i++) {
			PackageUsedTraffic mtr = mTrafficData.mPackageUsedInMonth.get(i);
			if (mtr.type == requestedType && mtr.simId == dataSimId) {
				return mtr;
			}
		}
		return null;
	}

	int getUsageType(int dataSimId) {
		// Returns 0 while province roaming. Otherwise it returns 1 in free time if the type 1 row
		// still has allowance, else 2 if the type 2 row does. Outside free time it returns 2 if
		// the type 2 row has allowance. All other cases return 0.
		int type = 0;
		NetworkPolicy np = mService.networkMonitor;
		boolean freeLeft = hasTrafficLeft(dataSimId, 1);
		boolean monthlyLeft = hasTrafficLeft(dataSimId, 2);
		if (!np.isOnProvinceRoaming()) {
			if (np.isOnFreeTime()) {
				if (freeLeft) {
					type = 1;
				} else if (monthlyLeft) {
					type = 2;
				}
			} else {
				if (monthlyLeft) {
					type = 2;
				}
			}
		}
		return type;
	}

	private boolean hasTrafficLeft(int dataSimId, int type) {
		PackageUsedTraffic pur = findMonthTraffic(dataSimId, type);
		// A missing row counts as no allowance left. Otherwise it depends on exceed for this SIM.
		return pur != null && !pur.exceed(dataSimId);
	}

	/**
	 * 获得网络实时速度
	 * 
	 * @return
	 */
	public long getNetworkSpeed() {
		return mSpeed;
	}

	public long getNetworkUpSpeed() {
		return mUpSpeed;
	}

	public long getNetworkDownSpeed() {
		return mDownSpeed;
	}

	long getCurrentTotalFlow(int dataSimId) {
		// Reads the SIM slot of the interface baseline, which computeIncrement fills with the raw
		// counter at the last booking, not the usage booked since.
		return mTrafficExtraData.mCurrentRecord.up_flow[dataSimId]
				+ mTrafficExtraData.mCurrentRecord.down_flow[dataSimId];
	}
}
