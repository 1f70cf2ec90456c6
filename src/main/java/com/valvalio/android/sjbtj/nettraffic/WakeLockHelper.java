/*
 * Keeps one partial wake lock in a static field shared by every caller. Acquire creates and takes
 * a lock only when none is held. Release frees it and clears the field.
 */
package com.valvalio.android.sjbtj.nettraffic;

import android.content.Context;
import android.os.PowerManager;

class WakeLockHelper {
    public static final String WAKE_LOCK_TAG = "AlarmAlertWakeLock";

    private static PowerManager.WakeLock wakeLock;

    /**
     * Acquire the wakelock.
     * 
     * @param context
     */
    static void acquireWakeLock(Context context) {
        if (null == wakeLock) {
            PowerManager manager = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    WAKE_LOCK_TAG);

            // Acquired with no timeout, so the CPU stays awake until releaseWakeLock runs.
            wakeLock.acquire();
        }
    }

    /**
     * Release the wakelock.
     */
    static void releaseWakeLock() {
        // The null check makes a release without a held lock, or a repeated release, do nothing.
        if (null != wakeLock) {
            wakeLock.release();

            wakeLock = null;
        }
    }
}
