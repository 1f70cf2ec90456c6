/*
 * Opens a menu page by tag from any activity. When the caller is itself the named class, it is
 * cast to MainActivity and selects the row in place. Otherwise the named activity is started with
 * the tag as its start page.
 */
package com.valvalio.android.sjbtj;

import android.app.Activity;
import android.content.Intent;

import unnamed.AppConstants;

/**
 * Opens a menu page by tag: in place when the activity is the one named, else by starting that
 * activity with the tag as its start page.
 */
public class PageNavigator {

	public static void startFragmentOrActivityByTag(Activity activity, String activityClass, String tag) {
		if (activity.getClass().getName().equals(activityClass)) {
			((MainActivity) activity).getmMenu().selectMenuByTag(tag);
		} else {
			Intent intent = new Intent();
			intent.setClassName(activity, activityClass);
			intent.putExtra(AppConstants.EXTRA_START_PAGE, tag);
			activity.startActivity(intent);
		}
	}
}
