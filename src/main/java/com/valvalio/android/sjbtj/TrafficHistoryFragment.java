/*
 * Shows a SIM's data usage in two modes: a daily line graph for the current month, and a
 * month-by-month history fetched through DataCache. onCreateView reads the current SIM's province
 * code first, because both the mode switch and the choice between the two history views depend on
 * it. The daily graph combines stored per-day totals with the live figure from the activity's
 * traffic binder. The history response is kept in a field and applied through uiHandler, so
 * populateHistory runs on the handler's looper and only while the fragment is attached. The static
 * isSwitched flag keeps the chosen mode across fragment instances.
 */
package com.valvalio.android.sjbtj;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalio.android.sjbtj.db.TrafficDatabase;
import com.valvalio.android.sjbtj.nettraffic.NetTrafficService;
import com.valvalio.android.sjbtj.ui.DensityUtil;
import com.valvalio.android.sjbtj.ui.HistoryDrawView;
import com.valvalio.android.sjbtj.ui.HistoryDrawViewJiangXi;
import com.valvalio.android.sjbtj.ui.TrafficDrawView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import unnamed.AppUtils;
import unnamed.BusinessHandler;
import unnamed.DataCache;
import unnamed.DebugLog;
import unnamed.MonthUsage;
import unnamed.SimInfo;
import unnamed.TrafficHistoryRequest;
import unnamed.TrafficHistoryResponse;
import unnamed.UserConfig;

public class TrafficHistoryFragment extends Fragment {

	private final static String TAG = "TrafficHistoryFragment";
	private HistoryDrawViewJiangXi jiangxiHistoryView;
	private HistoryDrawView commonHistoryView;
	private TextView infoText;
	private ListView planList;
	private ImageView commonLineIcon;
	private RelativeLayout trafficLayout, historyLayout,
			commonHistoryLayout;
	private TrafficDrawView trafficDrawView;
	/**
	 * This field is static, so the selected mode is shared by every instance and survives
	 * re-creation of the fragment. True means the monthly history is shown; false means the daily
	 * graph.
	 */
	private static boolean isSwitched = false;
	private ImageView switchButton;
	private TextView currentYear;
	private TextView currentMonthUsed;
	/**
	 * Gates the network request in updateLoadingState when no response is stored yet.
	 */
	private boolean shouldFetch = true;
	/**
	 * The last history response. When it is set, a re-created view is filled from it without a new
	 * request.
	 */
	private TrafficHistoryResponse trafficHistory;
	private NetTrafficService.NetTrafficBinder trafficService;
	private String provinceCode;
	private UserConfig simManager;
	private SimInfo simInfo;
	private View loadingView;
	private static final int MSG_UPDATE = 0x01;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// This must run before bindSwitch and updateModeViews below, because both read
		// provinceCode.
		loadSimInfo();
		View mainView = inflater.inflate(
				R.layout.fragment_model_history_flow, null);
		// The cast requires the host to be TrafficDetailsActivity. setupTrafficDraw uses this
		// binder right away, so it must already be set when the view is created.
		trafficService=((TrafficDetailsActivity)getActivity()).trafficBinder;
		bindViews(mainView);
		setupTrafficDraw(mainView);

