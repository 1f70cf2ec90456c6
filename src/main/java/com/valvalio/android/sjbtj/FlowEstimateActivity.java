/*
 * Shows a list of apps ranked by mobile data used on the current SIM, each row with a
 * month-to-date daily line chart, a per-app limit button and actions to open app details or
 * uninstall. Which records are read is set by the sort-type extra: monthly totals, hidden-traffic
 * totals, or today's figures. The list is filled from NetTrafficService only after binding:
 * onServiceConnected loads the adapter and attaches it, and onResume reloads once a binder is
 * held. A guide popup and dialog are shown once the list has rows until their confirm button
 * stores a flag in shared preferences.
 */
package com.valvalio.android.sjbtj;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvalio.android.sjbtj.nettraffic.NetTrafficService;
import com.valvalio.android.sjbtj.nettraffic.NetTrafficService.NetTrafficBinder;
import com.valvalio.android.sjbtj.nettraffic.TrafficData.AppTraffic;
import com.valvalio.android.sjbtj.ui.ActionSlideExpandableListView;
import com.valvalio.android.sjbtj.ui.ActionSlideExpandableListView.OnActionClickListener;
import com.valvalio.android.sjbtj.ui.DensityUtil;
import com.valvalio.android.sjbtj.ui.DensityUtil.OnLimitChangeListener;
import com.valvalio.android.sjbtj.ui.MyChartView;
import com.valvalio.android.sjbtj.ui.MyChartView.ChartStyle;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppConstants;
import unnamed.AppUtils;
import unnamed.Analytics;
import unnamed.BusinessHandler;
import unnamed.DebugLog;
import unnamed.FlowRecordComparator;
import unnamed.UserConfig;

public class FlowEstimateActivity extends Activity implements ServiceConnection, OnClickListener {

	private ActionSlideExpandableListView appListView;
	private View headerView;

	private AppTrafficAdapter adapter;

	/**
	 * One of the SORT_TYPE_* values from the launching intent, defaulting to SORT_TYPE_TOTAL; it
	 * picks the title, the data source, the filter and the comparator mode.
	 */
	private int sortType;
	/**
	 * 排序类型
	 */
	public final static int SORT_TYPE_TOTAL = 0, SORT_TYPE_HIDE = 1, SORT_TYPE_DAY = 2;
	public final static String SORT_TYPE_EXTRA = "FLOW_SORT_TYPE";
	/**
	 * Number of equal steps the chart's y axis is cut into; the step is the maximum divided by
	 * this.
	 */
	public final static int SPLIT_COUNT = 4;

	public final static String UNIT_KB = "KB", UNIT_MB = "MB", UNIT_GB = "GB";
	private final static String UNIT_BYTE = "Byte";

	// 流量分析指导弹框
	private Dialog guideDialog;

	// 流量分析指导的提示小图标
	private View guideView;
	private ImageView guideNoticeIcon;

	private TextView guideConfirmButton;

	// 用来判断流量分析引导框是否已经被点击关闭
	private boolean guideShown;
	/**
	 * Preference key that, once true, stops the guide popup, dialog and guide view from being
	 * shown or wired again.
	 */
	public static final String GUIDE_CLICKED_KEY = "guide_is_clicked";
	private SharedPreferences guidePrefs;
	private Editor guidePrefsEditor;

