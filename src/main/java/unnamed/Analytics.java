/*
 * Passes the app's lifecycle, page and event calls straight to MobclickAgent, so screens reach the
 * analytics SDK only through this class. onEnvent forwards to onEvent.
 */
package unnamed;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * The app's analytics calls, handed to the analytics SDK (a stand-in in this build).
 */
public class Analytics {

	public static void onResume(Context context) {
		MobclickAgent.onResume(context);
	}

	public static void onPause(Context context) {
		MobclickAgent.onPause(context);
	}

	public static void onEnvent(Context context, String eventId) {
		MobclickAgent.onEvent(context, eventId);
	}

	public static void onPageStart(String page) {
		MobclickAgent.onPageStart(page);
	}

	public static void onPageEnd(String page) {
		MobclickAgent.onPageEnd(page);
	}
}
