/*
 * Starts NetTrafficService under Robolectric with fake mobile and per-uid byte counters, a fake
 * active network and a seeded database. It then checks, through the service's binder, what is
 * booked for today, for the month and for one installed app, across restarts, day and account-day
 * changes, network switches, SIM choice, limits, roaming and screen state. Each test raises the
 * counters with counters() and then either waits for a sampling pass with waitFor or forces a
 * booking by broadcasting a connectivity change. setUp and tearDown null the manager and database
 * singletons so that each service run loads from storage, and restart() does the same mid-test to
 * act as a new process.
 */
package com.valvalio.android.sjbtj.nettraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valvalio.android.sjbtj.R;
import com.valvalio.android.sjbtj.db.TrafficDatabase;
import com.valvalio.android.sjbtj.nettraffic.TrafficData.AppTraffic;
import com.valvalio.android.sjbtj.nettraffic.TrafficData.FlowRecord;
import com.valvalio.android.sjbtj.nettraffic.TrafficData.PackageUsedTraffic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AppUtils;
import unnamed.BusinessHandler;

/**
 * The traffic service as it runs: its sampling thread books the TrafficStats counters that the
 * tests set, so a test that needs a sampling pass waits for it (up to one 15 s interval).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineTest.UidTrafficStats.class)
public class EngineTest {

	/** Robolectric's TrafficStats, plus per-uid counters. */
	@Implements(TrafficStats.class)
	public static class UidTrafficStats extends ShadowTrafficStats {
		/**
		 * Concurrent maps, because the service's sampling thread reads them while the test thread
		 * writes them.
		 */
		static final Map<Integer, Long> TX = new ConcurrentHashMap<Integer, Long>();
		static final Map<Integer, Long> RX = new ConcurrentHashMap<Integer, Long>();

		@Implementation
		protected static long getUidTxBytes(int uid) {
			Long v = TX.get(uid);
			// A uid with no entry reads as 0 bytes, as if it had sent nothing.
			return v == null ? 0 : v;
		}

		@Implementation
		protected static long getUidRxBytes(int uid) {
			Long v = RX.get(uid);
			return v == null ? 0 : v;
		}
	}

	/**
	 * An int, so products such as 2 * MB stay int when passed to counters(); the long-typed sizes
	 * are built as 100L * MB.
	 */
	private static final int MB = 1024 * 1024;
	/**
	 * The uid given to the installed package; getUidTx/RxBytes answer for it from the maps above.
	 */
	private static final int UID = 10123;
	private static final String PKG = "com.example.browser";

	private Application app;
	private ServiceController<NetTrafficService> controller;
	private NetTrafficService.NetTrafficBinder binder;
	/**
	 * Running totals of the mobile counters, starting above zero so the service sees a nonzero
	 * baseline on its first sample and books only the rises after it.
	 */
	private int mobileUp = 1000, mobileDown = 2000;
	/**
	 * Running totals of the app's uid counters, kept apart from the mobile ones so each test can
	 * choose how much of the mobile traffic the app accounts for.
	 */
	private long appUp = 100, appDown = 200;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Drops the singletons so this test's service builds a new manager and database on this
		// test's application.
		setStatic(NetTrafficManager.class, "sInstance", null);
		setStatic(TrafficDatabase.class, "sInstance", null);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// A subscriber id is set, and READ_PHONE_STATE is granted above so the service may read
		// it.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setSubscriberId("460001234567890");
		PackageInfo pi = new PackageInfo();
		pi.packageName = PKG;
		// The package asks for INTERNET and is given the fixed uid, so it takes part in the
		// per-app booking.
		pi.requestedPermissions = new String[] { Manifest.permission.INTERNET };
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = PKG;
		pi.applicationInfo.uid = UID;
		pi.applicationInfo.nonLocalizedLabel = "Browser";
		shadowOf(app.getPackageManager()).installPackage(pi);
		// Pushes the starting baselines into the shadows before any service reads them.
		counters(0, 0, 0);
		// Every test starts on mobile unless it chooses otherwise before start().
		network(ConnectivityManager.TYPE_MOBILE);
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			// Stops the service run, so its sampling thread does not carry into the next test.
			controller.destroy();
		}
		// later tests start their own service and database
		setStatic(NetTrafficManager.class, "sInstance", null);
		setStatic(TrafficDatabase.class, "sInstance", null);
		BusinessHandler.debugSwitch = false;
	}

	@Test
	public void mobileBytesAreBookedIntoTodayTheMonthAndTheAppAndKeptAcrossARestart() throws Exception {
		start();
		// Mobile rises by 300000 + 700000 = 1000000. The app gets 100000, split 40000 up and 60000
		// down.
		counters(300000, 700000, 100000);
		// Waits for a sampling pass, not a network switch, so the booking is done by the service
		// thread.
		waitForMonthUsed(1000000);
		assertEquals(1000000, binder.getTrafficUsedToday(0));
		assertEquals(100000, appBytes(binder.getAppTraffics()));
		assertEquals(100000, appBytes(binder.getAppTrafficsForDay()));

		// The totals must come back from storage: the manager is rebuilt with no counters moved
		// since.
		restart();
		assertEquals(1000000, binder.getTrafficUsedToday(0));
		assertEquals(1000000, binder.getTrafficUsedThisMonth(0));
		assertEquals(100000, appBytes(binder.getAppTraffics()));
		assertEquals(100000, appBytes(binder.getAppTrafficsForDay()));
	}

	@Test
	public void aNewDayKeepsTheMonthAndTheAccountDayStartsANewMonth() throws Exception {
		String yesterday = dateTime(-1);
		SparseArray<FlowRecord> day = new SparseArray<FlowRecord>();
		day.put(0, new FlowRecord(3000, 7000));
		// Seeds yesterday's day row for SIM 0 with 3000 up and 7000 down, to check below that it
		// is kept.
		TrafficDatabase.updateOrInsertNetTrafficDataForDay(app, day, yesterday);
		seedMonth(100L * MB, 30L * MB);
		seedApp(2L * MB);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

		// first start on a new day, the account day being another day
		recordDate(yesterday);
		// Picks a day in 1..28 that is never today: today 28 gives 1, today 31 gives 4. So the
		// account day is not reached, and the month carries on.
		accountDay(today % 28 + 1);
		start();
		// A new day starts with nothing used, while the month keeps its 30 MB and the app keeps
		// its 2 MB.
		assertEquals(0, binder.getTrafficUsedToday(0));
		assertEquals(30L * MB, binder.getTrafficUsedThisMonth(0));
		assertEquals(2L * MB, appBytes(binder.getAppTraffics()));
		// Yesterday's day row still sums to 3000 + 7000 = 10000.
		assertEquals(10000, TrafficDatabase.getTrafficSpecificDay(app, yesterday).get(0).up_flow[0]
				+ TrafficDatabase.getTrafficSpecificDay(app, yesterday).get(0).down_flow[0]);

		// first start on the account day: the month's used bytes and the apps start again
		recordDate(yesterday);
		// Now the account day is today, with the last record still yesterday, so this start falls
		// on the account day.
		accountDay(today);
		restart();
		// The month's used bytes start again, but the seeded month total of 100 MB stays.
		assertEquals(0, binder.getTrafficUsedThisMonth(0));
		assertEquals(100L * MB, binder.getTotalThisMonth(0));
		assertEquals(0, appBytes(binder.getAppTraffics()));
		// The month row dated now is stored with month_used 0, not only held in memory.
		assertEquals(0, TrafficDatabase.getPackageUsedTrafficByTime(app, dateTime(0)).get(0).month_used);
	}

	@Test
	public void anAccountDayPassedWhileNotRunningStartsANewMonthOnTheNextStart() {
		seedMonth(100L * MB, 30L * MB);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		// The last record is two days ago and the account day was yesterday, so the account day
		// passed while the service was not running.
		recordDate(dateTime(-2));
		accountDay(yesterday.get(Calendar.DAY_OF_MONTH));
		HashMap<String, String> prompted = new HashMap<String, String>();
		// Stores one prompted package in the file that start() is expected to clear.
		prompted.put(PKG, PKG);
		AppUtils.putObjectToFile(app, prompted, "emptyPackageNames");
		// Clears the in-memory prompted set so that only the file is in play.
		TrafficChecker.notifiedPackages = null;
		start();
		assertEquals(0, binder.getTrafficUsedThisMonth(0));
		// last month's exhausted-package prompts may come again
		assertNull(AppUtils.getObjectFromFile(app, "emptyPackageNames"));
	}

	@Test
	public void theOngoingNotificationShowsTodayTheMonthsRemainderAndTheTopApp() throws Exception {
		seedMonth(100L * MB, 30L * MB);
		seedApp(2L * MB);
		start();

		// The id of the notification the service made foreground with.
		int id = shadowOf(controller.get()).getLastForegroundNotificationId();
		assertTrue(id != 0); // 0 does not make the service foreground
		Notification n = shadowOf(notifications()).getNotification(id);
		View v = n.contentView.apply(app, new FrameLayout(app));
		// The remainder shown is the total minus used: 100 MB − 30 MB = 70 MB, formatted by the
		// same helper the service uses.
		assertEquals("今日已用" + DateUtils.getTrafficShowMessage(0) + ",本月剩余"
				+ DateUtils.getTrafficShowMessage(70L * MB), text(v, R.id.textDown));
		// The top app is the only seeded one, with 2 MB shown to two decimals as 2.00 MB.
		assertEquals("本月消耗最高：Browser  " + String.format("%s %.2f MB",
				app.getString(R.string.app_flow_title), 2.0), text(v, R.id.textThird));
	}

	@Test
	public void afterShutdownTheNotificationIsNoLongerRepeatedButStillRefreshes() {
		seedMonth(100L * MB, 30L * MB);
		start();
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		// Runs the shutdown receiver before the refresh below.
		shadowOf(Looper.getMainLooper()).idle();
		binder.refreshNotification();
		NotificationManager nm = notifications();
		// An explicit refresh still posts the notification after shutdown.
		assertEquals(1, shadowOf(nm).size());

		nm.cancelAll();
		// Five minutes of main-looper time pass with no repost, so nothing re-posts the
		// notification on a timer after shutdown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void dayMonthAndAppLimitsEachPromptOnce() throws Exception {
		// Day limit 1 and month limit 2 are set as strings in user_config. The two disconnect
		// flags make going over the limit turn mobile data off, as the end of the first phase
		// checks.
		userConfig("USER_DAY_FLOW_VALUE", "1");
		userConfig("USER_MONTH_FLOW_VALUE", "2");
		userConfig("EXCESS_DISCONNECT_STATUS", "1");
		userConfig("DISCONNECT_WHEN_EXCEED", "1");
		// A 3 MB month total with nothing used yet.
		seedMonth(3L * MB, 0);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		tm.setDataEnabled(true);
		start();
		// as the app ranking page sets an app's limit
		AppTraffic at = find(binder.getAppTraffics());
		at.limit[0] = MB;
		at.promptOver[0] = 0;
		// The service is told about the limit as well as the in-memory record being changed, in
		// that order, as the ranking page would do.
		binder.setPromptForApp(UID, MB, 0);

		// Adds 3 MB of mobile traffic, over both the 1 day limit and the 2 month limit. The app
		// gets 2 MB, over its 1 MB limit.
		counters(MB, 2 * MB, 2 * MB);
		final NotificationManager nm = notifications();
		waitFor(new Condition() {
			public boolean met() {
				// The app's prompt uses its uid as the notification id. Waiting for it means the
				// pass that raised the other prompts is also done.
				return shadowOf(nm).getNotification(UID) != null;
			}
		});
		// Each prompt is checked by its id and by the action extra its content intent carries.
		assertEquals(4, extra(shadowOf(nm).getNotification(1001)));
		assertEquals(3, extra(shadowOf(nm).getNotification(1000)));
		assertEquals(5, extra(shadowOf(nm).getNotification(UID)));
		assertEquals(1, extra(shadowOf(nm).getNotification(1003)));
		// The disconnect setting turned mobile data off.
		assertFalse(tm.isDataEnabled());

		// the next passes stay quiet
		nm.cancelAll();
		// Adds another 2 MB, so the month's used total is 3 + 2 = 5 MB.
		counters(MB, MB, MB);
		waitForMonthUsed(5L * MB);
		// Gives any prompt from the last pass time to post before the absence checks.
		Thread.sleep(1000);
		assertNull(shadowOf(nm).getNotification(1000));
		assertNull(shadowOf(nm).getNotification(1001));
		assertNull(shadowOf(nm).getNotification(UID));
	}

	@Test
	public void mobileBytesAreBookedUntilWifiAndNotWhileOnIt() throws Exception {
		start();
		// The rise of 5000 is booked by the switch itself, without waiting for a sampling pass.
		counters(1000, 4000, 0);
		switchNetwork(ConnectivityManager.TYPE_WIFI);
		assertEquals(5000, binder.getTrafficUsedToday(0));
		assertEquals(ConnectivityManager.TYPE_WIFI, binder.getConnectionType());

		// This rise happens while on Wi-Fi and must not be booked. The counters still move, so the
		// service must rebase on its return to mobile.
		counters(50000, 50000, 0); // not on mobile
		switchNetwork(NetTrafficManager.TYPE_UNKNOWN);
		// Leaving Wi-Fi for an unknown type shows no toast.
		assertNull(ShadowToast.getLatestToast());
		switchNetwork(ConnectivityManager.TYPE_MOBILE);
		// Only the return to mobile shows the change toast, and only once.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(app.getString(R.string.prompt_3gchange_message),
				text(ShadowToast.getLatestToast().getView(), R.id.toast_text));
		counters(2000, 3000, 0);
		switchNetwork(ConnectivityManager.TYPE_WIFI);
		// The total is 5000 + 2000 + 3000 = 10000; the 100000 seen on Wi-Fi is left out.
		assertEquals(10000, binder.getTrafficUsedToday(0));
		assertEquals(10000, binder.getTrafficUsedThisMonth(0));
	}

	@Test
	public void onTheSecondSimEachMobileByteIsBookedOnce() throws Exception {
		// Makes subscription 2 in slot 1 the data SIM, so bookings go to SIM index 1.
		ShadowSubscriptionManager.setDefaultDataSubscriptionId(2);
		shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE))
				.setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1)
						.buildSubscriptionInfo());
		start();
		counters(1000, 4000, 0);
		waitFor(new Condition() {
			public boolean met() {
				return binder.getTrafficUsedToday(1) == 5000;
			}
		});
		// The switch books again, but the 5000 already counted by the sampling pass is not added a
		// second time.
		switchNetwork(ConnectivityManager.TYPE_WIFI);
		assertEquals(5000, binder.getTrafficUsedToday(1));
	}

	@Test
	public void aServiceCreatedAgainInTheSameProcessKeepsBooking() throws Exception {
		start();
		// The manager singleton is left in place, so the new service reuses it, as it would in the
		// same process.
		controller.destroy();
		start();
		counters(1000, 4000, 0);
		// Booking only resumes if the reused manager's sampling works for the new service.
		waitForMonthUsed(5000);
	}

	@Test
	public void connectingToMobileWhileRoamingPromptsProvinceOrInternationalRoaming() {
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		// The device is roaming, and the operator code decides which kind of roaming is reported.
		tm.setIsNetworkRoaming(true);
		tm.setNetworkOperator("46000");
		// The test starts on Wi-Fi so that the switch to mobile is what raises the roaming check.
		network(ConnectivityManager.TYPE_WIFI);
		start();
		switchNetwork(ConnectivityManager.TYPE_MOBILE);
		NotificationManager nm = notifications();
		assertTrue(binder.isOnProvinceRoaming());
		assertNotNull(shadowOf(nm).getNotification(1007));
		// Province roaming posts under one id and not under the international-roaming id.
		assertNull(shadowOf(nm).getNotification(1004));

		tm.setNetworkOperator("310260");
		switchNetwork(ConnectivityManager.TYPE_WIFI);
		// The roaming check runs again only on a fresh connection to mobile, hence the Wi-Fi
		// switch first.
		switchNetwork(ConnectivityManager.TYPE_MOBILE);
		assertTrue(binder.isOnRoaming());
		assertFalse(binder.isOnProvinceRoaming());
		assertEquals(2, extra(shadowOf(nm).getNotification(1004)));
	}

	@Test
	public void screenOnTellsTheMobileBytesUsedWhileTheScreenWasOff() {
		start();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		// 2 MB + 3 MB is used while the screen is off. The Wi-Fi switch books it before the screen
		// comes back on.
		counters(2 * MB, 3 * MB, 0);
		switchNetwork(ConnectivityManager.TYPE_WIFI);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		// The toast reports the bytes used while the screen was off, in MB: 5.0.
		assertEquals(String.format(app.getString(R.string.prompt_lock_message), 5.0f),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anAppsDaysComeBackByDateWithEachSimsBusiestDayUnderMax() {
		// Falls outside the queried range, so its larger bytes must not count towards the result.
		saveAppDay("2026-02-28", 5000, 5000);
		saveAppDay("2026-03-01", 300, 50);
		saveAppDay("2026-03-02", 100, 900);
		Map<String, AppTraffic> days = TrafficDatabase.getAppTrafficForPkgByDate(app, PKG, "2026-03-01", "2026-03-31");
		// The two days in range plus one extra "MAX" entry.
		assertEquals(3, days.size());
		assertEquals(100, days.get("2026-03-02").mobileRecord.down_flow[0]);
		// The MAX entry takes each SIM's largest day on its own: SIM 0 gives max(300, 100) = 300,
		// and SIM 1 gives max(50, 900) = 900.
		assertEquals(300, days.get("MAX").mobileRecord.down_flow[0]);
		assertEquals(900, days.get("MAX").mobileRecord.down_flow[1]);
	}

	@Test
	public void theScheduledCheckAlarmFollowsTheFrequencyAndReachesTheService() {
		// The expected alarm hours for frequency settings 100 to 103, one row per setting.
		int[][] hours = { { 21 }, { 9, 21 }, { 3, 9, 15, 21 }, { 1, 5, 9, 13, 17, 21 } };
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (int f = 0; f < hours.length; f++) {
			userConfig("AUTO_CORRECT_FREQUENCY", String.valueOf(100 + f));
			Calendar c = Calendar.getInstance();
			// Each call must replace the previous alarm, since exactly one may be scheduled.
			SendSmsReceiver.scheduleAlarm(app);

			int hour = c.get(Calendar.HOUR_OF_DAY);
			int next = -1;
			for (int h : hours[f]) {
				// The next alarm is the first listed hour strictly after the current hour. For
				// example, at 10:30 with {9, 21} it is 21:00 today.
				if (next < 0 && h > hour) {
					next = h;
				}
			}
			// With no hour left today, it is the first hour tomorrow. For example, at 22:00 with
			// {9, 21} it is 9:00 the next day.
			if (next < 0) {
				c.add(Calendar.DATE, 1);
				next = hours[f][0];
			}
			c.set(Calendar.HOUR_OF_DAY, next);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
			assertEquals("frequency " + (100 + f), 1, alarms.size());
			assertEquals("frequency " + (100 + f), c.getTimeInMillis(), alarms.get(0).triggerAtTime);
		}

		// The intent the alarm would deliver. Handing it to the receiver must start the service
		// with the send-message action.
		Intent fired = shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent();
		new SendSmsReceiver().onReceive(app, fired);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NetTrafficService.class.getName(), started.getComponent().getClassName());
		assertEquals("intent.action.sendmessage", started.getAction());
	}

	// ---- helpers

	private interface Condition {
		boolean met();
	}

	private static void waitFor(Condition condition) throws InterruptedException {
		// Allows up to 45 s, well over one 15 s sampling interval, and polls every 100 ms.
		long end = System.currentTimeMillis() + 45000;
		while (!condition.met()) {
			// Fails with this message only after the deadline; until then it keeps polling.
			assertTrue("no sampling pass in time", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	private void waitForMonthUsed(final long bytes) throws InterruptedException {
		waitFor(new Condition() {
			public boolean met() {
				return binder.getTrafficUsedThisMonth(0) == bytes;
			}
		});
	}

	private void start() {
		// Only onCreate is run, not a start command. Idling the main looper then runs whatever
		// work the creation posted.
		controller = Robolectric.buildService(NetTrafficService.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		binder = controller.get().getBinder();
	}

	/** A new process: the manager is created afresh and loads what was saved. */
	private void restart() throws Exception {
		controller.destroy();
		setStatic(NetTrafficManager.class, "sInstance", null);
		start();
	}

	/** Adds to the mobile and the app's counters (the app's bytes split up 2 : down 3). */
	private void counters(int up, int down, long appBytes) {
		// The shadows are fed running totals, so each call adds to what the service has already
		// seen.
		mobileUp += up;
		mobileDown += down;
		// The app's bytes split 2 : 3. For example, 100000 gives 40000 up and 60000 down. The down
		// side takes the remainder, so no bytes are lost to rounding.
		appUp += appBytes * 2 / 5;
		appDown += appBytes - appBytes * 2 / 5;
		ShadowTrafficStats.setMobileTxBytes(mobileUp);
		ShadowTrafficStats.setMobileRxBytes(mobileDown);
		UidTrafficStats.TX.put(UID, appUp);
		UidTrafficStats.RX.put(UID, appDown);
	}

	private void network(int type) {
		// A connected network of the given type, with roaming unset.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(info);
	}

	private void switchNetwork(int type) {
		network(type);
		// The broadcast is what makes the service react to the network now set; without it, only
		// the next sampling pass would see it.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void seedMonth(long total, long used) {
		// One month row for SIM 0: month_amound holds the total and month_used the bytes already
		// used.
		PackageUsedTraffic p = new PackageUsedTraffic(0, 0);
		p.month_amound = total;
		p.month_used = used;
		TrafficDatabase.refreshPackageUsedTrafficInMonth(app, new ArrayList<PackageUsedTraffic>(Arrays.asList(p)), 0);
	}

	private void seedApp(long bytes) {
		AppTraffic at = new AppTraffic(PKG, UID);
		// The seeded bytes are the app's SIM 0 mobile download, so appBytes reads them back as the
		// whole.
		at.mobileRecord.down_flow[0] = bytes;
		TrafficDatabase.updateAppTrafficData(app, Arrays.asList(at), Arrays.asList(new AppTraffic(PKG, UID)));
	}

	private void saveAppDay(String day, long sim0, long sim1) {
		AppTraffic at = new AppTraffic(PKG, UID);
		at.mobileRecord.down_flow[0] = sim0;
		at.mobileRecord.down_flow[1] = sim1;
		// One row for the given date, with separate download figures for SIM 0 and SIM 1.
		TrafficDatabase.updateOrInsertAppTrafficDayData(app, Arrays.asList(at), day);
	}

	private void recordDate(String date) {
		// The stored date of the last record; start() compares it with today to detect a new day.
		app.getSharedPreferences("setting_preferences", 0).edit().putString("RECORD_DATE", date).commit();
	}

	private void accountDay(int day) {
		// The account day for SIM 0, stored as an int, unlike the user_config strings written by
		// userConfig.
		app.getSharedPreferences("user_config", 0).edit().putInt("CURRENT_DAY_ACCOUNT_0", day).commit();
	}

	private void userConfig(String key, String value) {
		app.getSharedPreferences("user_config", 0).edit().putString(key, value).commit();
	}

	/**
	 * Now shifted by whole days and formatted as yyyy-MM-dd HH:mm:ss, the form the date keys above
	 * take.
	 */
	private static String dateTime(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static int extra(Notification n) {
		assertNotNull(n);
		// Reads the action extra from the intent the notification opens, and gives −1 when the
		// extra is absent.
		return shadowOf(n.contentIntent).getSavedIntent().getIntExtra("intent_name_notification_action", -1);
	}

	private static AppTraffic find(List<AppTraffic> apps) {
		// Finds the app by an instance built from the package name alone, so it relies on
		// AppTraffic equality matching by package. A missing app makes indexOf give −1, and get
		// then throws.
		return apps.get(apps.indexOf(new AppTraffic(PKG)));
	}

	private static long appBytes(List<AppTraffic> apps) {
		AppTraffic at = find(apps);
		// SIM 0 mobile up plus down.
		return at.mobileRecord.up_flow[0] + at.mobileRecord.down_flow[0];
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		// A null target, because these are static fields.
		f.set(null, value);
	}
}
