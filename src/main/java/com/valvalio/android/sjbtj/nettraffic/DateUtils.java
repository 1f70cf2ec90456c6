/*
 * Formats the current time and byte counts for display. The date comes from NetworkUtil, and
 * amounts are divided by the AppConstants unit sizes and printed with two decimals.
 */
package com.valvalio.android.sjbtj.nettraffic;

import java.util.Locale;

import unnamed.AppConstants;

/**
 * The current date and traffic amounts as text.
 */
public class DateUtils {

	/** Now as "yyyy-MM-dd HH:mm:ss". */
	public static String getCurrentDate() {
		return NetworkUtil.getCurrentDate();
	}

	/** Bytes in the largest fitting unit: "512B", "1.50KB", "2.00MB", "1.25GB". */
	public static String getTrafficShowMessage(long bytes) {
		// Below one KB the raw count is printed without decimals.
		if (bytes < AppConstants.BYTES_PER_KB) {
			return bytes + AppConstants.UNIT_LABEL_B;
		} else if (bytes < AppConstants.BYTES_PER_MB) {
			return format(bytes, AppConstants.BYTES_PER_KB, AppConstants.UNIT_LABEL_KB);
		} else if (bytes < AppConstants.BYTES_PER_GB) {
			return format(bytes, AppConstants.BYTES_PER_MB, AppConstants.UNIT_LABEL_MB);
		}
		return format(bytes, AppConstants.BYTES_PER_GB, AppConstants.UNIT_LABEL_GB);
	}

	/** Bytes in MB: "0.50MB". */
	public static String getTrafficShowMessageM(long bytes) {
		return format(bytes, AppConstants.BYTES_PER_MB, AppConstants.UNIT_LABEL_MB);
	}

	private static String format(long bytes, long unit, String label) {
		// Locale.US keeps the decimal point a dot whatever the device language; with a 1024-byte
		// unit, 1536 bytes prints 1.50 followed by the label.
		return String.format(Locale.US, "%.2f%s", bytes / (double) unit, label);
	}
}
