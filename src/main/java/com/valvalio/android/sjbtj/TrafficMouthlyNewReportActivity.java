/*
 * Shows the current SIM's traffic bill for one month, defaulting to the month before the current
 * one. Paging moves back up to five more months and never past that default month. onCreate works
 * out the yyyyMM query month and asks DataCache for the report. The callback stores the response
 * and posts a message to mHandler, which copies the fee and traffic figures into fields. mHandler
 * then redraws the text, the used-traffic sector, the fee pie graph and the fee list. The
 * prev/next buttons recompute the month from two offset counters and are made unclickable while a
 * request is pending; the handler or onResume makes them clickable again.
 */
package com.valvalio.android.sjbtj;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalio.android.sjbtj.ui.BitmapUtils;
import com.valvalio.android.sjbtj.ui.DensityUtil;
import com.valvalio.android.sjbtj.ui.PieGraph;
import com.valvalio.android.sjbtj.ui.PieSlice;
import com.valvalio.android.sjbtj.ui.RoundProgressBar;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import unnamed.BusinessHandler;
import unnamed.DataCache;
import unnamed.DataItem;
import unnamed.DebugLog;
import unnamed.FeeInfo;
import unnamed.FeeItem;
import unnamed.SimInfo;
import unnamed.TrafficInfo;
import unnamed.TrafficReportsRequest;
import unnamed.TrafficReportsResponse;
import unnamed.UserConfig;

/**
 * 总流量的月账单
 */

