/*
 * Builds a fresh table on each call. It asks TelephonyManager for the slot count, reads each
 * slot's IMSI through that slot's own subscription, and falls back to the default subscriber when
 * no slot yields one.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

/**
 * The SIM table read from the telephony services: imsis holds one IMSI per SIM index (two
 * entries, "" where no card or where it cannot be read), slots the slot number of each of the
 * phone's slots (one entry on a single-SIM phone).
 */
public class SimInfo {
	private static final int MAX_SIMS = 2;

	public String[] imsis = new String[] { "", "" };
	/**
	 * With no telephony service, load returns early and these defaults stand: one slot, no IMSIs.
	 */
	public int[] slots = new int[] { 1 };

	private SimInfo() {
	}

	/** Reads the cards afresh on each call, so a changed card is seen. */
	public static SimInfo getInstance(Context context) {
		SimInfo info = new SimInfo();
		info.load(context);
		return info;
	}

	private void load(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return;
		}
		int count = 1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The slot count is kept within 1..2, matching the two imsis entries: a count of 0
			// gives 1 and a count of 3 gives 2.
			count = Math.max(1, Math.min(MAX_SIMS, tm.getPhoneCount()));
		}
		slots = new int[count];
		for (int i = 0; i < count; i++) {
			slots[i] = i + 1;
		}
		boolean found = false;
		// createForSubscriptionId needs API 24, hence the N check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				SubscriptionManager sm = SubscriptionManager.from(context);
				for (int i = 0; i < count; i++) {
					SubscriptionInfo sub = sm.getActiveSubscriptionInfoForSimSlotIndex(i);
					// An empty slot has no subscription and keeps "".
					TelephonyManager subTm = sub == null ? null : tm.createForSubscriptionId(sub.getSubscriptionId());
					if (subTm != null) {
						imsis[i] = readImsi(subTm);
						found = true;
					}
				}
			} catch (SecurityException e) {
				DebugLog.printThrowable(e);
			}
		}
		// Without per-slot subscriptions the default card is the first.
		if (!found) {
			imsis[0] = readImsi(tm);
		}
	}

	private static String readImsi(TelephonyManager tm) {
		try {
			// A null or refused read becomes "", so callers can test with isEmpty and never meet
			// null.
			String imsi = tm.getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (SecurityException e) {
			return "";
		}
	}
}
