/*
 * Process-wide singleton that keeps float windows by id, creates each one on first add and passes
 * show, hide and remove calls to it. A Handler runs a polling loop for the desktop-only mode.
 * Every second, MSG_CHECK_HOME checks whether the foreground task belongs to a home-screen app,
 * shows or hides the traffic panel to match, then reschedules itself. removeFloatWindow and
 * showEveryWhere cancel the loop.
 */
package com.valvalio.android.sjbtj.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FloatWindowManager {

	/**
	 * Holds the Context from the first getInstance call; contexts passed to later calls are
	 * ignored.
	 */
	private static FloatWindowManager instance;

	private static final int MSG_CHECK_HOME = 1;
	private final long checkInterval = 1000;

	private Context context;
	private Map<String, FloatWindow> windows;
	private ActivityManager activityManager;

	private FloatWindowManager(Context context) {
		this.context = context;
		this.windows = new HashMap<String, FloatWindow>();
	}

	public static synchronized FloatWindowManager getInstance(Context context) {
		if (instance == null) {
			instance = new FloatWindowManager(context);
		}
		return instance;
	}

	/**
	 * 添加浮动窗口
	 * 
	 * @param id
	 *            窗口id，每一个窗口有一个唯一的id，根据实际需要定就可以了
	 */
	public void addFloatWindow(String id) {
		FloatWindow window = windows.get(id);
		if (window == null) {
			// createWindow knows only the "FloatWindowTrafficPanel" id and yields null for any
			// other.
			window = createWindow(id);
			windows.put(id, window);
		}
		window.show();
	}

	/**
	 * 隐藏悬浮窗口
	 */
	public void dismissFloatWindow(String id) {
		FloatWindow window = windows.get(id);
		if (window != null) {
			window.dismiss();
		}
	}

	/**
	 * 移除悬浮窗口
	 */
	public void removeFloatWindow(String id) {
		FloatWindow window = windows.get(id);
		if (window != null) {
			window.remove();
			windows.remove(id);
			// Cancels any pending home check so the loop stops once the window is gone.
			handler.removeMessages(MSG_CHECK_HOME);
		}
	}

	public void showOnlyOnDesktop(String id) {
		FloatWindow window = windows.get(id);
		if (window != null) {
			// Starts the polling loop; the handler keeps it going by rescheduling itself.
			handler.sendEmptyMessage(MSG_CHECK_HOME);
		}
	}

	public void showEveryWhere(String id) {
		FloatWindow window = windows.get(id);
		if (window != null) {
			handler.removeMessages(MSG_CHECK_HOME);
			// Shows the panel again, because the loop may have left it hidden.
			addFloatWindow("FloatWindowTrafficPanel");
		}
	}

	private final FloatWindow createWindow(String id) {
		if ("FloatWindowTrafficPanel".equals(id)) {
			return new FloatWindowTrafficPanel(context, this);
		}
		return null;
	}

	/**
	 * 判断是否Home
	 * 
	 * @return true 是，否则false
	 */
	private boolean isHomeScreen() {
		// Collects the packages of every activity that answers the HOME intent, meaning the
		// installed launchers.
		List<String> names = new ArrayList<String>();
		PackageManager packageManager = context.getPackageManager();

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : resolveInfo) {
			names.add(ri.activityInfo.packageName);
		}

		if (activityManager == null) {
			activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
		}

		// Counts as home when no task information is available.
		boolean isHome = true;
		List<ActivityManager.RunningTaskInfo> rti = activityManager
				.getRunningTasks(1);
		if (rti != null && rti.size() > 0) {
			isHome = names.contains(rti.get(0).topActivity.getPackageName());
		}
		return isHome;
	}

	/**
	 * The Handler is created with the manager, so it runs on the Looper of the thread that builds
	 * the instance.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHECK_HOME:
				if (isHomeScreen()) {
					addFloatWindow("FloatWindowTrafficPanel");
				} else {
					dismissFloatWindow("FloatWindowTrafficPanel");
				}
				// Each check posts the next one a second later, which keeps the loop running until
				// its messages are removed.
				handler.sendEmptyMessageDelayed(MSG_CHECK_HOME, checkInterval);
				break;

			default:
				break;
			}
		};
	};

}
