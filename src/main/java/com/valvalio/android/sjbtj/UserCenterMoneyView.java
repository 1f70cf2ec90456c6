/*
 * Shows the points panel: a list header with points earned, a fixed exchange value of 10 and their
 * difference, above a paged list of logged events. initView loads these values, then adds the
 * header and the first page. Each time scrolling stops on the last row, another page is fetched,
 * and onResume rereads the points and page 0. Fetched entries collect in a set that drops
 * duplicates and are copied, sorted, into logList, which MoneyListAdapter reads.
 */
package com.valvalio.android.sjbtj;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvalio.android.sjbtj.ui.DensityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.BusinessHandler;
import unnamed.EventLogger;
import unnamed.LogEntry;
import unnamed.UserInfoManager;

public class UserCenterMoneyView extends BaseMiddleView implements View.OnClickListener, AbsListView.OnScrollListener{
	private ListView listView;
	private MoneyListAdapter adapter;
	private LinearLayout headerLayout;
	private TextView tvUsedTraffic;
	private TextView tvM;
	private ImageView ivIcon;
	private TextView tvLeft;
	private Resources resources;
	
	private List<LogEntry> logList;
	private int lastVisibleIndex;   
    private static final int[] eventIcons = {R.drawable.envent_type_order, R.drawable.envent_type_waring};
    private TextView tvHasExchange;
    private TextView tvHasMade;
    private View headerView;
    /**
     * Static, so every instance of this panel shares the page cursor; initView resets it to 0 and
     * loadLogPage advances it.
     */
    private static int pageIndex = 0;
    private static int pageSize = 6;
    private String remainValue;
    private String exchangeValue;
    private String pointsTotal;
    private UserInfoManager userInfo;
    private EventLogger logManager;
    /**
     * Holds each loaded entry once, as LogEntry equality decides; logList is its sorted copy for
     * the adapter.
     */
    private Set<LogEntry> domobLogSet;

	public UserCenterMoneyView(Context context) {
		super(context);
	}

	@Override
	protected void initView() {
		rootLayout = (ViewGroup)View.inflate(context, R.layout.usercenter_money_middle, null);
		resources = context.getResources();
		logManager = new EventLogger(context);
		domobLogSet = new HashSet<LogEntry>();
		logList = new ArrayList<LogEntry>();
		//头部点数信息展示
		loadPoints();
		loadExchange();
		// Remain is points minus the exchange value; for example, points "25" gives "15".
		computeRemain(pointsTotal, exchangeValue);
		listView = (ListView) findView(R.id.lv_guanggao);
		listView.setOnScrollListener(this);
		listView.setDivider(null);
		// The header is added before refreshAdapter first sets the adapter.
		initHeader();
		//init log list
		pageIndex = 0;
		// adjustHeaderHeight inside loadLogPage ran before this page was added, so the height is
		// set again here from the first page's count.
		int tempSize = loadLogPage(pageIndex, pageSize);
		if(tempSize == 0){
			setHeaderHeight(320);
		}else{
			setHeaderHeight(200);
		}
		refreshAdapter();
	}
	
	private void loadPoints(){
		if(userInfo == null){
			userInfo = new UserInfoManager(context);
		}
		pointsTotal = userInfo.getPoints();
	}
	
	private String loadExchange(){
		exchangeValue = "10";
		return exchangeValue;
	}
	
