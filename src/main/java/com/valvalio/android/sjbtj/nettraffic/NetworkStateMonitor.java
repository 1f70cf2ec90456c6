/*
 * Tracks the active connection, the screen state and package installs through one broadcast
 * receiver. Each change goes to the NetTrafficManager given by setNetTrafficManager, and the
 * monitor raises TrafficPromptManager prompts. A connectivity event refreshes type and subtype and
 * reports both to the manager. Only a real change of type fires the Wi-Fi-lost, mobile, roaming or
 * province-roaming prompts. Screen events bracket a mobile byte count, so the screen-on prompt
 * gets the bytes used while the screen was off. The receiver stays registered from the constructor
 * until clear(); events that arrive before the manager is set only update local state.
 */
package com.valvalio.android.sjbtj.nettraffic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.valvalio.android.sjbtj.nettraffic.settings.SettingPreferences;

import java.util.Calendar;

import unnamed.SimInfo;
import unnamed.UserConfig;

/**
 * Watches connectivity, the screen and installed packages for the traffic manager, and fires the
 * network prompts of TrafficPromptManager.
 */
public class NetworkStateMonitor implements NetworkPolicy {

	private final Context context;
	private NetTrafficManager manager;

	/**
	 * -1 while no network is connected, as returned by NetworkUtil.getCurrentConnectionType.
	 */
	private int connectionType;
	private int connectionSubtype;
	/** The last connection other than none, so that Wi-Fi, no network, mobile counts as leaving Wi-Fi. */
	private int lastConnectedType;

	/** Mobile bytes counted when the screen went off, -1 while it is on. */
	private long screenOffFlow = -1;

	/**
	 * One receiver serves both registrations. Package events are ignored when no manager is set,
	 * when the intent has no data URI, or when EXTRA_REPLACING marks an update of an app that is
	 * already installed.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				onConnectivityChanged();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				onScreenChanged(false);
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				onScreenChanged(true);
			} else if (manager != null && intent.getData() != null
					&& !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				// For a package: URI the scheme-specific part is the package name.
				String pkg = intent.getData().getSchemeSpecificPart();
				if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
					manager.addAppData(pkg);
				} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
					manager.removeAppData(pkg);
				}
			}
		}
	};

	public NetworkStateMonitor(Context appContext) {
		context = appContext;
		connectionType = NetworkUtil.getCurrentConnectionType(context);
		connectionSubtype = NetworkUtil.getCurrentConnectionSubType(context);
		lastConnectedType = connectionType;

		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(receiver, filter);

		IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packages.addDataScheme("package");
		// Package broadcasts carry a package: data URI, so they need a filter with that scheme;
		// the connectivity filter has no data and would not match them.
		context.registerReceiver(receiver, packages);
	}

	void setNetTrafficManager(NetTrafficManager manager) {
		this.manager = manager;
	}

	public void clear() {
		context.unregisterReceiver(receiver);
	}

	public int getConnectionType() {
		return connectionType;
	}

	public int getConnectionSubtype() {
		return connectionSubtype;
	}

	private void onConnectivityChanged() {
		int oldType = connectionType;
		connectionType = NetworkUtil.getCurrentConnectionType(context);
		connectionSubtype = NetworkUtil.getCurrentConnectionSubType(context);
		if (manager != null) {
			manager.changeNetConnectionState(connectionType, connectionSubtype);
		}
		// The manager hears every event, even one that keeps the type and changes only the subtype
		// (for example UMTS to HSPA), but prompts fire only when the type itself changes.
		if (oldType == connectionType) {
			return;
		}
		if (connectionType == ConnectivityManager.TYPE_MOBILE) {
			if (lastConnectedType == ConnectivityManager.TYPE_WIFI) {
				TrafficPromptManager.onWifiDisconnected(context);
			}
			TrafficPromptManager.onMobileConnected(context);
			// International roaming is checked first, because province roaming is defined as
			// excluding it.
			if (isOnRoaming()) {
				TrafficPromptManager.onRoaming(context);
			} else if (isOnProvinceRoaming()) {
				TrafficPromptManager.onProvinceRoaming(context);
			}
		}
		if (connectionType != NetTrafficManager.TYPE_UNKNOWN) {
			lastConnectedType = connectionType;
		}
	}

	private void onScreenChanged(boolean on) {
		if (manager == null) {
			return;
		}
		// Screen-off counts are taken for the data SIM chosen in settings.
		int simId = SettingPreferences.getPrefereces(context).getDataSimId();
		if (on) {
			manager.changePhoneState(NetTrafficManager.ScreenState.SCREEN_ON);
			// screenOffFlow stays -1 when the screen comes on with no recorded off, for example
			// when the monitor started with the screen off, so no prompt fires; otherwise
			// 5,000,000 bytes at on minus 4,200,000 at off reports 800,000.
			if (screenOffFlow >= 0) {
				TrafficPromptManager.onScreenOn(context, manager.getCurrentTotalFlow(simId) - screenOffFlow);
			}
			screenOffFlow = -1;
		} else {
			// The count is read before the manager is told SCREEN_OFF, so it reflects the moment
			// the screen switched off.
			screenOffFlow = manager.getCurrentTotalFlow(simId);
			manager.changePhoneState(NetTrafficManager.ScreenState.SCREEN_OFF);
		}
	}

	/** MCC (first 3 digits) of the current SIM's IMSI, "" without a card. */
	private String simMcc() {
		String[] imsis = SimInfo.getInstance(context).imsis;
		String imsi = imsis[UserConfig.getInstance(context).getCurrentSim()];
		// A null IMSI, or one shorter than 3 characters, gives an empty string, which isOnRoaming
		// treats as not roaming.
		return imsi == null || imsi.length() < 3 ? "" : imsi.substring(0, 3);
	}

	private TelephonyManager telephony() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** On a network of another country than the SIM's. */
	public boolean isOnRoaming() {
		String network = telephony().getNetworkOperator();
		String sim = simMcc();
		// getNetworkOperator begins with the network's MCC. For example, a SIM MCC of 123 on
		// operator 45601 counts as roaming, and on 12301 it does not.
		return network != null && network.length() >= 3 && sim.length() == 3
				&& !network.startsWith(sim);
	}

	@Override
	public boolean isOnProvinceRoaming() {
		// The system roaming flag combined with a matching country is treated as roaming between
		// provinces.
		return telephony().isNetworkRoaming() && !isOnRoaming();
	}

	@Override
	public boolean isOnFreeTime() {
		int[] window = UserConfig.getInstance(context).readFreeTimeHours();
		int start = window[0];
		int end = window[1];
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// The end hour is exclusive. A window that wraps midnight, such as 23 to 7, matches 23:00
		// through 06:59, and equal start and end hours match nothing.
		return start <= end ? hour >= start && hour < end : hour >= start || hour < end;
	}
}
