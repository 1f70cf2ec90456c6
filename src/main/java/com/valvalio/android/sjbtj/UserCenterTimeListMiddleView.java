/*
 * Lists this month's daily mobile usage in the user centre, one row per day showing the date and
 * megabytes. The layout is inflated in initView, and loadDays reloads from TrafficDatabase both
 * there and on every onResume, so the rows follow the latest stored days.
 */
package com.valvalio.android.sjbtj;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valvalio.android.sjbtj.db.TrafficDatabase;
import com.valvalio.android.sjbtj.ui.TrafficDrawView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The user centre's report tab: this month's daily mobile use from the database, newest day
 * first.
 */
public class UserCenterTimeListMiddleView extends BaseMiddleView {

	private ListView listView;

	public UserCenterTimeListMiddleView(Context context) {
		super(context);
	}

	@Override
	protected void initView() {
		rootLayout = (ViewGroup) View.inflate(context, R.layout.usercenter_timelist_middle, null);
		listView = (ListView) findView(R.id.lv_timelist);
		// The empty view appears when the month has no stored days.
		listView.setEmptyView(findView(R.id.tv_timelist_empty));
		loadDays();
	}

	@Override
	public void onResume() {
		loadDays();
	}

	private void loadDays() {
		// The database returns the days oldest first; the sort below reverses that order.
		List<TrafficDrawView.TrafficData> days = TrafficDatabase.getTrafficDatasThisMonth(context, 0);
		// Dates are "MM-dd" within one month, so the text order is the day order.
		Collections.sort(days, new Comparator<TrafficDrawView.TrafficData>() {
			@Override
			public int compare(TrafficDrawView.TrafficData a, TrafficDrawView.TrafficData b) {
				// Comparing b to a gives descending order, so "05-12" comes before "05-03".
				return b.date.compareTo(a.date);
			}
		});
		List<String> rows = new ArrayList<String>();
		for (TrafficDrawView.TrafficData day : days) {
			// value is already in MB with one decimal, formatted by
			// TrafficDatabase.getTrafficDatasThisMonth.
			rows.add(day.date + "    " + day.value + "MB");
		}
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	public void setListener() {
	}

	@Override
	protected String getViewName() {
		return "UserCenterTimeListMiddleView";
	}
}
