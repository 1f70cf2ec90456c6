package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Method;

/**
 * Network state and the mobile-data switch.
 */
public class NetUtils {

	public static boolean isAvailableNet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Turns mobile data on or off through ConnectivityManager's setMobileDataEnabled. Where the
	 * system does not offer it, or refuses, the exception goes to the caller.
	 */
	public static void setMobileDataEnabled(Context context, boolean enabled) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Method method = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
		method.setAccessible(true);
		method.invoke(cm, enabled);
	}
}
