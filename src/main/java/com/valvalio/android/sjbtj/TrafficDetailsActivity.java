/*
 * Shows a bar of three radio-button tabs over a fragment container and swaps in the month, cost or
 * history fragment for the chosen tab. It binds to NetTrafficService in onCreate and builds the
 * first tab only in onServiceConnected. Tab clicks before the binder arrives are ignored.
 * currentTab is static, so it is shared by all instances and is reset from the changepage extra on
 * every create.
 */
package com.valvalio.android.sjbtj;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RadioButton;

import com.valvalio.android.sjbtj.nettraffic.NetTrafficService;
import com.valvalio.android.sjbtj.ui.DensityUtil;

/**
 * Traffic details in three tabs: packages (0), cost (1) and history (2). The tabs are made only
 * once the service's binder has arrived, since they read it when their views are made.
 */
public class TrafficDetailsActivity extends FragmentActivity implements ServiceConnection,
		View.OnClickListener {

	/**
	 * Set in onServiceConnected and not cleared, because onServiceDisconnected does nothing.
	 */
	public NetTrafficService.NetTrafficBinder trafficBinder;

	public static int currentTab;

	/**
	 * A button's index in this array is the tab number used by showTab and stored in currentTab.
	 */
	private final int[] tabIds = { R.id.rb_tab_month, R.id.rb_tab_cost, R.id.rb_tab_history };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The tabs are rebuilt once the binder arrives, not restored.
		super.onCreate(null);
		setContentView(R.layout.activity_traffic_details);
		DensityUtil.commondTitleBarConfiguration(this, getString(R.string.traffic_details_title),
				R.drawable.button_back_selector, 0, this, null);
		for (int id : tabIds) {
			findViewById(id).setOnClickListener(this);
		}
		// "0" (bottle, remaining) opens the packages, "1" (money) the cost.
		String page = getIntent().getStringExtra("changepage");
		// Any value other than "1", or no extra, opens tab 0, so a start on the history tab cannot
		// be requested.
		currentTab = "1".equals(page) ? 1 : 0;
		bindService(new Intent(this, NetTrafficService.class), this, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unbindService(this);
		super.onDestroy();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		trafficBinder = (NetTrafficService.NetTrafficBinder) service;
		// The container check keeps an existing tab from being replaced when the service connects
		// again.
		if (getSupportFragmentManager().findFragmentById(R.id.traffic_details_container) == null) {
			showTab(currentTab);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < tabIds.length; i++) {
			if (v.getId() == tabIds[i]) {
				if (trafficBinder != null) {
					showTab(i);
				}
				return;
			}
		}
		// Anything that is not a tab is the title bar's back button.
		finish();
	}

	private void showTab(int tab) {
		currentTab = tab;
		((RadioButton) findViewById(tabIds[tab])).setChecked(true);
		Fragment page;
		// Any index other than 1 or 2 shows the month fragment.
		if (tab == 1) {
			page = new TrafficCostFragment();
		} else if (tab == 2) {
			page = new TrafficHistoryFragment();
		} else {
			page = new TrafficMonthFragment();
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.traffic_details_container, page).commitAllowingStateLoss();
	}
}