		// this province only shows the monthly history, without the switch
		if (provinceCode.equals("022")) {
			isSwitched = true;
			updateModeViews();
			switchButton.setVisibility(View.INVISIBLE);
		} else {
			bindSwitch(mainView);
		}
		updateLoadingState();
		return mainView;
	}

	/**
	 * In monthly mode, province code "079" picks the HistoryDrawViewJiangXi layout and any other
	 * code picks the common history layout. Daily mode hides both and shows the graph.
	 */
	private void updateModeViews() {
		if (isSwitched) {
			switchButton.setImageResource(R.drawable.switch_mouth);
			trafficLayout.setVisibility(View.GONE);
			if (provinceCode.equals("079")) {
				historyLayout.setVisibility(View.VISIBLE);
				commonHistoryLayout.setVisibility(View.GONE);
			} else {
				historyLayout.setVisibility(View.GONE);
				commonHistoryLayout.setVisibility(View.VISIBLE);
			}
		} else {
			switchButton.setImageResource(R.drawable.switch_daily);
			trafficLayout.setVisibility(View.VISIBLE);
			historyLayout.setVisibility(View.GONE);
			commonHistoryLayout.setVisibility(View.GONE);
		}
	}

	private void bindSwitch(View main) {
		switchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isSwitched = !isSwitched;
				updateModeViews();
			}

		});
		// Applies the current static flag once, so the views match a mode chosen in an earlier
		// instance.
		updateModeViews();
	}

	private void setupTrafficDraw(View main) {
		Context context = getActivity();
		int sid = UserConfig.getInstance(context).getCurrentSim();
		// The month total for the current SIM is given to the graph as its contrast value.
		trafficDrawView.setContrastValue(trafficService
				.getTotalThisMonth(sid));
		trafficDrawView.setmGraphMode(TrafficDrawView.MODE_LINE);
		final List<TrafficDrawView.TrafficData> list = buildMonthlyData();
		// Characters 8 and 9 of the current date string are parsed and reduced by one to give a
		// zero-based day index, so "15" there gives 14.
		int day = Integer.parseInt(com.valvalio.android.sjbtj.nettraffic.DateUtils
				.getCurrentDate().substring(8, 10)) - 1;
		// The data reaches the view from its message queue 50 ms later rather than during
		// onCreateView. The list and the day index are captured for that later call.
		trafficDrawView.postDelayed(new Runnable() {
			@Override
			public void run() {
				trafficDrawView.setTrafficData(list,
						day);
			}
		}, 50);
	}

	private List<TrafficDrawView.TrafficData> buildMonthlyData() {
		int sid = simManager.getCurrentSim();
		final List<TrafficDrawView.TrafficData> list = TrafficDatabase
				.getTrafficDatasThisMonth(getActivity(), 0);
		// Characters 5 to 9 of the current date form the key compared with each stored entry's
		// date, so both must share one format for today's entry to be found.
		String currentday = com.valvalio.android.sjbtj.nettraffic.DateUtils
				.getCurrentDate().substring(5, 10);
		int i = 0;
		int lenth = list.size();
		// today's stored entry is replaced by the live value
		for (; i < lenth; i++) {
			TrafficDrawView.TrafficData entry = list.get(i);
			// Only the first matching entry is removed. Breaking right after remove stops the loop
			// from walking the shifted list.
			if (entry.date.equals(currentday)) {
				list.remove(i);
				break;
			}
		}
		// Live bytes are scaled to MB with one decimal, so 5,242,880 bytes becomes 5.0. The entry
		// is appended, which puts today's point last.
		list.add(new TrafficDrawView.TrafficData(
				AppUtils.getFloatFormate(
						trafficService.getTrafficUsedToday(sid)
								/ (1024f * 1024f), 1), currentday));
		return list;
	}

	private void bindViews(View main) {
		infoText = (TextView) main.findViewById(R.id.lv_info_text);
		currentMonthUsed = (TextView) main
				.findViewById(R.id.tv_current_used_month);
		currentYear = (TextView) main.findViewById(R.id.tv_current_year);
		currentYear.setTypeface(BusinessHandler.getInstance().fontLowvetica);
		// The dp values are converted to pixels. The negative top padding pulls the digits upward
		// inside their text box.
		currentYear.setPadding(DensityUtil.dpToPx(getActivity()
				.getResources(), 5), -DensityUtil.dpToPx(getActivity()
				.getResources(), 3), DensityUtil.dpToPx(getActivity()
				.getResources(), 5), 0);
		currentMonthUsed.setTypeface(BusinessHandler.getInstance().fontLowvetica);
		currentMonthUsed.setPadding(0,
				-DensityUtil.dpToPx(getActivity().getResources(), 15), 0,
				-DensityUtil.dpToPx(getActivity().getResources(), 5));
		planList = (ListView) main.findViewById(R.id.recommend_plan_package);
		jiangxiHistoryView = (HistoryDrawViewJiangXi) main
				.findViewById(R.id.history_drawview_jiangxi);
		commonHistoryView = (HistoryDrawView) main
				.findViewById(R.id.common_history_drawview);
		commonLineIcon = (ImageView) main.findViewById(R.id.iv_commond_line);
		trafficDrawView = (TrafficDrawView) main
				.findViewById(R.id.trafficdrawview);
		trafficLayout = (RelativeLayout) main.findViewById(R.id.rl_traffic);
		historyLayout = (RelativeLayout) main.findViewById(R.id.rl_history);
		commonHistoryLayout = (RelativeLayout) main
				.findViewById(R.id.rl_history_common);
		loadingView = main.findViewById(R.id.loading);

		switchButton = (ImageView) main.findViewById(R.id.imageview_switch);
		// The year label comes from the device clock at the moment the view is bound.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		int year = cal.get(Calendar.YEAR);
		currentYear.setText(String.valueOf(year));

	}

	private void loadSimInfo() {
		simManager = UserConfig.getInstance(getActivity());
		simInfo = SimInfo.getInstance(getActivity());
		int sid = simManager.getCurrentSim();
		// imsis is indexed by the SIM id from UserConfig, so that id must be a valid index into
		// the array.
		String imsi = simInfo.imsis[sid];
		provinceCode = simManager.readSimProvinceCode(imsi);
	}

	private void populateHistory() {
		List<MonthUsage> list = trafficHistory.getTrafficList();

		if (list != null && list.size() > 0) {
			// Two parallel lists are filled from the same entries, one for each history view,
			// since which view is visible depends on the province.
			List<HistoryDrawViewJiangXi.TrafficData> HistoryData = new ArrayList<HistoryDrawViewJiangXi.TrafficData>();
			List<com.valvalio.android.sjbtj.ui.HistoryDrawView.MonthData> datas = new ArrayList<com.valvalio.android.sjbtj.ui.HistoryDrawView.MonthData>();
			int size = list.size();
			for (int i = 0; i < size; i++) {
				MonthUsage usage = list.get(i);
				// Totals and used amounts are converted from bytes to MB with one decimal, so
				// 10,485,760 bytes becomes 10.0.
				HistoryData.add(new HistoryDrawViewJiangXi.TrafficData(String.valueOf(usage.getMonth()), AppUtils.getFloatFormate(usage.getTotal()/(1024f*1024f), 1), AppUtils.getFloatFormate(usage.getUsed()/(1024f*1024f), 1)));
				datas.add(new HistoryDrawView.MonthData(String.valueOf(usage.getMonth()), AppUtils.getFloatFormate(usage.getTotal()/(1024f*1024f), 1),AppUtils.getFloatFormate(usage.getUsed()/(1024f*1024f), 1)));
				// Only the last entry sets the headline figure, so the list's final element is
				// taken as the current month.
				if (i == list.size() - 1) {
					currentMonthUsed.setText(Math.round(usage.getUsed() / (1024 * 1024L))
							+ "");
				}
			}
			jiangxiHistoryView.setTrafficData(HistoryData);
			commonHistoryView.setTrafficData(datas);

		} else if(TrafficDetailsActivity.currentTab==2){
			if(getActivity()!=null)
				Toast.makeText(getActivity(), getString(R.string.history_request_null), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The Handler is created without a Looper, so it binds to the thread that constructs the
	 * fragment. The attachment check drops updates that arrive after the fragment has been
	 * detached.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE:
				if (getActivity() != null)
					populateHistory();
				break;
			}
		};
	};

	private void updateLoadingState() {
		// Runs once per created view. A stored response is shown at once; otherwise the loading
		// view stays up until the callback in requestTrafficHistory hides it.
		if (trafficHistory != null) {
			loadingView.setVisibility(View.GONE);
			uiHandler.sendEmptyMessage(MSG_UPDATE);
		} else {
			loadingView.setVisibility(View.VISIBLE);
			if (shouldFetch) {
				requestTrafficHistory();
			}
		}
	}

	/**
	 * Can be called only after onCreateView, because it writes to views bound there.
	 */
	public void setInfoText(String msg) {
		infoText.setVisibility(View.VISIBLE);
		commonLineIcon.setVisibility(View.VISIBLE);
		infoText.setText(msg);
	}

	public void setRecommendPlan(List<PlanPackage> list) {

		// A new adapter replaces the old one on each call. planList must already be bound by
		// onCreateView.
		planList.setAdapter(new PlanAdapter(list));
	}

	public class PlanAdapter extends BaseAdapter {
		private List<PlanPackage> plans;
		private LayoutInflater inflater;

		public PlanAdapter(List<PlanPackage> list) {
			plans = list;
			inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			return plans.size();
		}

		@Override
		public Object getItem(int position) {
			return plans.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.fragment_item_recommend_plan, null);
				viewHolder.icon = (ImageView) convertView
						.findViewById(R.id.iv_plan_icon);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.txt_plan_name);
				viewHolder.fee = (TextView) convertView
						.findViewById(R.id.txt_plan_fee);
				viewHolder.button = (Button) convertView
						.findViewById(R.id.btn_kaitong);
				// Each inflated row gets one click listener. It finds its plan through the
				// button's tag, which is rewritten on every bind, so a recycled row opens the plan
				// it currently shows.
				viewHolder.button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The tag is the Integer position set during binding. The dialog shows
						// that plan's id.
						final PlanPackage plan = plans.get((Integer) v.getTag());
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage("开通ID:" + plan.id);
						builder.setTitle("提示");
						builder.setNegativeButton("确认",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						builder.create().show();
					}
				});
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			PlanPackage plan = plans.get(position);
			viewHolder.button.setTag(position);
			viewHolder.name.setText(plan.name);
			viewHolder.fee.setText(plan.fee);
			return convertView;
		}

		class ViewHolder {
			ImageView icon;
			TextView name, fee;
			Button button;
		}
	}

	/**
	 * A plain holder for a recommended plan's name, fee text and numeric id.
	 */
	public class PlanPackage {
		public String name;
		public String fee;
		public int id;
	}

	private void requestTrafficHistory() {
		try {
			TrafficHistoryRequest request = new TrafficHistoryRequest();
			int sid = simManager.getCurrentSim();
			String imsi = simInfo.imsis[sid];
			String province = simManager.readSimProvinceCode(imsi);
			// The operator code, user number and province are all looked up by the current SIM's
			// IMSI.
			String operators = simManager.readSimOperatorCode(imsi);
			request.setUserId(simManager.getUserMDN(imsi));
			request.setOperators(operators);
			request.setProvince(province);
			// set the date
			Calendar c = Calendar.getInstance();
			int nowMonth = c.get(Calendar.MONTH);
			int nowYear = c.get(Calendar.YEAR);

			// get previous six months
			int month = nowMonth - 5;
			int year = nowYear;
			// Worked numbers, as calendar months: nowMonth 3 gives -2, then 10, in the previous
			// year. nowMonth 6 gives 1 in the same year. nowMonth 7 gives 2 in the same year.
			if (month <= 0) {
				month += 12;
				year -= 1;
			}

			String startMonth = String.format("%d-%02d", year, month);
			request.setStartTime(startMonth);
			// Adding 1 turns the zero-based Calendar month into a calendar month number, and %02d
			// pads it to two digits. For example, nowMonth 3 gives an end month ending in "-04".
			String endMonth = String.format("%d-%02d", nowYear, nowMonth + 1);
			request.setEndTime(endMonth);
			

			// The callback stores the response and triggers populateHistory through uiHandler. On
			// null it shows a toast while the fragment is attached, and in both cases it hides the
			// loading view.
			DataCache.getInstance(getActivity()).getTrafficHistory(request,
					new DataCache.CacheCallback() {
						@Override
						public void OnCacheObject(Object object) {
							if (object != null) {
								trafficHistory = (TrafficHistoryResponse) object;
								uiHandler.sendEmptyMessage(MSG_UPDATE);

							} else {
								if (getActivity() != null)
									Toast.makeText(
											getActivity(),
											getString(R.string.history_request_fail),
											Toast.LENGTH_LONG).show();
							}
							loadingView.setVisibility(View.GONE);
						}
					});
		} catch (Exception e) {
			// Any exception while building or sending the request is only logged. The loading view
			// then keeps the state set by updateLoadingState.
			DebugLog.printThrowable(e);
		}
	}

}
