/*
 * Starts the traffic service with one day of stored usage. It then checks three things: the
 * service adds a floating panel to the window manager showing today's total, a tap on that panel
 * starts MainActivity, and destroying the service leaves no bound service connections. The static
 * singletons of the float window manager, the traffic database and the traffic manager are cleared
 * before and after each test, so no instance built by another test reaches the service.
 */
package com.valvalio.android.sjbtj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.valvalio.android.sjbtj.MainActivity;
import com.valvalio.android.sjbtj.R;
import com.valvalio.android.sjbtj.db.TrafficDatabase;
import com.valvalio.android.sjbtj.nettraffic.NetTrafficService;
import com.valvalio.android.sjbtj.nettraffic.NetworkUtil;
import com.valvalio.android.sjbtj.nettraffic.TrafficData.FlowRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;

/** J10: the service, with the shipped settings, shows the floating panel. */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {

	/**
	 * Kept in a field so tearDown can destroy a service that a failed assertion left running; the
	 * test nulls it after its own destroy so the service is not destroyed twice.
	 */
	private ServiceController<NetTrafficService> controller;

	@Before
	public void setUp() throws Exception {
		resetSingletons();
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			controller.destroy();
		}
		resetSingletons();
	}

	@Test
	public void theServiceShowsTheFloatingPanelWithTodaysUseAndATapOpensTheApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SparseArray<FlowRecord> today = new SparseArray<FlowRecord>();
		// 3000 and 7000 stored under index 0 add up to the 10000 bytes asserted through the
		// binder, and the panel shows them as 9.8KB (10000 / 1024 ≈ 9.77).
		today.put(0, new FlowRecord(3000, 7000));
		TrafficDatabase.updateOrInsertNetTrafficDataForDay(app, today, NetworkUtil.getCurrentDate());

		controller = Robolectric.buildService(NetTrafficService.class).create();
		NetTrafficService service = controller.get();
		assertEquals(10000, service.getBinder().getTrafficUsedToday(0));
		// Runs one second of posted main-looper work, so anything the service scheduled on the
		// main thread has run before the window views are searched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		View panel = null;
		WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		// The panel is the view added to the window manager that contains the today label; if none
		// matches, panel stays null and the next line fails with a NullPointerException.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (v.findViewById(R.id.float_panel_today) != null) {
				panel = v;
			}
		}
		assertTrue(panel.isAttachedToWindow());
		assertEquals("今日 9.8KB", ((TextView) panel.findViewById(R.id.float_panel_today)).getText().toString());

		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point and time make a tap without movement.
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(MainActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		controller.destroy();
		controller = null;
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	/**
	 * On each of the three classes, clears every static field whose type is the declaring class
	 * itself, which is the cached singleton; other static fields keep their values. The traffic
	 * manager is loaded by name through Class.forName rather than as a class literal.
	 */
	private static void resetSingletons() throws Exception {
		for (Class<?> type : new Class<?>[] { FloatWindowManager.class, TrafficDatabase.class,
				Class.forName("com.valvalio.android.sjbtj.nettraffic.NetTrafficManager") }) {
			for (Field field : type.getDeclaredFields()) {
				if (field.getType() == type && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
	}
}
