/*
 * Hosts the sliding menu and one page fragment at a time, switching pages by menu tag through
 * MenuFragments. It binds to NetTrafficService and hands the binder to the current page on connect
 * and on every UI-update broadcast from the service. handleIntent routes launch and notification
 * intents to a menu page, a detail activity or a dialog. The time the message page was last opened
 * is kept in preferences, so the menu can show how many event-log entries are newer.
 */
package com.valvalio.android.sjbtj;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.slidingmenu.lib.SlidingMenu;
import com.valvalio.android.sjbtj.nettraffic.NetTrafficService;
import com.valvalio.android.sjbtj.ui.DensityUtil;

import unnamed.AppConstants;
import unnamed.EventLogger;
import unnamed.ProductInfo;

/**
 * The main screen: the side menu around the page container, the pages switched by menu tag, and
 * the service's binder handed to the pages that use it.
 */
public class MainActivity extends FragmentActivity implements ServiceConnection {

	/**
	 * A private preferences file and key holding the time, in milliseconds, when the message page
	 * was last opened. switchPageFragment writes it and getNumUnReadMessage reads it.
	 */
	private static final String PREFS_MESSAGE = "message_page";
	private static final String KEY_MESSAGE_OPENED = "last_opened";

	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected, so any reader must
	 * check it.
	 */
	public NetTrafficService.NetTrafficBinder serviceBinder;

	private MainSlidingMenu mMenu;

	private Fragment currentPage;

	/**
	 * A calibration was saved (TrafficChecker, SmsParseResultReceiver): the page shows the new
	 * figures.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast's contents are not read; it only makes the current page receive the
			// binder again.
			handBinderToPage();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Pages are rebuilt from the menu, not restored.
		super.onCreate(null);
		setContentView(R.layout.activity_main);
		mMenu = new MainSlidingMenu(this);
		mMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		// Binding is asynchronous, so the home page switched in below is usually created before
		// the binder exists and receives it later through handBinderToPage.
		bindService(new Intent(this, NetTrafficService.class), this, Context.BIND_AUTO_CREATE);
		registerReceiver(updateReceiver, new IntentFilter(NetTrafficService.ACTION_SHOW_NOTIFICATION_UPDATE_UI));
		// The home page is always shown first. handleIntent may then select another menu row,
		// replacing it.
		switchPageFragment(HomePageFragment.TAG);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this newer intent from now on instead of the launch
		// intent.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMenu.setUserAtt();
	}

	@Override
	protected void onDestroy() {
		// The receiver and the binding are both released here, mirroring their registration in
		// onCreate.
		unregisterReceiver(updateReceiver);
		unbindService(this);
		super.onDestroy();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		serviceBinder = (NetTrafficService.NetTrafficBinder) service;
		handBinderToPage();
	}

	/** A page made before the binder arrived gets it now; one made later takes serviceBinder. */
	private void handBinderToPage() {
		// Fragment transactions commit asynchronously, so a page just switched in may not have its
		// view yet; the getView check skips such a page.
		if (serviceBinder != null && currentPage instanceof BinderChangeListener && currentPage.getView() != null) {
			((BinderChangeListener) currentPage).onBinderChange(serviceBinder);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		serviceBinder = null;
	}

	/**
	 * Opens the start page the intent names, then what a tapped notification names.
	 */
	private void handleIntent(Intent intent) {
		String startPage = intent.getStringExtra(AppConstants.EXTRA_START_PAGE);
		// A tag with no menu row (position -1) is ignored, so an unknown start page leaves the
		// home page in place.
		if (startPage != null && MenuFragments.getFragmentPositionInMenu(startPage) != -1) {
			mMenu.selectMenuByTag(startPage);
		}
		int action = intent.getIntExtra(AppConstants.EXTRA_NOTIFICATION_ACTION, 0);
		// Consumed once, so a recreated activity does not act on it again.
		intent.removeExtra(AppConstants.EXTRA_NOTIFICATION_ACTION);
		// A missing extra reads as 0, which matches no case, so a plain launch does nothing more
		// here.
		switch (action) {
		case 1:
			mMenu.selectMenuByTag("BoltonFragment");
			break;
		case 3:
		case 4:
		case 7:
			// Each of these actions opens the traffic details with changepage "0", which
			// TrafficDetailsActivity maps to its first tab.
			Intent details = new Intent(this, TrafficDetailsActivity.class);
			details.putExtra("changepage", "0");
			startActivity(details);
			break;
		case 5:
			Intent apps = new Intent(this, FlowEstimateActivity.class);
			apps.putExtra(FlowEstimateActivity.SORT_TYPE_EXTRA, FlowEstimateActivity.SORT_TYPE_TOTAL);
			startActivity(apps);
			break;
		case 6:
			showBindActivity(6);
			break;
		case 8:
			// The product arrives serialized in the notification intent and is offered in
			// auto-order mode with no listener.
			ProductInfo product = (ProductInfo) intent
					.getSerializableExtra(AppConstants.EXTRA_NOTIFICATION_PROMPT_AUTOORDER_PRODUCT);
			new BoltonOrderDialog(this, product, BoltonOrderDialog.MODE_AUTO_ORDER, null)
					.showDialogOrderBoltonPackage();
			break;
		case 9:
			showNotice(intent.getStringExtra("CARRIER_NOTIFY_SMS"));
			break;
		case 10:
			showNotice(intent.getStringExtra("NOTIFY_CONTENT"));
			break;
		}
	}

	private void showNotice(String text) {
		DensityUtil.showYesNoAlertDialog(this, getString(R.string.notification_title), text,
				getString(R.string.button_ok), null, null, null);
	}

	/**
	 * Always creates a new fragment, even for the tag already shown, and keeps it in currentPage
	 * so later binder hand-offs reach it.
	 */
	public void switchPageFragment(String tag) {
		currentPage = MenuFragments.newFragment(tag);
		// Pages are not restored (onCreate), so a switch from onNewIntent, after the state was
		// saved, loses nothing.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_page_container, currentPage, tag).commitAllowingStateLoss();
		// Opening the message page stores the current time as the last-opened time and clears the
		// menu badge. getNumUnReadMessage then counts only entries logged after this moment.
		if ("MessageFragment".equals(tag)) {
			getSharedPreferences(PREFS_MESSAGE, Context.MODE_PRIVATE).edit()
					.putLong(KEY_MESSAGE_OPENED, System.currentTimeMillis()).commit();
			mMenu.setMessageCount(0);
		}
	}

	public void toggleMenu() {
		mMenu.toggle();
	}

	public MainSlidingMenu getmMenu() {
		return mMenu;
	}

	/**
	 * Event-log entries added since the message page was last opened.
	 */
	public int getNumUnReadMessage() {
		// Before the message page has ever been opened, the stored time defaults to 0, which is
		// the cutoff passed to countSince.
		return new EventLogger(this).countSince(getSharedPreferences(PREFS_MESSAGE, Context.MODE_PRIVATE).getLong(KEY_MESSAGE_OPENED, 0));
	}

	/**
	 * Opens the bind page; from tells it which screen asked.
	 */
	public void showBindActivity(int from) {
		Intent intent = new Intent(this, BindActivity.class);
		intent.putExtra(AppConstants.EXTRA_FROM, from);
		startActivity(intent);
	}
}
