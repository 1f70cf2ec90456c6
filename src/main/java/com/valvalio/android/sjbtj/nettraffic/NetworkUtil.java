/*
 * Static helpers for the traffic service. They map telephony subtypes to names, read the active
 * network's type and subtype from ConnectivityManager, format the current time and pass float
 * rounding to AppUtils.
 */
package com.valvalio.android.sjbtj.nettraffic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.AppUtils;

/**
 * Network names and types, the current date and number rounding for the traffic service.
 */
public class NetworkUtil {

	/** The name of a TelephonyManager.NETWORK_TYPE_* value. */
	public static String getNetworkName(int subType) {
		// Subtypes not listed here give UNKNOWN.
		switch (subType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return "GPRS";
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return "EDGE";
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return "UMTS";
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return "CDMA";
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			return "EVDO_0";
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			return "EVDO_A";
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return "1xRTT";
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			return "HSDPA";
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			return "HSUPA";
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return "HSPA";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "LTE";
		default:
			return "UNKNOWN";
		}
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated the same as having no active network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** ConnectivityManager.TYPE_* of the connected network, -1 when none. */
	public static int getCurrentConnectionType(Context context) {
		NetworkInfo info = activeNetwork(context);
		// A network that exists but is still connecting also reports -1, so callers see only
		// usable connections.
		return info != null && info.isConnected() ? info.getType() : -1;
	}

	public static int getCurrentConnectionSubType(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Follows the same -1 rule as the type, so the two values agree on whether a connection
		// exists.
		return info != null && info.isConnected() ? info.getSubtype() : -1;
	}

	/** Now as "yyyy-MM-dd HH:mm:ss" (19 characters). */
	public static String getCurrentDate() {
		// A new formatter on each call avoids sharing a SimpleDateFormat, which is not
		// thread-safe; it uses the default locale and time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static float getFloatFormate(float value, int digits) {
		return AppUtils.getFloatFormate(value, digits);
	}
}