	/**
	 * Created lazily in showGuidePopup and set back to null when a touch dismisses it, so the next
	 * call builds a new one.
	 */
	private PopupWindow guidePopup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Preferences are opened before initData because refreshList and the guide handlers read
		// guidePrefs.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flow_estimate);
		initPreferences();
		initData();
	}

	private void showGuidePopup() {
		View view = getLayoutInflater().inflate(R.layout.dialog_where_is_traffic, null);
		ImageButton btn = (ImageButton) view.findViewById(R.id.ibt_where_traffic_confirm1);
		// The popup's confirm only acts while the flag is unset, so a second tap after the flag is
		// saved does nothing.
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!guidePrefs.getBoolean(GUIDE_CLICKED_KEY, false)) {
					guidePopup.dismiss();
					guidePrefsEditor.putBoolean(GUIDE_CLICKED_KEY, true);
					guidePrefsEditor.commit();
				}
			}
		});
		if (guidePopup == null) {
			guidePopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		guidePopup.setTouchable(true);
		// Returning false lets every touch go on to the popup's own views instead of being
		// consumed here.
		guidePopup.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		// Offsets from the bottom-right corner, taken from dimension resources so they scale with
		// screen density.
		int right = getResources().getDimensionPixelSize(R.dimen.where_traffic_popwindow_right);
		int bottom = getResources().getDimensionPixelSize(R.dimen.where_traffic_popwindow_bottom);
		guidePopup.setOutsideTouchable(false);
		// An empty background drawable is set so the popup window is given a background.
		guidePopup.setBackgroundDrawable(new BitmapDrawable());
		guidePopup.setAnimationStyle(com.valvalio.android.sjbtj.R.style.dialogAnimationStyle);
		guidePopup.showAtLocation(getLayoutInflater().inflate(R.layout.commond_view_title, null),
				Gravity.BOTTOM | Gravity.RIGHT, right, bottom);
	}

	private void showGuideDialog() {
		if (guideDialog == null) {
			// The dialog is built once and reused; its content view and listener are set again on
			// each call.
			guideDialog = new Dialog(this, com.valvalio.android.sjbtj.R.style.Translucent_NoTitle);
		}
		guideDialog.setContentView(com.valvalio.android.sjbtj.R.layout.dialog_where_is_traffic);
		guideConfirmButton = (TextView) guideDialog.findViewById(com.valvalio.android.sjbtj.R.id.ibt_where_traffic_confirm);
		guideConfirmButton.setOnClickListener(this);
		// Not cancelable, so back or outside touches leave it up and only the confirm button
		// closes it.
		guideDialog.setCancelable(false);
		Window window = guideDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		int x = getResources().getDimensionPixelSize(R.dimen.where_traffic_dialog_x);
		int y = getResources().getDimensionPixelSize(R.dimen.where_traffic_dialog_y);
		// Shift the dialog window by resource-defined pixel offsets from its gravity position.
		lp.x = x;
		lp.y = y;
		window.setAttributes(lp);
		window.setWindowAnimations(com.valvalio.android.sjbtj.R.style.dialogAnimationStyle);
		guideDialog.show();
	}

	private void initData() {

		Intent intent = getIntent();

		if (intent != null) {

			// Missing extra falls back to SORT_TYPE_TOTAL; an unknown value leaves the title
			// empty.
			sortType = intent.getIntExtra(SORT_TYPE_EXTRA, SORT_TYPE_TOTAL);
		}

		// Binding is asynchronous: the list is filled later in onServiceConnected, not here.
		bindService(new Intent(this, NetTrafficService.class), this, Context.BIND_AUTO_CREATE);

		// title
		initTitleAndHeader();

		adapter = new AppTrafficAdapter();
		// The activity is the click listener for every row's limit button, handled under
		// flow_limit_setting in onClick.
		adapter.setListener(this);
	}

	/**
	 * 初始化标题栏和流量流量列表头部视图
	 */
	private void initTitleAndHeader() {
		// Stays empty when sortType matches none of the cases below.
		String titleString = "";

		// 标题栏文本
		switch (sortType) {
		case SORT_TYPE_TOTAL:
			titleString = getString(R.string.estimate_detail);
			break;
		case SORT_TYPE_HIDE:
			titleString = getString(R.string.estimate_hide_detail);
			break;
		case SORT_TYPE_DAY:
			titleString = getString(R.string.estimate_detail_day);
			break;
		}

		// 初始化标题栏
		DensityUtil.commondTitleBarConfiguration(this, titleString, R.drawable.button_back_selector, 0, this, null);

		appListView = (ActionSlideExpandableListView) findViewById(R.id.app_flow_list);

		// header view
		headerView = View.inflate(this, R.layout.item_traffic_mouthreport_feetitle, null);

		TextView first = (TextView) headerView.findViewById(R.id.detial_tv_first);
		TextView second = (TextView) headerView.findViewById(R.id.detial_tv_second);

		second.setVisibility(View.GONE);

		// 上网软件数据源
		first.setText(R.string.data_help);

		// The header is dropped again in refreshList when there are no rows.
		appListView.addHeaderView(headerView);
	}

	private void initPreferences() {
		guidePrefs = getSharedPreferences("isGuiDeSP", Context.MODE_PRIVATE);
		guidePrefsEditor = guidePrefs.edit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.onResume(this);

		// netService is null until the first connection, which does its own load, so the first
		// resume skips this.
		if (netService != null) {
			adapter.loadData(netService);
			refreshList();
		}
	}

	@Override
	protected void onPause() {
		Analytics.onPause(this);
		super.onPause();
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.commond_imagebutton_title_leftbutton: // 关闭
			finish();
			break;
		case R.id.ibt_where_traffic_confirm:
			// Hides the guide entry point, closes the dialog and saves the flag so the guide stays
			// off on later visits.
			if (!guidePrefs.getBoolean(GUIDE_CLICKED_KEY, false)) {
				guideView.setVisibility(View.GONE);
				guideDialog.dismiss();
				guidePrefsEditor.putBoolean(GUIDE_CLICKED_KEY, true);
				guidePrefsEditor.commit();
			}
			break;
		case R.id.where_traffic_guide:
			showGuideDialog();
			break;
		}

		// Checked outside the switch; the row's position was stored as the button's tag in
		// getView.
		if (R.id.flow_limit_setting == view.getId()) {
			final int simId = UserConfig.getInstance(this).getCurrentSim();
			final int position = (Integer) view.getTag();
			// Stored limits are bytes; this converts to MB for the edit dialog, e.g. 5242880 bytes
			// / 1048576 gives 5.0, with precision 1 passed to getFloatFormate.
			float appFlowLimitat = AppUtils.getFloatFormate(((AppTraffic) adapter.getItem(position)).limit[simId] / (float) (1024 * 1024), 1);
			OnLimitChangeListener onLimitFlowDialogOnClickListener = new OnLimitChangeListener() {

				@Override
				public void OnClick(long value) {
					// The SIM is read again when the dialog confirms rather than reusing the value
					// captured on open.
					int simId = UserConfig.getInstance(FlowEstimateActivity.this).getCurrentSim();
					AppTraffic traffic = (AppTraffic) adapter.getItem(position);
					traffic.limit[simId] = value;
					// The over-limit prompt state for this SIM is reset so the new limit starts
					// fresh, then the service is told and the row redrawn with its new gear icon.
					traffic.promptOver[simId] = 0;
					netService.setPromptForApp(traffic.uid, value, simId);
					adapter.notifyDataSetChanged();
					Analytics.onEnvent(FlowEstimateActivity.this, AppConstants.EVENT_APP_FLOW_LIMIT);
				}

			};
			DensityUtil.showLimitEditDialog(this, position, appFlowLimitat, onLimitFlowDialogOnClickListener);
		}
	}

	/**
	 * Binder for NetTrafficService; null before connection and after onServiceDisconnected.
	 */
	private NetTrafficService.NetTrafficBinder netService;

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		netService = (NetTrafficBinder) service;

		// Load first, then setItemActions, whose refreshList attaches the adapter so the rows are
		// there when the list is drawn.
		adapter.loadData(netService);
		setItemActions();
	}

	private void refreshList() {
		// The adapter is reattached on every refresh instead of only notifying, so the list is
		// rebuilt from trafficList.
		appListView.setAdapter(adapter);

		if (adapter.getCount() == 0) {
			findViewById(R.id.textview_empty).setVisibility(View.VISIBLE);
			// With no rows the empty text is shown and the header removed; guideShown stays false,
			// so no guide popup appears.
			appListView.removeHeaderView(headerView);
		} else {
			findViewById(R.id.textview_empty).setVisibility(View.INVISIBLE);
			// Marks that rows exist, which lets onWindowFocusChanged show the guide popup.
			guideShown = true;
			if (!guidePrefs.getBoolean(GUIDE_CLICKED_KEY, false)) {
				guideNoticeIcon = (ImageView) findViewById(R.id.iv_guide_notice);
				guideView = findViewById(R.id.where_traffic_guide);
				guideView.setOnClickListener(this);
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch reaching the activity closes the guide popup, and nulling it means
		// showGuidePopup builds a fresh one next time.
		if (guidePopup != null && guidePopup.isShowing()) {
			guidePopup.dismiss();
			guidePopup = null;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// 首先判断guide点击状态
		if (guideShown && !guidePrefs.getBoolean(GUIDE_CLICKED_KEY, false)) {
			showGuidePopup();// 显示指导弹框
		}
	}

	private void setItemActions() {

		refreshList();

		// Only the two listed view ids inside each expanded row raise this listener; both act on
		// that row's package name.
		appListView.setItemActionListener(new OnActionClickListener() {

			@Override
			public void onClick(View itemView, final View clickedView, final int position) {

				String pkg = ((AppTraffic) adapter.getItem(position)).packageName;
				switch (clickedView.getId()) {
				case R.id.app_manager_ll: // 运行详情
					AppUtils.showInstalledAppDetails(FlowEstimateActivity.this, pkg);
					break;
				case R.id.uninstall_ll: // 卸载
					AppUtils.showDeleteAppUI(FlowEstimateActivity.this, pkg);
					break;
				}

			}
		}, R.id.app_manager_ll, R.id.uninstall_ll);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		netService = null;
	}

	/**
	 * Holds the filtered, sorted AppTraffic rows for the current SIM and renders each with usage
	 * text, limit gear and daily chart.
	 */
	class AppTrafficAdapter extends BaseAdapter {

		private OnClickListener clickListener = null;

		private List<AppTraffic> trafficList = new ArrayList<AppTraffic>();

		private FlowRecordComparator sorter = new FlowRecordComparator();

		/**
		 * SIM index captured at load time; used to index every per-SIM array in filtering and
		 * drawing.
		 */
		private int currentSim = 0;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private PackageManager packageManager = getPackageManager();
		private UserConfig simConfig = UserConfig.getInstance(FlowEstimateActivity.this);

		public AppTrafficAdapter() {

		}

		public void setListener(OnClickListener listener) {
			this.clickListener = listener;
		}

		/**
		 * Order is fixed: set comparator mode, clear, filter into trafficList, then sort. Any
		 * exception is logged and the list is left as far as it got, possibly partly filled.
		 */
		public void loadData(NetTrafficBinder service) {

			try {

				UserConfig config = UserConfig.getInstance(FlowEstimateActivity.this);

				currentSim = config.getCurrentSim();

				switch (sortType) {
				case SORT_TYPE_TOTAL:
				case SORT_TYPE_DAY:
					// Total and daily lists share comparator mode 0; hidden traffic uses mode 1.
					sorter.setSortParam(0, currentSim);
					break;
				case SORT_TYPE_HIDE:
					sorter.setSortParam(1, currentSim);
					break;
				}
				trafficList.clear();
				if (sortType == SORT_TYPE_DAY) {
					// Daily mode reads today's per-app records; other modes read the full-period
					// records.
					filterTraffics(service.getAppTrafficsForDay());
				} else {
					filterTraffics(service.getAppTraffics());
				}

				Collections.sort(trafficList, sorter);

			} catch (Exception e) {
				DebugLog.printThrowable(e);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AppTraffic traffic = trafficList.get(position);
			ApplicationInfo ai = null;

			// Local holder class caching row views, stored as the row's tag so recycled rows skip
			// findViewById.
			final class ViewHolder {
				public ImageView icon;
				public TextView name;
				public TextView unit;
				public ImageView limitButton;
				public TextView usedSize;
				public MyChartView chart;
			}
			try {
				// A package that can no longer be found (uninstalled) leaves ai null, and the row
				// shows its package name and the default icon.
				try {
					ai = packageManager.getApplicationInfo(traffic.packageName, PackageManager.GET_ACTIVITIES);
				} catch (PackageManager.NameNotFoundException e) {
					DebugLog.printThrowable(e);
				}
				ViewHolder holder = null;

				if (convertView == null) {
					holder = new ViewHolder();
					convertView = inflater.inflate(R.layout.item_app_flow_entry, parent, false);
					holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);

					holder.name = (TextView) convertView.findViewById(R.id.app_name);

					holder.unit = (TextView) convertView.findViewById(R.id.flow_used_unit);

					holder.limitButton = (ImageView) convertView.findViewById(R.id.flow_limit_setting);
					// 已经使用的流量
					holder.usedSize = (TextView) convertView.findViewById(R.id.flow_used_size);
					holder.chart = (MyChartView) convertView.findViewById(R.id.mc_dayuse_detail);

					holder.usedSize.setTypeface(BusinessHandler.getInstance().fontLowvetica);
					convertView.setTag(holder);
				} else {

					holder = (ViewHolder) convertView.getTag();
				}
				// The tag must be reset on every bind because a recycled row may now show a
				// different position.
				holder.limitButton.setTag(position);
				holder.limitButton.setOnClickListener(clickListener);

				holder.icon.setBackgroundDrawable(ai != null ? ai.loadIcon(packageManager) : packageManager.getDefaultActivityIcon());
				holder.name.setText(ai != null ? ai.loadLabel(packageManager) : traffic.packageName);

				long flowValue;

				// Hidden mode sums the hidden record's up and down bytes; other modes sum the
				// normal mobile record.
				if (SORT_TYPE_HIDE == sortType) {
					flowValue = traffic.hide_mobileRecord.up_flow[currentSim] + traffic.hide_mobileRecord.down_flow[currentSim];
				} else {
					flowValue = traffic.mobileRecord.up_flow[currentSim] + traffic.mobileRecord.down_flow[currentSim];
				}

				String[] usedSizeAndUints = formatFlow(flowValue);
				String valueDisplay = usedSizeAndUints[0];
				String unit = usedSizeAndUints[1];

				holder.usedSize.setText(valueDisplay);
				holder.unit.setText(unit);
				HashMap<Double, Double> item2LineChart = new HashMap<Double, Double>();
				String appPackName = traffic.packageName;
				// The service returns this package's records keyed by "yyyy-MM-dd" date strings,
				// plus a "MAX" entry holding its largest day.
				Map<String, AppTraffic> item2PackName = getAppTrafficsForPkg(netService, appPackName);
				AppTraffic maxAppTraffic = item2PackName.get("MAX");
				// 通过 appPackName "应用包名" 获取最大值信息
				// 每个应用的最大的一天流量数据 已经拿到了
				// 通过 一天的流量值 用1024 KB MB GB 选择一个单位 (假设选择MB)
				// 切割4个相同的等分 做出 y轴
				// 通过x轴的date 遍历 日期
				// 取出 x轴每次对应的 date 所对应的流量值 在 item2PackName中
				// 如果取不到则为 0
				// 接着我取得 ChartView SetTuView()
				String[] maxSizeAndUint;

				if (maxAppTraffic != null) {
					long maxTraffic = maxAppTraffic.mobileRecord.down_flow[currentSim] + maxAppTraffic.mobileRecord.up_flow[currentSim];
					maxSizeAndUint = formatFlow(maxTraffic);
				} else {
					// With no maximum the y axis defaults to 1 MB, so all-zero days still get a
					// scale.
					maxSizeAndUint = new String[] { "1", "MB" };
				}
				String maxValue = maxSizeAndUint[0];
				String maxUnit = maxSizeAndUint[1];
				Calendar c1 = Calendar.getInstance();
				int day = c1.get(Calendar.DATE);// 当前日期
				int mouth = c1.get(Calendar.MONTH) + 1;// 当前月份
				c1.setTime(new Date());
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				String currentDate = df.format(c1.getTime());
				// The date prefix is the current date minus its last two day digits, and each day
				// number is appended in turn.
				int dateLength = currentDate.length();

				String paddedDay = "";
				String newDate = "";
				// Walks from today back to the 1st; e.g. on the 7th, keys ending 07 down to 01 are
				// looked up, and a day with no record plots as 0.
				for (int i = day; i > 0; i--) {
					// 不足十的给X轴加零
					if (i >= 10) {
						paddedDay = "" + i;
					} else {
						paddedDay = "0" + i;
					}
					newDate = currentDate.substring(0, dateLength - 2).concat("" + paddedDay);
					AppTraffic tempTraffic = item2PackName.get(newDate);
					if (tempTraffic != null) {
						long appTempTraffic = tempTraffic.mobileRecord.down_flow[currentSim] + tempTraffic.mobileRecord.up_flow[currentSim];
						// Each day is scaled to the maximum's unit so it plots on the same axis,
						// e.g. 3145728 bytes in MB gives 3.0.
						double dayValue = useMaxUnit2GetTrafficValue(appTempTraffic, maxUnit);
						item2LineChart.put(Double.parseDouble("" + i), dayValue);
					} else {
						item2LineChart.put(Double.parseDouble("" + i), Double.parseDouble("0"));

					}
				}
				// maxValue maxUnit 有啦 开搞
				// 通过MB 拿到值 做切割 4份
				double yAVG = useMaxValue2GetAVG(maxValue, SPLIT_COUNT);
				// 最大值
				double yMaxValue = Double.parseDouble(maxValue);
				holder.chart.SetTuView(item2LineChart, yMaxValue, yAVG, "日", maxUnit, false);
				holder.chart.setTotalvalue(yMaxValue);
				holder.chart.setCurrentMouth(mouth);
				holder.chart.setMargint(20);
				holder.chart.setMarginb(getResources().getDimensionPixelSize(R.dimen.traffic_day_chart_view__x2bottom_hight));
				// Bar Line
				holder.chart.setMstyle(ChartStyle.Line);

				// A blue gear marks a positive limit for this SIM; zero or negative shows gray.
				if (0 < traffic.limit[currentSim]) {
					holder.limitButton.setImageResource(R.drawable.gear_blue);
				} else {
					holder.limitButton.setImageResource(R.drawable.gear_gray);
				}

			} catch (Exception e) {

				DebugLog.printThrowable(e);
			}
			// If an exception occurred before inflation, convertView is returned as passed in,
			// which may be null.
			return convertView;
		}

		/**
		 * Returns {number, unit} using 1024-based steps, e.g. 1536 bytes becomes KB with 1536/1024
		 * = 1.5 passed to getFloatFormate; negative input becomes "0" Byte.
		 */
		private String[] formatFlow(long flowValue) {
			String[] data = new String[2];

			if (0 > flowValue) {

				data[1] = UNIT_BYTE;
				data[0] = "0";

			} else if (1024 > flowValue) {
				data[1] = UNIT_BYTE;
				data[0] = "" + AppUtils.getFloatFormate(flowValue, 1);
			} else if (1024 * 1024 > flowValue) {
				data[1] = UNIT_KB;
				data[0] = "" + AppUtils.getFloatFormate(flowValue * 1f / 1024, 1);

			} else if (1024 * 1024 * 1024 > flowValue) {
				data[1] = UNIT_MB;
				data[0] = "" + AppUtils.getFloatFormate(flowValue * 1f / (1024 * 1024), 1);
			} else {
				data[1] = UNIT_GB;
				// All these multipliers fit in int, since 1024*1024*1024 is 1073741824.
				data[0] = "" + AppUtils.getFloatFormate(flowValue * 1f / (1024 * 1024 * 1024), 1);
			}
			return data;
		}

		/**
		 * Filter the Traffics
		 * 
		 * @param list
		 *            source list to filter
		 */
		private void filterTraffics(List<AppTraffic> list) {

			int size = list.size();
			AppTraffic app;
			for (int i = 0; i < size; i++) {
				app = list.get(i);

				switch (sortType) {

				case SORT_TYPE_HIDE:
					// Only apps with more than 100 bytes on the current SIM are kept, so near-idle
					// apps are left off the list.
					if (100 < (app.hide_mobileRecord.up_flow[currentSim] + app.hide_mobileRecord.down_flow[currentSim])) {
						trafficList.add(app);
					}
					break;
				default:
					if (100 < (app.mobileRecord.up_flow[currentSim] + app.mobileRecord.down_flow[currentSim])) {
						trafficList.add(app);
					}
					break;
				}
			}

		}

		@Override
		public int getCount() {
			// trafficList is set at construction and only cleared, so the null checks never
			// trigger in the shown code.
			return trafficList == null ? 0 : trafficList.size();
		}

		@Override
		public Object getItem(int position) {
			return trafficList == null ? null : trafficList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}

	public Map<String, AppTraffic> getAppTrafficsForPkg(NetTrafficService.NetTrafficBinder service, String appPackName) {
		// Passes straight through to the binder, so it must only run while netService is
		// connected.
		return service.getAppTrafficsForPkg(appPackName);

	}

	@Override
	protected void onDestroy() {
		// Windows shown by the activity are closed before it goes away, then the service binding
		// from initData is released.
		if (guidePopup != null && guidePopup.isShowing()) {
			guidePopup.dismiss();
		}
		if (guideDialog != null && guideDialog.isShowing()) {
			guideDialog.dismiss();
		}
		unbindService(this);
		super.onDestroy();
	}

	/**
	 * Formats with pattern "#.0" and parses back, e.g. 2.36 becomes "2.4" and then 2.4.
	 */
	private double roundToOneDecimal(double targeteNum) {
		DecimalFormat df = new DecimalFormat("#.0");
		return Double.parseDouble(df.format(targeteNum));

	}

	/**
	 * 最大数目和单位分配的计数器
	 * 
	 * @param maxValue
	 * @param howManySplit
	 */
	public double useMaxValue2GetAVG(String maxValue, int howManySplit) {
		// Plain division with no rounding; the caller passes a string already produced by
		// formatFlow or the "1" default.
		double tempAVG = 0;
		tempAVG = Double.parseDouble(maxValue) / howManySplit;
		return tempAVG;

	}

	/**
	 * 最大单位和总流量转化
	 * 
	 * @param appTempTraffic
	 * @param maxUnit
	 */
	public double useMaxUnit2GetTrafficValue(long appTempTraffic, String maxUnit) {
		double dayTrafficUse = 0;
		// The unit must be one of the four unit constants; any other string returns 0.
		if (maxUnit.equals(UNIT_BYTE)) {
			dayTrafficUse = appTempTraffic;
		} else if (maxUnit.equals(UNIT_KB)) {
			dayTrafficUse = appTempTraffic * 1d / 1024;
		} else if (maxUnit.equals(UNIT_MB)) {
			dayTrafficUse = appTempTraffic * 1d / (1024 * 1024);
		} else if (maxUnit.equals(UNIT_GB)) {
			dayTrafficUse = appTempTraffic * 1d / (1024 * 1024 * 1024);

		}
		return dayTrafficUse;
	}
}
