/*
 * Static helpers: one reports whether the active network is connected, the other switches mobile
 * data through the public telephony call or, on older systems, a non-public method reached by
 * reflection.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

/**
 * Network state and the mobile-data switch.
 */
public class NetUtils {

	public static boolean isAvailableNet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service and no active network both report false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Turns mobile data on or off through TelephonyManager's setDataEnabled (API 26 and up), else
	 * ConnectivityManager's setMobileDataEnabled. Where the system refuses, the exception goes to
	 * the caller.
	 */
	public static void setMobileDataEnabled(Context context, boolean enabled) throws Exception {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(enabled);
			return;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getDeclaredMethod throws NoSuchMethodException where the method is absent, setAccessible
		// lets a non-public method be called, and invoke wraps any failure of the call in
		// InvocationTargetException.
		Method method = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
		method.setAccessible(true);
		method.invoke(cm, enabled);
	}
}
