/*
 * Static logging wrapper that forwards to Android Log at the matching level, or to System.out for
 * print, when the public flag logEnabled is set. printThrowable is gated separately by
 * traceEnabled. Both flags are mutable public statics that any code can switch at run time, and
 * the private constructor prevents instances.
 */
package unnamed;

import android.util.Log;

public class DebugLog {

    public static boolean logEnabled = true;
    public static boolean traceEnabled = true;

    private DebugLog() {
    }

    /**
     * Uses System.out.print, which adds no line break, so callers must include their own newline.
     */
    public static void print(String msg) {
        if (logEnabled) {
            System.out.print(msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (logEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (logEnabled) {
            Log.e(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (logEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (logEnabled) {
            Log.w(tag, msg);
        }
    }

    public static void verbose(String tag, String msg) {
        if (logEnabled) {
            Log.v(tag, msg);
        }
    }

    public static void printThrowable(Throwable throwable) {
        if (traceEnabled) {
            throwable.printStackTrace();
        }
    }

}