public class TrafficMouthlyNewReportActivity extends Activity implements
        View.OnClickListener {

    public static final String TAG = "TrafficMouthlyReportActivity";

    // 费用单位:分转元
    private static final int FEE_UNIT = 100;
    /**
     * Applied twice in bytesToMb, so byte counts are divided by 1024*1024 to give MB.
     */
    private static final int KB_UNIT = 1024;

    /**
     * Sent by onReportLoaded when the response object is non-null, so the handler can refresh
     * every view on its own looper thread.
     */
    private static final int MSG_REPORT_LOADED = 11;
    /**
     * Sent for a null response; the handler then shows the no-report text and zeroes the figures
     * through refreshReportState.
     */
    private static final int MSG_REPORT_EMPTY = 13;

    /**
     * Byte counts copied from TrafficInfo in loadReportData; they keep their previous values when
     * the response has no TrafficInfo.
     */
    private float used;
    private float amount;
    private float remain;
    private float exceeded;
    private int preMonthOffset;// 代表当前时间往前的月数
    private int nextMonthOffset;// 代表当前时间往下的月数
    /**
     * Stays in 0..5 because onClick rolls back the step that would make it 6, so the default month
     * plus five earlier ones can be reached.
     */
    private int monthSpan;// 已向前翻页的月数
    private List<FeeItem> feeItems = new ArrayList<FeeItem>();
    private Resources mResource;// 资源文件
    private UserConfig userConfig;// user profile
    private String queryMonth;
    private String displayMonth;
    /**
     * Month number without a leading zero, such as "3"; shown in preMonthText.
     */
    private String monthCode = "1";
    /**
     * Fixed in onCreate as the default yyyyMM month and never changed; the next button compares
     * against it as the upper bound.
     */
    private String latestMonthCode;
    private View loadingView;
    private LayoutInflater layoutInflater;
    private List<DataItem> detailList = new ArrayList<DataItem>();
    /**
     * Shared by the pie graph and PacksFeeAdapter: index 0 holds the out-of-package fee and index
     * 1 the package fee, both in yuan. loadReportData appends to it and clearLists empties it.
     */
    private List<Float> feeValues = new ArrayList<Float>();
    private List<AppUsedItem> appUsedList = new ArrayList<TrafficMouthlyNewReportActivity.AppUsedItem>();

    private TrafficReportsResponse reportData;
    private TrafficInfo trafficInfo;
    private PacksFeeAdapter packsFeeAdapter = new PacksFeeAdapter();
    private AppUsedAdapter appUsedAdapter = new AppUsedAdapter();
    private static final int[] PACK_CIRCLE_DRAWABLES = {
            R.drawable.bg_item_lightgreencircle,
            R.drawable.bg_item_lightpinkcircle,
            R.drawable.bg_item_packs_waterbluecircle,
            R.drawable.bg_item_packs_lightyellowcircle,
            R.drawable.bg_item_packs_lightyellowcircle2,
            R.drawable.bg_item_orangeyellowcircle, };
    /**
     * Indexed by pie slice position modulo the array length, so slice 0 (the out-of-package fee)
     * gets the first colour.
     */
    private static final String[] PACK_COLORS = { "#0bd3ed", "#FFb89ef8",
            "#FFc8d339", "#FFedb72b", "#FFe89fbd", "#FFffe51e" };
    private FeeInfo feeInfo;
    private RoundProgressBar sectorProgressBar;
    private ImageButton nextMonthButton;
    private ImageButton prevMonthButton;
    private ListView packsListView;
    private Button showReportButton;
    private TextView currentMonthText;
    private TextView preMonthText;
    private TextView sumText;
    private TextView usedText;
    private TextView leftText;
    private TextView overText;
    private TextView noReportText;
    private TextView totalText;
    private PieGraph packPieGraph;

    /**
     * The Handler is built while the activity is constructed, so its messages run on that thread
     * whatever thread the DataCache callback uses.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REPORT_LOADED:
                    DensityUtil.loadingLayoutDismiss(loadingView);
                    // Must run before the drawing calls below, because it fills used, amount,
                    // remain, exceeded and feeValues, which they read.
                    loadReportData();
                    refreshReportState();
                    drawUsedSector(used, amount);
                    updateTrafficTexts();
                    fillPieGraph(feeValues, packPieGraph);
                    setupAdapters();

                    // Undoes the setClickable(false) from changeMonth now that this month's answer
                    // has arrived.
                    nextMonthButton.setClickable(true);
                    prevMonthButton.setClickable(true);
                    break;
                case MSG_REPORT_EMPTY:
                    DensityUtil.loadingLayoutDismiss(loadingView);
                    refreshReportState();
                    nextMonthButton.setClickable(true);
                    prevMonthButton.setClickable(true);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic_mouth_newreport);
        findViews();
        setupTitleBar();
        initUserConfig();
        // Also sets queryMonth and displayMonth as fields, so updateTrafficTexts below already
        // shows the default month.
        queryMonth = initQueryMonth();
        // For example "yyyy03" gives "3".
        monthCode = monthNumber(queryMonth);
        latestMonthCode = queryMonth;
        // Needs userConfig, so initUserConfig must come first; the answer comes later through
        // onReportLoaded and mHandler.
        requestReport(queryMonth);

        // Draws the text before any response arrives. setupTitleBar has already set mResource,
        // which drawUsedSector needs.
        updateTrafficTexts();
        drawUsedSector(used, amount);
    }

    /**
     * Runs after the report has loaded and also right after a month change. In the second case
     * reportData still holds the previous response, so only a null response there zeroes the
     * figures.
     */
    private void refreshReportState() {
        if (null == reportData) {
            resetData();
            updateTrafficTexts();
            noReportText.setVisibility(View.VISIBLE);
            return;
        }
        noReportText.setVisibility(View.INVISIBLE);
    }

    private void resetData() {
        detailList.clear();
        feeItems.clear();
        // A tiny non-zero total keeps drawUsedSector's used/amount at 0/1e-14 = 0 instead of 0/0,
        // which is NaN.
        amount = 1e-14f;
        exceeded = 0.0f;
        remain = 0f;
        used = 0f;
    }

    /**
     * Both branches compute the same month. The net offset from now is nextMonthOffset -
     * preMonthOffset - 1. For example, in month 3 with pre = 2 and next = 0 the shift is -3,
     * giving month 12 of the previous year: queryMonth "yyyy12", displayMonth "yyyy年12", monthCode
     * "12".
     */
    private void changeMonth(int preMonthOffset, int nextMonthOffset, int id) {
        Calendar cal = Calendar.getInstance();
        String yearStr;
        String monthStr;
        switch (id) {
            case R.id.ibt_pre_mouth:
                // 默认查询前一个月的流量账单,因此需要-1(以下同理)
                cal.add(Calendar.MONTH, -preMonthOffset + nextMonthOffset - 1);
                yearStr = String.valueOf(cal.get(Calendar.YEAR));
                // Pads one-digit months with a zero, so month 3 becomes "03" and queryMonth stays
                // six digits.
                monthStr = String.valueOf(cal.get(Calendar.MONTH) + 1)
                        .length() == 2 ? String.valueOf(cal.get(Calendar.MONTH) + 1)
                        : "0" + String.valueOf(cal.get(Calendar.MONTH) + 1);
                queryMonth = yearStr.concat(monthStr);
                displayMonth = yearStr.concat("年").concat(monthStr);
                monthCode = String.valueOf(cal.get(Calendar.MONTH) + 1);
                break;
            case R.id.ibt_next_mouth:
                cal.add(Calendar.MONTH, -preMonthOffset + nextMonthOffset - 1);
                yearStr = String.valueOf(cal.get(Calendar.YEAR));
                monthStr = String.valueOf(cal.get(Calendar.MONTH) + 1)
                        .length() == 2 ? String.valueOf(cal.get(Calendar.MONTH) + 1)
                        : "0" + String.valueOf(cal.get(Calendar.MONTH) + 1);
                queryMonth = yearStr.concat(monthStr);
                displayMonth = yearStr.concat("年").concat(monthStr);
                monthCode = String.valueOf(cal.get(Calendar.MONTH) + 1);
                break;

            default:
                break;
        }
        // Any id, even one matching no branch, disables both buttons until mHandler or onResume
        // enables them again. This keeps a second paging click from starting while a request is
        // pending.
        nextMonthButton.setClickable(false);
        prevMonthButton.setClickable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes both buttons clickable again when the activity returns to the front, for example
        // after the share screen closes.
        nextMonthButton.setClickable(true);
        prevMonthButton.setClickable(true);
    }

    private String initQueryMonth() {
        String yearStr;
        String monthStr;
        Calendar cal = null;
        // 流量默认是当月上个月的数据;所以传入-1
        if (cal == null) {
            cal = Calendar.getInstance();
            // Calendar.add rolls the year back too, so in month 1 this gives month 12 of the
            // previous year.
            cal.add(Calendar.MONTH, -1);
            // 当前年
            yearStr = String.valueOf(cal.get(Calendar.YEAR));
            // 当前月
            monthStr = String.valueOf(cal.get(Calendar.MONTH) + 1).length() == 2 ? String.valueOf(cal
                    .get(Calendar.MONTH) + 1) : "0" + String.valueOf(cal.get(Calendar.MONTH) + 1);
            queryMonth = yearStr.concat(monthStr);
            displayMonth = yearStr.concat("年").concat(monthStr);
        }
        return queryMonth;
    }

    // 取年月字符串末两位的月份,去掉前导0
    private String monthNumber(String month) {
        int endIndex = month.length();
        // The input must have at least two characters and end in two digits, or substring or
        // parseInt throws.
        return String.valueOf(Integer.parseInt(month.substring(endIndex - 2, endIndex)));
    }

    private void drawUsedSector(float used, float amount) {
        // Converts the used share of the total into degrees. For example, used 300 of amount 1200
        // gives 0.25 * 360 = 90.
        float currentSweep = (used / amount) * 360;
        sectorProgressBar.setCurrentAngle(270.0f);
        sectorProgressBar.setCurrentSweep(currentSweep);
        // The sector width is 12 dp, turned into pixels with the resources that setupTitleBar
        // stored in mResource.
        sectorProgressBar.setSectorWidth(DensityUtil.dpToPx(mResource, 12));
        sectorProgressBar.invalidate();
    }

    protected void updateTrafficTexts() {
        setTrafficText(sumText, amount);
        setTrafficText(usedText, used);
        setTrafficText(leftText, remain);
        setTrafficText(overText, exceeded);
        updateMonthTexts();
    }

    private void updateMonthTexts() {
        // displayMonth is in the form "yyyy年MM".
        currentMonthText.setText(displayMonth);// 设置年月
        preMonthText.setText(monthCode);// 设置月份
    }

    /**
     * Only called from MSG_REPORT_LOADED, where reportData is non-null.
     */
    protected void loadReportData() {
        feeInfo = reportData.getFeeInfo();
        long exceededFee = 0;
        long packFee = 0;
        if (null != feeInfo) {
            exceededFee = feeInfo.getExceededFee();
            feeItems = feeInfo.getFeeItemList();
            for (int i = 0; i < feeItems.size(); i++) {
                FeeItem feeItem = feeItems.get(i);
                // Adds up every fee item's fee to give the package fee, in fen like exceededFee.
                packFee += feeItem.getFee();
            }
        }
        if (null == feeValues) {
            feeValues = new ArrayList<Float>();
        }

        // Appends without clearing, so feeValues holds exactly two entries only because clearLists
        // empties it on each month change. For example, 1250 fen becomes 12.5 yuan.
        feeValues.add(exceededFee * 1.0f / FEE_UNIT);
        feeValues.add(packFee * 1.0f / FEE_UNIT);

        trafficInfo = reportData.getTrafficInfo();
        if (trafficInfo != null) {
            amount = trafficInfo.getAmount();
            exceeded = trafficInfo.getExceeded();
            remain = trafficInfo.getRemain();
            used = trafficInfo.getUsed();
            detailList = trafficInfo.getDetailList();
        }

    }

    private void initUserConfig() {
        userConfig = UserConfig.getInstance(this);
    }

    /**
     * Each of the MDN, operator code and province code is sent as "" when it is missing or empty.
     * The loading view stored in loadingView is dismissed by mHandler when the answer arrives.
     */
    private void requestReport(String month) {
        int curSimIndex = userConfig.getCurrentSim();
        // The IMSI comes from the slot that userConfig marks as current; a null entry becomes ""
        // before the lookups below.
        String curImsi = SimInfo.getInstance(this).imsis[curSimIndex];
        curImsi = curImsi == null ? "" : curImsi;
        String phoneNum = userConfig.getUserMDN(curImsi);
        String operators = userConfig.readSimOperatorCode(curImsi);
        String province = userConfig.readSimProvinceCode(curImsi);
        if (TextUtils.isEmpty(phoneNum)) {
            phoneNum = "";
        }
        if (TextUtils.isEmpty(operators)) {
            operators = "";
        }
        if (TextUtils.isEmpty(province)) {
            province = "";
        }

        TrafficReportsRequest request = new TrafficReportsRequest();
        request.setMdn(phoneNum);
        request.setMonth(month);
        request.setOperators(operators);
        request.setProvince(province);
        String loadingInfo = getResources().getString(R.string.bolt_loading_data);
        loadingView = DensityUtil.loadingLayoutShow(this, loadingInfo);
        DataCache.getInstance(this).getTrafficMonthlyReport(request,
                new DataCache.CacheCallback() {
                    @Override
                    public void OnCacheObject(Object obj) {
                        try {
                            onReportLoaded(obj);
                        } catch (Exception e) {
                            // An exception from onReportLoaded, such as a failed cast, is only
                            // logged here, so no handler message is sent.
                            DebugLog.printThrowable(e);
                        }
                    }
                }, queryMonth);
    }

    protected void onReportLoaded(Object object) {
        // reportData is set before the message is sent, so the handler always reads the response
        // that triggered it.
        reportData = (TrafficReportsResponse) object;
        if (object != null) {
            mHandler.sendEmptyMessage(MSG_REPORT_LOADED);
        } else {
            mHandler.sendEmptyMessage(MSG_REPORT_EMPTY);
        }
    }

    private void findViews() {
        layoutInflater = this.getLayoutInflater();
        sumText = (TextView) findViewById(R.id.tv_traffic_mouth_sum);
        usedText = (TextView) findViewById(R.id.tv_traffic_mouth_sum_use);
        leftText = (TextView) findViewById(R.id.tv_traffic_mouth_sum_left);
        overText = (TextView) findViewById(R.id.tv_traffic_mouth_sum_over);
        currentMonthText = (TextView) findViewById(R.id.tv_current_mouth);
        preMonthText = (TextView) findViewById(R.id.tv_currentpre_mouth);
        noReportText = (TextView) findViewById(R.id.tv_traffic_noreport);
        totalText = (TextView) findViewById(R.id.tv_traffic_mouthreport_total);

        packPieGraph = (PieGraph) findViewById(R.id.pg_packs);
        packPieGraph.setThickness(getResources().getDimensionPixelSize(
                R.dimen.tv_traffic_mouth_pie_width));
        packsListView = (ListView) findViewById(R.id.lv_traffic_mouthreport_packs);
        packsListView.setDivider(null);
        prevMonthButton = (ImageButton) findViewById(R.id.ibt_pre_mouth);
        nextMonthButton = (ImageButton) findViewById(R.id.ibt_next_mouth);
        showReportButton = (Button) findViewById(R.id.bt_showreport);
        showReportButton.setOnClickListener(this);
        prevMonthButton.setOnClickListener(this);
        nextMonthButton.setOnClickListener(this);
        sectorProgressBar = (RoundProgressBar) findViewById(R.id.tmp_cicle);
    }

    // 填充饼状图数据
    private void fillPieGraph(List<Float> packDataList, PieGraph pieGraph) {
        // Removes the old slices first, so repeated calls replace the graph rather than adding to
        // it.
        pieGraph.removeSlices();
        float total = 0;
        for (int i = 0; i < packDataList.size(); i++) {
            PieSlice slice = new PieSlice();
            float packValueInMb = packDataList.get(i);
            slice.setValue(packValueInMb);
            slice.setColor(Color.parseColor(PACK_COLORS[i % PACK_COLORS.length]));
            total += packValueInMb;
            pieGraph.addSlice(slice);
        }
        // Shows the sum of all slices, for example 12.5 + 38.0 shows "50.5".
        totalText.setText("".concat(total + ""));
        totalText.setTypeface(BusinessHandler.getInstance().fontLowvetica);
    }

    /**
     * Only packsFeeAdapter is attached to a list; it reads feeValues directly, so it shows
     * whatever loadReportData last filled in.
     */
    private void setupAdapters() {
        if (packsFeeAdapter == null) {
            packsFeeAdapter = new PacksFeeAdapter();
        }
        if (appUsedAdapter == null) {
            appUsedAdapter = new AppUsedAdapter();
        }
        packsListView.setAdapter(packsFeeAdapter);
    }

    /**
     * 标题栏设置
     */
    private void setupTitleBar() {
        mResource = getResources();
        // Passes this activity as the click listener, and onClick finishes the activity when the
        // title's left button is pressed.
        DensityUtil.commondTitleBarConfiguration(this, mResource
                .getString(R.string.traffic_mouth_common_newtitle), R.drawable.button_back_selector,
                0, this, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commond_imagebutton_title_leftbutton:
                finish();
                break;
            case R.id.ibt_pre_mouth:
                noReportText.setVisibility(View.INVISIBLE);
                // The offset is incremented before changeMonth so the candidate month can be
                // computed, then rolled back below if it goes past the limit.
                preMonthOffset = preMonthOffset + 1;
                monthSpan++;
                changeMonth(preMonthOffset, nextMonthOffset, R.id.ibt_pre_mouth);

                // The sixth step back is refused, so the default month plus five earlier months
                // can be reached.
                if (monthSpan > 5) {
                    preMonthOffset = preMonthOffset - 1;
                    monthSpan--;
                    Toast.makeText(this, "只能查询前六个账单,不包含当月", Toast.LENGTH_SHORT).show();
                    nextMonthButton.setClickable(true);
                    prevMonthButton.setClickable(true);
                    break;
                }
                updateMonthTexts();
                requestReport(queryMonth);
                // reportData here still refers to the previous answer, so these calls redraw with
                // the cleared feeValues and the old figures. mHandler redraws again when the new
                // month's answer arrives.
                refreshReportState();
                clearLists();
                refreshPackList();
                updateTrafficTexts();
                drawUsedSector(used, amount);
                break;
            case R.id.ibt_next_mouth:
                noReportText.setVisibility(View.INVISIBLE);
                nextMonthOffset = nextMonthOffset + 1;
                changeMonth(preMonthOffset, nextMonthOffset, R.id.ibt_next_mouth);
                // yyyyMM values compare as integers in calendar order, so "yyyy12" is less than
                // the next year's "01", and crossing a year boundary works.
                int iMonthCode = Integer.parseInt(queryMonth);
                int iLatestMonthCode = Integer.parseInt(latestMonthCode);
                // Year and month are compared, against latestMonthCode, which is fixed in
                // onCreate as the default month.
                if (iMonthCode > iLatestMonthCode) {
                    nextMonthOffset = nextMonthOffset - 1;
                    Toast.makeText(this, "只能查询前六个账单,不包含当月", Toast.LENGTH_SHORT).show();
                    nextMonthButton.setClickable(true);
                    prevMonthButton.setClickable(true);
                    break;
                }
                // Stepping forward lowers the count of months moved back, which frees a step for
                // the prev button's limit.
                monthSpan--;
                updateMonthTexts();
                requestReport(queryMonth);
                refreshReportState();
                clearLists();
                refreshPackList();
                updateTrafficTexts();
                drawUsedSector(used, amount);
                break;
            case R.id.bt_showreport:
                shareScreenshot();
                break;
            default:
                break;
        }
    }

    private void shareScreenshot() {
        String saveFileName = "currentPic";
        // 截取当前图片
        Bitmap shotBitmap = BitmapUtils.takeScreenShot(this);
        // 在自己的app中保存当前图片
        byte[] buffer = BitmapUtils.savePic(this, shotBitmap, saveFileName);
        Intent intent = new Intent(this, MySnsActivity.class);
        intent.putExtra(MySnsActivity.EXTRA_FROM, MySnsActivity.FROM_IMAGE);
        intent.putExtra(MySnsActivity.EXTRA_WX_TITLE, "超人月报");
        intent.putExtra(MySnsActivity.EXTRA_MESSAGE, "月报截图分享");
        intent.putExtra(MySnsActivity.EXTRA_BITMAP_BYTES, buffer);
        startActivity(intent);

    }

    // 状态重置后需要更新饼状图和列表数据
    private void refreshPackList() {
        // Redraws the pie and notifies both adapters so their counts match the lists that
        // clearLists has just emptied.
        fillPieGraph(feeValues, packPieGraph);
        packsFeeAdapter.notifyDataSetChanged();
        appUsedAdapter.notifyDataSetChanged();
    }

    private void clearLists() {
        appUsedList.clear();
        feeValues.clear();
    }

    // 保留一个小数
    private float roundOneDecimal(float targeteNum) {
        DecimalFormat df = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.US));
        // The US symbols make the output use '.' in every locale, so Float.parseFloat can read it
        // back. For example, 1.26 gives "1.3", and values below 0.05 give ".0", which parses to
        // 0.0.
        return Float.parseFloat(df.format(targeteNum));
    }

    // 把流量由b转为保留一个小数的mb
    private String bytesToMb(float byteValue) {
        // Divides in double. For example, 1572864 bytes / 1048576 = 1.5, shown as "1.5".
        double mbValue = byteValue / ((double) KB_UNIT * KB_UNIT);
        return "" + roundOneDecimal((float) mbValue);
    }

    private void setTrafficText(TextView tv, float amountValue) {
        String valueMb = bytesToMb(amountValue);
        tv.setText(valueMb);
        tv.setTypeface(BusinessHandler.getInstance().fontLowvetica);
    }

    /**
     * One row for each entry in feeValues, so two rows after a successful load and none after
     * clearLists.
     */
    class PacksFeeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return feeValues.size();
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
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses the holder stored in the view's tag when the ListView recycles a row, so the
            // views are looked up only once per row.
            ViewHolder holder = null;
            if (null == view) {
                holder = new ViewHolder();
                view = layoutInflater.inflate(R.layout.item_traffic_mouthreport_packs_fee, null);
                holder.packCircle = (ImageView) view.findViewById(R.id.iv_traffic_mouthpack_circle);
                holder.packFeeDetail = (TextView) view.findViewById(R.id.tv_packs_feedetail);
                holder.packFeeValue = (TextView) view.findViewById(R.id.tv_packs_feevalue);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            setItemData2PositionForPacks(position, holder);
            return view;
        }

    }

    /**
     * Reads appUsedList, which this activity clears but does not fill in the code here, and which
     * uses the same ViewHolder pattern.
     */
    class AppUsedAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return appUsedList.size();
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
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder = null;
            if (null == view) {
                holder = new ViewHolder();
                view = layoutInflater.inflate(R.layout.item_traffic_mouthreport_lastmouth_used,
                        null);
                holder.appIcon = (ImageView) view.findViewById(R.id.iv_app_icon);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.pb_app_lastmouth_used);
                holder.appUsedText = (TextView) view.findViewById(R.id.tv_traffic_mouth_appused);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            setItemData2PositionForAppUsed(position, holder);
            return view;
        }

    }

    /**
     * Both adapters use this holder; each one fills only its own fields.
     */
    class ViewHolder {
        ImageView packCircle;
        TextView packFeeDetail;
        TextView packFeeValue;
        ImageView appIcon;
        ProgressBar progressBar;
        TextView appUsedText;
        TextView unusedText;
    }

    class PackItem {
        Drawable circleBackground;
        String packName;
        int packValue;

        public PackItem(Drawable cirlBG, String packName, int packValue) {
            this.circleBackground = cirlBG;
            this.packName = packName;
            this.packValue = packValue;
        }

    }

    class AppUsedItem implements Comparable<AppUsedItem> {
        Drawable icon;
        int usedValue;

        public AppUsedItem(Drawable icon, int usedValue) {
            super();
            this.icon = icon;
            this.usedValue = usedValue;
        }

        /**
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        @Override
        public int compareTo(AppUsedItem another) {
            // Sorts in ascending order of usedValue. Comparing the values directly, instead of
            // subtracting them, cannot overflow.
            return this.usedValue > another.usedValue ? 1 : this.usedValue < another.usedValue ? -1
                    : 0;
        }
    }

    public void setItemData2PositionForPacks(int position, ViewHolder holder) {
        // The circle background cycles through the six drawables, so row 6 reuses the first.
        holder.packCircle.setBackgroundDrawable(getResources().getDrawable(
                PACK_CIRCLE_DRAWABLES[position % PACK_CIRCLE_DRAWABLES.length]));
        String packFeeName = "";
        // Labels match the order in which loadReportData appends: row 0 is the out-of-package fee
        // and row 1 the package fee. Any later row gets an empty label.
        if (position == 0) {
            packFeeName = "套餐外费用:";
        } else if (position == 1) {
            packFeeName = "套餐费用:";
        }
        holder.packFeeValue.setText("".concat(String.valueOf(feeValues.get(position))));
        holder.packFeeDetail.setText(packFeeName);
        holder.packFeeValue.setTypeface(BusinessHandler.getInstance().fontLowvetica);
    }

    public void setItemData2PositionForAppUsed(int position, ViewHolder holder) {
        holder.appIcon.setBackgroundDrawable(appUsedList.get(position).icon);
        // Every bar's maximum is entry 0's value, so all rows are drawn relative to the first item
        // in the list.
        holder.progressBar.setMax(appUsedList.get(0).usedValue);
        holder.progressBar.setProgress(appUsedList.get(position).usedValue);
        holder.appUsedText.setText("".concat(String.valueOf(appUsedList.get(position).usedValue)));
        holder.appUsedText.setTypeface(BusinessHandler.getInstance().fontLowvetica);
    }

}
