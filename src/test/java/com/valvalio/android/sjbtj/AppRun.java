/*
 * Shared start-up for the launcher and the screen tests, driven in the order prepare, start, then
 * stop, with next and await used in between. prepare resets the app's singletons by reflection,
 * shapes the Robolectric phone and points the server setting at a freshly started MappServer.
 * start walks SplashActivity through to MainActivity with the real NetTrafficService wired in.
 * stop tears down the service and the server. All state sits in static fields that start reads
 * after prepare has set them, so only one run can be live at a time.
 */
package com.valvalio.android.sjbtj;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.valvalio.android.sjbtj.db.TrafficDatabase;
import com.valvalio.android.sjbtj.nettraffic.NetTrafficService;
import com.valvalio.android.sjbtj.nettraffic.TrafficChecker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;

import server.MappServer;
import unnamed.AppPrefs;
import unnamed.DataCache;
import unnamed.DataUploader;
import unnamed.UserConfig;
import unnamed.UserInfoManager;

/**
 * Starts the app as a phone would, for the launcher and the screen tests: the server stand-in on
 * a free loopback port with the setting pointed at it, a SIM (bound to an account of the
 * stand-in's data when asked), one installed app, mobile data on, then SplashActivity, the
 * service it starts (its binder handed to the activities that bind it) and MainActivity.
 */
public class AppRun {
	/**
	 * Given to the shadow TelephonyManager as the subscriber id, and used as the key under which
	 * prepare stores the bound number and bind flag in UserConfig.
	 */
	static final String IMSI = "460001234567890";
	static final String MDN = "13800000001";
	/**
	 * The one package prepare installs; tests find its AppTraffic record by this name.
	 */
	static final String APP_PACKAGE = "com.example.browser";

	static Application app;
	/**
	 * Set by start and cleared by stop; tests reach the service's binder through it.
	 */
	static ServiceController<NetTrafficService> service;

	/** The server, the SIM and the phone's state; the app's singletons start afresh. */
	public static void prepare(boolean bound) throws Exception {
		// Nulling each listed class's static field of its own type makes the app build fresh
		// objects against this test's Application instead of one left over from an earlier test.
		// NetTrafficManager is named by string rather than by a class literal.
		for (Class<?> type : new Class<?>[] { AppPrefs.class, DataCache.class, DataUploader.class,
				TrafficChecker.class, TrafficDatabase.class,
				Class.forName("com.valvalio.android.sjbtj.nettraffic.NetTrafficManager") }) {
			for (Field field : type.getDeclaredFields()) {
				// Only static fields typed exactly as their own class are cleared; every other
				// static keeps its value between tests.
				if (field.getType() == type && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		// Zeroed so that no refresh time carries over from an earlier test.
		Field refresh = UserInfoManager.class.getDeclaredField("lastRefreshTime");
		refresh.setAccessible(true);
		refresh.set(null, 0L);
		app = RuntimeEnvironment.getApplication();
		// The permission is granted before the subscriber id is set, since Android guards reading
		// that id with READ_PHONE_STATE.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(IMSI);
		PackageInfo pi = new PackageInfo();
		pi.packageName = APP_PACKAGE;
		pi.requestedPermissions = new String[] { Manifest.permission.INTERNET };
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = APP_PACKAGE;
		pi.applicationInfo.uid = 10123;
		pi.applicationInfo.nonLocalizedLabel = "Browser";
		shadowOf(app.getPackageManager()).installPackage(pi);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is a connected TYPE_MOBILE one, so any check of the connection type
		// sees mobile data on.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		UserConfig config = UserConfig.getInstance(app);
		config.setServerAddr("http://127.0.0.1:" + MappServer.start(0) + "/mapp");
		// With bound false, the SIM has neither a number nor a bind flag, which the unbound tests
		// rely on.
		if (bound) {
			config.setUserMDN(IMSI, MDN);
			config.setUserBind(IMSI, true);
		}
	}

	/** SplashActivity through to MainActivity with the service running. */
	static ActivityController<MainActivity> start() {
		// setup takes Splash through create, start and resume. The service intent Splash sent is
		// then popped off the application's queue.
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent serviceIntent = shadowOf(app).getNextStartedService();
		// The service is built from Splash's own intent, then given one start command with flags 0
		// and start id 1.
		service = Robolectric.buildService(NetTrafficService.class, serviceIntent).create().startCommand(0, 1);
		// Without this registration the shadow's bindService hands out no binder. With it,
		// MainActivity and every later activity bind to this same running service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetTrafficService.class),
				service.get().getBinder());
		// MainActivity is built from the intent Splash started, so it sees the same extras.
		return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
	}

	/** The activity that the given one started last, made and shown. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws Exception {
		// getNextStartedActivity removes the intent it returns. A second next for the same start
		// therefore gets null and fails on getComponent.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The cast to T is unchecked, so a wrong T at the call site fails only when the caller
		// assigns the result.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void stop() {
		// The null check lets stop run from tearDown even when start never ran or threw.
		if (service != null) {
			service.destroy();
			service = null;
		}
		MappServer.stop();
	}

	public interface Condition {
		boolean done();
	}

	/** Runs the main looper until the condition holds (server replies come from other threads). */
	public static void await(Condition condition) throws Exception {
		// The deadline is 15 s. Each pass drains the main looper, then sleeps 10 ms so that server
		// threads can post their results.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.done()) {
			// Once the deadline passes, the test fails with the message "timed out".
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