	/**
	 * If either string fails to parse, including a null points value, temp stays 0 and the result
	 * is "0".
	 */
	private String computeRemain(String all, String exchange){
		long temp = 0;
		try{
			temp = Long.parseLong(all) - Long.parseLong(exchange);
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
		remainValue = "" + temp;
		return remainValue;
	}
	
	private void setHeaderHeight(int dp){
		android.view.ViewGroup.LayoutParams layoutParams = headerLayout.getLayoutParams();
		layoutParams.height = DensityUtil.dpToPx(resources, dp);
		headerLayout.setLayoutParams(layoutParams);
	}
	
	/**
	 * The set drops entries that equal ones already loaded. The page only advances after a full
	 * page of 6 came back for the page it points at, so a short last page is asked for again on
	 * the next scroll to the end, and reloading page 0 on resume skips no page.
	 */
	private int loadLogPage(int pageIndex, int pageSize){
		adjustHeaderHeight();
		List<LogEntry> tempArray = logManager.getDomobLogs(pageIndex, pageSize);
		domobLogSet.addAll(tempArray);
		sortLogs();
		// The parameters shadow the static fields, hence the class-qualified names.
		if(tempArray.size() >= UserCenterMoneyView.pageSize && pageIndex == UserCenterMoneyView.pageIndex){
			UserCenterMoneyView.pageIndex++;
		}
		return tempArray.size();
	}
	
	private void sortLogs(){
		logList.clear();
		logList.addAll(domobLogSet);
		// Uses LogEntry's own ordering.
		Collections.sort(logList);
	}
	
	private void adjustHeaderHeight(){
		if(domobLogSet.size() == 0){
			setHeaderHeight(320);
		}else{
			setHeaderHeight(200);
		}
	}
	
	private void refreshAdapter(){
		if(adapter == null){
			adapter = new MoneyListAdapter();
			listView.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}

	private void initHeader() {
		headerView = View.inflate(context, R.layout.usercenter_list_item_header, null);
		headerLayout = (LinearLayout) headerView.findViewById(R.id.usercenter_header_ll);
		tvUsedTraffic = (TextView) headerView.findViewById(R.id.tv_usercenter_usedtraffick);
		tvM = (TextView)headerView.findViewById(R.id.tv_usercenter_m);
		tvLeft = (TextView)headerView.findViewById(R.id.tv_usercenter_left);
		// These two views live in the panel's root layout, not in the header, so they are found
		// with findView.
		tvHasExchange = (TextView) findView(R.id.tv_has_exchange);
		tvHasMade = (TextView) findView(R.id.tv_has_made);
		ivIcon = (ImageView)headerView.findViewById(R.id.iv_icon);
		ivIcon.setOnClickListener(this);
		tvUsedTraffic.setTypeface(BusinessHandler.getInstance().fontLowvetica);
		tvLeft.setTypeface(BusinessHandler.getInstance().fontLowvetica);
		updateHeaderText();
		listView.addHeaderView(headerView);
	}
	
	private void updateHeaderText(){
		tvHasExchange.setText(exchangeValue);
		tvHasMade.setText(pointsTotal);
		tvUsedTraffic.setTypeface(BusinessHandler.getInstance().fontLowvetica);
		tvUsedTraffic.setTextSize(34.0F);
		tvUsedTraffic.setText(remainValue);
		// Hides the unit label and shows the remain value at 34 sp with the exchange caption.
		tvM.setVisibility(View.GONE);
		tvLeft.setText("兑换");
	}

	@Override
	public void setListener() {
		
	}
	
	/**
	 * Rereads points and the header, then reloads page 0; the set drops entries it already holds,
	 * so only new ones are added.
	 */
	@Override
	public void onResume(){
		loadPoints();
		loadExchange();
		computeRemain(pointsTotal, exchangeValue);
		updateHeaderText();
		loadLogPage(0, pageSize);
		refreshAdapter();
	}
	
	class ListViewHolder {
		public TextView timeView;
		public ImageView icon;
		public TextView contentView;
	}
	
	class MoneyListAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			// Counts data rows only. ListView offsets positions past its header itself, so
			// positions here index logList directly.
			return logList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder mHolder;
			if (convertView != null) {
				// A reused row carries the holder set as its tag when the row was first inflated.
				mHolder = (ListViewHolder) convertView.getTag();
			} else {
				mHolder = new ListViewHolder();
				convertView = View.inflate(context, R.layout.usercenter_list_item, null);
				mHolder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
				mHolder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				mHolder.contentView = (TextView) convertView.findViewById(R.id.tv_content2);
				convertView.setTag(mHolder);
			}
			setItemDataByPosition(mHolder, position);
			return convertView;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Rows are not enabled, so they cannot be clicked or selected.
			return false;
		}
	}
	
	public void setItemDataByPosition(ListViewHolder viewHolder, int position) {
		LogEntry logEntry = logList.get(position);
		String dateTime = logEntry.getDateTime();
		// getDateTime must hold a space followed by a time with colons; "x 14:05:33" gives
		// shortTime "14:05". Without a space, the index 1 lookup throws.
		String[] split = logEntry.getDateTime().split(" ")[1].split(":");
		String shortTime = split[0] + ":" + split[1];
		int type = logEntry.getType();
		String event = logEntry.getEvent();
		// Type 4 shows the event as content and the date-time in the time view. Type 5 swaps them
		// and uses the second icon. Other types set nothing, so a recycled row keeps its previous
		// content.
		if(4 == type){
			viewHolder.contentView.setText(event);
			viewHolder.icon.setBackgroundResource(eventIcons[0]);
			viewHolder.timeView.setText(dateTime);
			
		}else if(5 == type){
			viewHolder.contentView.setText(dateTime);
			viewHolder.icon.setBackgroundResource(eventIcons[1]);
			viewHolder.timeView.setText(event);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_icon:
			Intent intent = new Intent(context, ExchangeTrafficBeeActivity.class);
			context.startActivity(intent);
			break;

		default:
			break;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(adapter != null){
			int total = adapter.getCount() - 1; //最后一条数据的位置
			// total is the last data index and lastVisibleIndex the last visible data index, so a
			// page loads when scrolling stops at the last row.
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && total == lastVisibleIndex){
				loadLogPage(pageIndex, pageSize);
				refreshAdapter();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Subtracts one for the header and one for zero-based indexing. With first 2 and 5
		// visible, list rows 2 to 6 show, which ends at data index 5. With 6 entries, total is
		// also 5, so the next page loads.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 2; //去掉列表头后最后可见数据的位置
	}

	@Override
	protected String getViewName() {
		// syncRadioButtons in UserCenterFragment matches this name to check the money button.
		return "UserCenterMoneyMiddleView";
	}
}
