/*
 * Walks the app on a bound SIM: it waits until the home total leaves "0.0", then opens the menu,
 * lets an event raise the menu badge, and visits the details tabs, the app ranking, the user
 * centre and its share dialog. Each step draws the current window into a PNG through shot, which
 * first idles 500 ms so animations settle. The @Config qualifiers fix the window size, so every
 * image has the same dimensions. main runs the class through JUnitCore outside Maven and exits
 * with the result.
 */
package com.valvalio.android.sjbtj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valvalio.android.sjbtj.nettraffic.TrafficData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import unnamed.EventLogger;

/**
 * The launcher: starts the server stand-in on a free loopback port with the setting pointed at
 * it, runs SplashActivity under Robolectric through to the home page with the service running,
 * and writes a PNG of each main screen under target/screenshots. Not part of the normal test run
 * (its name matches none of surefire's includes); run with
 *   mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

	@After
	public void tearDown() {
		// Runs even when launch fails midway, so the service and the server port are always
		// released.
		AppRun.stop();
	}

	@Test
	public void launch() throws Exception {
		AppRun.prepare(true);
		ActivityController<MainActivity> front = AppRun.start();
		final MainActivity main = front.get();
		// the first check on the home page calibrates the month through the server
		AppRun.await(new AppRun.Condition() {
			public boolean done() {
				return !"0.0".equals(((TextView) main.findViewById(R.id.textview_total)).getText().toString());
			}
		});
		shot(main, "home");
		main.toggleMenu();
		idle(500);
		shot(main, "menu_open");
		main.toggleMenu();
		idle(500);
		// an event logged while the screen is away shows as unread when it is back in front
		new EventLogger(main).logEvent(2, "今日已用流量超过10.00MB", null);
		front.pause().resume();
		main.toggleMenu();
		idle(500);
		shot(main, "menu_badge");
		main.toggleMenu();
		idle(500);

		main.findViewById(R.id.surfaceview_bottle).performClick();
		TrafficDetailsActivity details = AppRun.next(main);
		shot(details, "details_packages");
		details.findViewById(R.id.rb_tab_cost).performClick();
		// Each tab gets 3 s of looper time before its shot, so what it loads is drawn.
		idle(3000);
		shot(details, "details_cost");
		details.findViewById(R.id.rb_tab_history).performClick();
		idle(3000);
		shot(details, "details_history");

		// Putting 3 MB (3 * 1024 * 1024 bytes) in the first down_flow slot of the installed app's
		// record gives the ranking a row to draw.
		for (TrafficData.AppTraffic app : AppRun.service.get().getBinder().getAppTraffics()) {
			if (AppRun.APP_PACKAGE.equals(app.packageName)) {
				app.mobileRecord.down_flow[0] = 3 * 1024 * 1024;
			}
		}
		main.findViewById(R.id.relativelayout_used).performClick();
		shot(AppRun.next(main), "app_ranking");

		main.getmMenu().selectMenuByTag(UserCenterFragment.TAG);
		idle(1000);
		shot(main, "user_centre");
		main.findViewById(R.id.bt_usercenter_share).performClick();
		// The share dialog has its own window, so its decor view is drawn instead of the
		// activity's.
		shot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "share_dialog");
		System.out.println("LAUNCH OK: screenshots in " + new File("target/screenshots").getAbsolutePath());
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void shot(Activity activity, String name) throws Exception {
		shot(activity.getWindow().getDecorView(), name);
	}

	private static void shot(View decor, String name) throws Exception {
		idle(500);
		// The bitmap takes the laid-out size of the decor view. At w360dp-h640dp and xhdpi (2x),
		// that is 720 by 1280 pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File out = new File("target/screenshots/" + name + ".png");
		// Creates target/screenshots the first time it is needed.
		out.getParentFile().mkdirs();
		OutputStream os = new FileOutputStream(out);
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		System.out.println("screenshot " + out.getPath());
	}

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launch.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit code is 0 only when every test passed; each failure's trace is printed first.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
