/* Stand-in for the analytics SDK: records the calls it is handed (no data leaves the device). */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {
    /** The calls received, newest last, e.g. "onEvent:flow_limit". */
    public static final List<String> events = new ArrayList<String>();

    public static void onResume(Context context) {
        events.add("onResume:" + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        events.add("onPause:" + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId) {
        events.add("onEvent:" + eventId);
    }

    public static void onPageStart(String page) {
        events.add("onPageStart:" + page);
    }

    public static void onPageEnd(String page) {
        events.add("onPageEnd:" + page);
    }
}
