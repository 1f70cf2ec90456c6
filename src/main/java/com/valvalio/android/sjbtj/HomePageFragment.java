/*
 * Home-screen fragment that shows the current SIM's monthly data use as a water bottle, number
 * rows, a days-left ring and bill and points figures, and lets the user start a usage check.
 * Package data comes from the NetTrafficService binder: onBinderChange and onResume reload the
 * packages for the current SIM, pick the type-0 package and redraw the water level and numbers.
 * Checks start from onResume (checkData2(false)), from a pull-to-refresh (checkData2(true)) or
 * from a pending flag, and run on a worker thread through BusinessHandler.checkData. Results come
 * back as messages to messageHandler: code 0 for the start status, 2 for the final result, 1 when
 * the water animation ends, and 1000/1001 for bill replies. Sliding-menu, pull and scroll
 * callbacks pause and restore the water surface while the screen moves.
 */
package com.valvalio.android.sjbtj;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalio.android.sjbtj.nettraffic.DateUtils;
import com.valvalio.android.sjbtj.nettraffic.NetTrafficService;
import com.valvalio.android.sjbtj.nettraffic.TrafficChecker;
import com.valvalio.android.sjbtj.nettraffic.TrafficData.AppTraffic;
import com.valvalio.android.sjbtj.nettraffic.TrafficData.PackageUsedTraffic;
import com.valvalio.android.sjbtj.ui.DensityUtil;
import com.valvalio.android.sjbtj.ui.FlowWaterSurfaceView;
import com.valvalio.android.sjbtj.ui.LoadingLabels;
import com.valvalio.android.sjbtj.ui.PullToRefreshBase;
import com.valvalio.android.sjbtj.ui.PullToRefreshScrollView;
import com.valvalio.android.sjbtj.ui.Rotate3dAnimation;
import com.valvalio.android.sjbtj.ui.RoundProgressBar;
import com.slidingmenu.lib.SlidingMenu;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AcctStatResponse;
import unnamed.AccountRequest;
import unnamed.AppPrefs;
import unnamed.AppUtils;
import unnamed.Analytics;
import unnamed.BaseResponse;
import unnamed.BusinessHandler;
import unnamed.DebugLog;
import unnamed.NetUtils;
import unnamed.PointsResponse;
import unnamed.ResponseCallback;
import unnamed.SimInfo;
import unnamed.UserConfig;
import unnamed.UserInfoManager;

/**
 * The fragment is its own click, binder, pull, scroll and menu listener, so each registration in
 * initViews, initBottomButtons and initPullToRefresh passes this.
 */
public class HomePageFragment extends Fragment implements View.OnClickListener,
		BinderChangeListener, PullToRefreshBase.OnPullEventListener<ScrollView>,
		PullToRefreshBase.OnRefreshListener<ScrollView>, PullToRefreshBase.RefreshEndScrollListener,
		SlidingMenu.OnCloseListener, SlidingMenu.OnClosedListener,
		SlidingMenu.OnOpenListener, SlidingMenu.OnOpenedListener {
	/**
	 * Also used as the page name passed to Analytics.onPageStart and onPageEnd.
	 */
	public static final String TAG = "HomePageFragment";

	private static final int STATE_IDLE = 0;

	private static final int STATE_CHECKING = 1;

	private static final int STATE_DONE = 2;

	/**
	 * Seconds, not milliseconds: checkData2 divides the elapsed time by 1000 before comparing, so
	 * 300 means five minutes between checks for a bound user.
	 */
	private static final long MIN_REFRESH_INTERVAL = 300;

	/**
	 * The same five-minute gap in seconds, applied by checkData2 when the user is not bound.
	 */
	private static final long MIN_CHECK_INTERVAL = 300;

	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes; an automatic check under the package-name rule runs only
	 * if monthly use has grown by more than this since the last check.
	 */
	private static final long TRAFFIC_THRESHOLD_BYTES = 5 * 1024 * 1024;

	/**
	 * Rebuilt by reloadPackages for the current SIM only, keyed by package type, so a later
	 * package of the same type replaces an earlier one.
	 */
	private Map<Integer, PackageUsedTraffic> packageMap = new HashMap<Integer, PackageUsedTraffic>();

	private View rootView;

	private TextView usedFlowText;

	private TextView unusedFlowText;

	private TextView usedMoney;

	private TextView unusedMoney;

	private TextView monthMoney;

	private TextView monthUnusedMoney;

	private TextView totalFlow;

	private TextView trafficMoney, trafficMoneyTitle;

	private ImageView trafficMoneyIcon;

	private TextView myPointsValue, myPointsTitle;

	private TextView currentDay, currentFlowText;

	private RoundProgressBar monthCircle;

	private LinearLayout monthCircleLayout;

	private RelativeLayout usedMoneyLayout;

	private RelativeLayout unusedMoneyLayout;

	private RelativeLayout totalFlowLayout;

	private RelativeLayout myPointsLayout;

	private RelativeLayout trafficMoneyLayout;

	private ImageView imageView;

	private View tipsView;

	private ImageView usedTipsIcon;

	private FlowWaterSurfaceView waterSurfaceView;

	private TextView userName;

	private TextView userPhone;

	private ImageView userIcon;

	private UserInfoManager userInfoManager;

	private PullToRefreshScrollView refreshScrollView;

	private RelativeLayout pullGuideLayout;

	private ImageView pullGuideIcon;

	private TextView pullGuideText;

	private RotateAnimation rotateAnimation;

	/**
	 * Consumed once by runPendingCheck on the next onResume, which clears it before doing anything
	 * else.
	 */
	private boolean pendingCheck = false;

	/**
	 * When set and a previous check time exists, refreshWaterLevel plays the fade-in water
	 * animation instead of drawing a static level, then clears it.
	 */
	private boolean checkOnceAgain = false;

	private RelativeLayout leftButton;

	private ImageButton eraserButton;

	private ImageButton protectButton;

	private ImageView messageMark;

	private LinearLayout boltonButton;

	private LinearLayout userCenterButton;

	private LinearLayout findButton;

	/**
	 * Monthly allowance in MB, written by refreshUsedTotal and read by the month-ring click rule.
	 */
	private float monthTotal;

	/**
	 * Remaining MB, clamped at zero by refreshUsedTotal.
	 */
	private float remainFlow;

	/**
	 * The type-0 entry of packageMap, or null when the binder has no such package for this SIM;
	 * every use falls back to 0 MB in that case.
	 */
	private PackageUsedTraffic currentPackage;

	/**
	 * Null until a binder arrives; reloadPackages, refreshWaterLevel, refreshTrafficUsage and
	 * updateTextTips all do nothing while it is null.
	 */
	private NetTrafficService.NetTrafficBinder trafficBinder;

	/**
	 * Set only from message 1000 and read by showBillInfo right after.
	 */
	private AcctStatResponse billInfo;

	/**
	 * Both day counts are recomputed by updateMonthReminder each time the view is created.
	 */
	private int daysInMonth;

	private int daysLeft;

	/**
	 * Read once in initUserState from the current SIM's IMSI and compared against the literal
	 * codes "079" and "022" throughout.
	 */
	private String provinceCode;

	private UserConfig userConfig;

	private SimInfo simInfo;

	/**
	 * These two flags are a snapshot taken at view creation; later checks call BusinessHandler
	 * directly instead.
	 */
	private boolean isUserBound;

	private boolean isServiceReady;

	private SlidingMenu slidingMenu;

	private String flowText;

	/**
	 * Created with the no-argument Handler constructor, so messages run on the looper of the
	 * thread that builds the fragment; worker threads and callbacks post here to touch views.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Code 0 comes from checkData2, runPendingCheck and sendCheckSms; onRefreshComplete
			// runs for every status, so the pull header collapses even for statuses that
			// handleCheckStatus ignores.
			case 0:
				handleCheckStatus(msg.arg1);
				refreshScrollView.onRefreshComplete();
				break;
			// Posted by the water surface's listener in playWaterAnimation, so the numbers update
			// only after the bottle has filled.
			case 1:
				refreshUsedTotal();
				break;
			case 2:
				handleCheckResult(msg.arg1);
				break;
			// Only a success result refreshes the portrait and nickname; other results leave the
			// cached profile on screen.
			case UserInfoManager.MSG_USER_ATTRIBUTE:
				switch (msg.arg1) {
				case UserInfoManager.RESULT_SUCCESS:
					refreshUserProfile();
					break;
				}
				break;
			// A bill reply carries an AcctStatResponse in obj; code 1001 only shows a failure
			// toast and leaves the cached amounts in place.
			case 1000:
				billInfo = (AcctStatResponse) msg.obj;
				showBillInfo();
				break;
			case 1001:
				Toast.makeText(getActivity(),
						getString(R.string.cost_request_fail), Toast.LENGTH_LONG)
						.show();
				break;
			}
		}
	};

	/**
	 * The flag is read and cleared by refreshWaterLevel on the next binder change or resume.
	 */
	public void flagOnceAgain(boolean isCreate) {
		checkOnceAgain = isCreate;
	}

	/**
	 * Passing true makes the next onResume run one check through runPendingCheck.
	 */
	public void setPendingCheck(boolean pendingCheck) {
		this.pendingCheck = pendingCheck;
	}

	/**
	 * initUserState must run first because initViews, updateMonthReminder and
	 * updateSectionVisibility all read userConfig and provinceCode.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		initUserState();

		// The phone layout is inflated and then replaced on tablets, so both layouts must contain
		// every id looked up in initViews and initBottomButtons.
		View mainView = inflater.inflate(R.layout.fragment_homepage, null);
		if (AppUtils.isTablet(getActivity())) {
			mainView = inflater.inflate(R.layout.fragment_homepage_pad, null);
		}
		// rootView has to be set before initViews, since initBottomButtons finds its buttons
		// through rootView rather than the passed view.
		rootView = mainView;

		initViews(mainView);

		initUserInfo();

		// Points are loaded only for province "079" when the user is bound and the account service
		// is enabled.
		if (provinceCode.equals("079")) {
			if (isUserBound && isServiceReady) {
				loadIntegralPoints();
			}
		}

		// Runs after initViews because it writes into currentDay and monthCircle.
		updateMonthReminder();

		updateSectionVisibility();

		return mainView;
	}

	/**
	 * The IMSI is taken from SimInfo.imsis at the index of the selected SIM, so the province code
	 * always belongs to the card the user has chosen.
	 */
	private void initUserState() {
		userConfig = UserConfig.getInstance(getActivity());
		simInfo = SimInfo.getInstance(getActivity());
		int simId = userConfig.getCurrentSim();
		String imsi = simInfo.imsis[simId];

		isUserBound = BusinessHandler.getInstance().isUserBind(getActivity());
		isServiceReady = BusinessHandler.getInstance().accountEnabled;
		provinceCode = userConfig.readSimProvinceCode(imsi);
	}

	/**
	 * Flips the money icon in 3D around its own centre for 500 ms; when it ends the icon is hidden
	 * and the amount shown, which is how handleViewClick later tells that the figure has been
	 * revealed.
	 */
	private void startRotateAnimation(float fromDegrees, float toDegrees) {
		final float centerX = trafficMoneyIcon.getWidth() / 2.0f;
		final float centerY = trafficMoneyIcon.getHeight() / 2.0f;
		Rotate3dAnimation rotation = new Rotate3dAnimation(fromDegrees, toDegrees, centerX,
				centerY, 310.0f, true);
		rotation.setDuration(500);
		// With fill-after off the icon drops its rotation at the end; the listener's visibility
		// change is what keeps it out of view.
		rotation.setFillAfter(false);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				trafficMoneyIcon.setVisibility(View.INVISIBLE);
				trafficMoney.setVisibility(View.VISIBLE);
			}
		});

		trafficMoneyIcon.startAnimation(rotation);
	}

	/**
	 * Formats today's bytes for the current SIM with DateUtils and shows them; the value is kept
	 * in flowText as well.
	 */
	private void refreshTrafficUsage() {
		if (trafficBinder != null) {
			int simId = userConfig.getCurrentSim();
			long trafficUsedToday = trafficBinder.getTrafficUsedToday(simId);
			flowText = DateUtils
					.getTrafficShowMessageM(trafficUsedToday);
			currentFlowText.setText(flowText);
		}

	}

	/**
	 * Shows the cached traffic fee at once, starts the flip, then asks for fresh account data
	 * whose reply arrives as message 1000 or 1001.
	 */
	private void loadAccountData() {
		trafficMoney.setText(userConfig.getCurrentFlowMoney());
		startRotateAnimation(0.0f, 180.0f);
		BusinessHandler.getInstance().requestAccountData(
				getActivity(), messageHandler);
	}

	/**
	 * Example: a 30-day month on day 24 gives daysLeft 6 and a ring sweep of 24 / 30 * 360 = 288
	 * degrees.
	 */
	private void updateMonthReminder() {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		final int currentDay = cal.get(Calendar.DAY_OF_MONTH);
		daysLeft = daysInMonth - currentDay;
		this.currentDay.setText(String.valueOf(daysLeft));
		updateMonthCircle(currentDay, daysInMonth);
		boolean isNotice = userConfig.readNearMonthEndNotice();

		// With the notice setting on, "079" shows the ring only in the last 7 days, "022" always
		// shows it and swaps the background at 7 days, and any other province always shows it;
		// with the setting off it is hidden.
		if (isNotice && daysLeft <= 7 && provinceCode.equals("079")) {
			monthCircleLayout.setVisibility(View.VISIBLE);
		} else if (isNotice && provinceCode.equals("022")) {
			if (daysLeft <= 7) {
				monthCircle.setBackgroundResource(R.drawable.bg_round_home_2);
			} else {
				monthCircle.setBackgroundResource(R.drawable.bg_round_home_1);
			}
			monthCircleLayout.setVisibility(View.VISIBLE);
		} else if (isNotice && !provinceCode.equals("022")
				&& !provinceCode.equals("079")) {
			monthCircleLayout.setVisibility(View.VISIBLE);
		} else {
			monthCircleLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * The attribute request answers later through MSG_USER_ATTRIBUTE; refreshUserProfile runs now
	 * so cached data appears straight away.
	 */
	private void initUserInfo() {
		userInfoManager = new UserInfoManager(getActivity());
		userInfoManager.getUserAttribute(messageHandler);
		refreshUserProfile();

		// The phone number is looked up by the current SIM's IMSI; an empty result hides the row
		// instead of showing a blank.
		String userPhone = userConfig
				.getUserMDN(SimInfo.getInstance(
						getActivity().getApplicationContext()).imsis[userConfig
						.getCurrentSim()]);
		if (!TextUtils.isEmpty(userPhone)) {
			this.userPhone.setVisibility(View.VISIBLE);
			this.userPhone.setText(userPhone);
		} else {
			this.userPhone.setVisibility(View.GONE);
		}
	}

	/**
	 * Each field is set only when non-null, so missing data leaves whatever the layout or an
	 * earlier call put there.
	 */
	private void refreshUserProfile() {
		Bitmap portrait = userInfoManager.getPortrait();
		if (portrait != null) {
			userIcon.setImageBitmap(portrait);
		}
		String nickName = userInfoManager.getNickName();
		if (nickName != null) {
			userName.setText(nickName);
		}
	}

	/**
	 * Binds every view, wires click and scroll listeners, builds the spinner animation and finally
	 * pulls the current binder from the host, which must be MainActivity or the casts throw.
	 */
	private void initViews(View main) {
		initBottomButtons();

		// Stays invisible until initBottleTips shows it at the end of this method.
		waterSurfaceView = (FlowWaterSurfaceView) main
				.findViewById(R.id.surfaceview_bottle);
		waterSurfaceView.setVisibility(View.INVISIBLE);

		usedTipsIcon = (ImageView) main.findViewById(R.id.imageview_tips_used);
		usedFlowText = (TextView) main.findViewById(R.id.textview_use);
		unusedFlowText = (TextView) main.findViewById(R.id.textview_unused);
		unusedMoney = (TextView) main
				.findViewById(R.id.textview_unused_money);
		monthMoney = (TextView) main.findViewById(R.id.mouth_money);
		monthUnusedMoney = (TextView) main
				.findViewById(R.id.mouth_unused_money);
		usedMoney = (TextView) main.findViewById(R.id.textview_use_money);
		totalFlow = (TextView) main.findViewById(R.id.textview_total);
		userName = (TextView) main.findViewById(R.id.user_name_textview);
		userPhone = (TextView) main
				.findViewById(R.id.user_phone_number_textview);
		userIcon = (ImageView) main.findViewById(R.id.user_icon);
		refreshScrollView = (PullToRefreshScrollView) main
				.findViewById(R.id.pullview_refresh);
		myPointsTitle = (TextView) main
				.findViewById(R.id.tittle_my_points);
		myPointsValue = (TextView) main.findViewById(R.id.user_my_points);
		trafficMoneyTitle = (TextView) main
				.findViewById(R.id.tittle_traffic_money);
		trafficMoney = (TextView) main
				.findViewById(R.id.traffic_money);
		trafficMoneyIcon = (ImageView) main
				.findViewById(R.id.iv_traffic_money);
		currentDay = (TextView) main.findViewById(R.id.tv_current_day);
		monthCircleLayout = (LinearLayout) main
				.findViewById(R.id.month_cicle_ll);
		monthCircle = (RoundProgressBar) main
				.findViewById(R.id.month_cicle);
		currentFlowText = (TextView) main.findViewById(R.id.tv_current_flow);
		usedMoneyLayout = (RelativeLayout) main
				.findViewById(R.id.relativelayout_used_money);
		unusedMoneyLayout = (RelativeLayout) main
				.findViewById(R.id.relativelayout_unused_money);
		totalFlowLayout = (RelativeLayout) main
				.findViewById(R.id.relativelayout_total_flow);
		myPointsLayout = (RelativeLayout) main
				.findViewById(R.id.relativelayout_my_points);
		trafficMoneyLayout = (RelativeLayout) main
				.findViewById(R.id.relativelayout_traffic_money);
		imageView = (ImageView) main.findViewById(R.id.imageview_image);
		tipsView = main.findViewById(R.id.textview_tips);
		initPullToRefresh();

		waterSurfaceView.setOnClickListener(this);
		monthCircleLayout.setOnClickListener(this);
		usedMoneyLayout.setOnClickListener(this);
		unusedMoneyLayout.setOnClickListener(this);
		trafficMoneyLayout.setOnClickListener(this);
		myPointsLayout.setOnClickListener(this);
		userIcon.setOnClickListener(this);
		main.findViewById(R.id.relativelayout_used)
				.setOnClickListener(this);
		main.findViewById(R.id.relativelayout_unused)
				.setOnClickListener(this);
		main.findViewById(R.id.iv_line).setVisibility(View.INVISIBLE);
		// The custom typeface is applied only when BusinessHandler has loaded it; otherwise the
		// layout fonts stay.
		if (BusinessHandler.getInstance().fontLowvetica != null) {
			usedFlowText.setTypeface(BusinessHandler.getInstance().fontLowvetica);
			unusedFlowText
					.setTypeface(BusinessHandler.getInstance().fontLowvetica);
			unusedMoney
					.setTypeface(BusinessHandler.getInstance().fontLowvetica);
			usedMoney
					.setTypeface(BusinessHandler.getInstance().fontLowvetica);
			totalFlow
					.setTypeface(BusinessHandler.getInstance().fontLowvetica);
			userPhone
					.setTypeface(BusinessHandler.getInstance().fontLowvetica);
			trafficMoney
					.setTypeface(BusinessHandler.getInstance().fontLowvetica);
			myPointsValue
					.setTypeface(BusinessHandler.getInstance().fontLowvetica);
			currentDay.setTypeface(BusinessHandler.getInstance().fontLowvetica);
			// The negative top padding of 6 dp shifts these two numbers up once the custom font is
			// in use.
			currentDay.setPadding(
					0,
					-DensityUtil.dpToPx(getActivity().getResources(), 6),
					0, 0);
			currentFlowText
					.setTypeface(BusinessHandler.getInstance().fontLowvetica);
			currentFlowText.setPadding(
					0,
					-DensityUtil.dpToPx(getActivity().getResources(), 6),
					0, 0);
		}

		pullGuideLayout = (RelativeLayout) main
				.findViewById(R.id.guide_pull_down);
		pullGuideIcon = (ImageView) main.findViewById(R.id.iv_guide_down_icon);
		pullGuideText = (TextView) main.findViewById(R.id.tv_guide);
		// Spins the guide icon endlessly from 360 to 0 degrees around its centre every 500 ms
		// while a check is running; handleCheckStatus starts it and handleCheckResult clears it.
		rotateAnimation = new RotateAnimation(360.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setDuration(500);
		rotateAnimation.setFillAfter(true);

		// Bottle tips are set up before onBinderChange so that updateTextTips sees the right tip
		// state when the binder triggers a refresh.
		initBottleTips();
		// The host's binder may still be null here, in which case the refresh methods skip and a
		// later onBinderChange fills the screen.
		onBinderChange(((MainActivity) getActivity()).serviceBinder);
		slidingMenu = ((MainActivity) getActivity()).getmMenu();
		slidingMenu.setOnOpenedListener(this);
		slidingMenu.setOnOpenListener(this);
		slidingMenu.setOnClosedListener(this);
		slidingMenu.setOnCloseListener(this);
		refreshScrollView.setOnPullEventListener(this);
		refreshScrollView.setRefreshEndScrollListener(this);
	}

	/**
	 * Outside "079", a bound and enabled user sees the two money rows instead of the total row and
	 * a bill request is sent.
	 */
	private void updateSectionVisibility() {
		if (isUserBound && isServiceReady) {
			usedMoneyLayout.setVisibility(View.VISIBLE);
			unusedMoneyLayout.setVisibility(View.VISIBLE);
			totalFlowLayout.setVisibility(View.GONE);
		} else {
			usedMoneyLayout.setVisibility(View.GONE);
			unusedMoneyLayout.setVisibility(View.GONE);
			totalFlowLayout.setVisibility(View.VISIBLE);
		}

		// For "079" the money rows are always hidden; points and traffic money appear only for a
		// bound, enabled user, and the amount stays invisible until the flip animation reveals it.
		if (provinceCode.equals("079")) {
			if (isUserBound && isServiceReady) {
				myPointsLayout.setVisibility(View.VISIBLE);
				trafficMoneyLayout.setVisibility(View.VISIBLE);
				unusedMoneyLayout.setVisibility(View.GONE);
				usedMoneyLayout.setVisibility(View.GONE);
			} else {
				myPointsLayout.setVisibility(View.GONE);
				unusedMoneyLayout.setVisibility(View.GONE);
				trafficMoneyLayout.setVisibility(View.GONE);
				usedMoneyLayout.setVisibility(View.GONE);
			}
			trafficMoneyIcon.setVisibility(View.VISIBLE);
			trafficMoney.setVisibility(View.INVISIBLE);
		} else if (!provinceCode.equals("079")) {
			if (isUserBound && isServiceReady) {
				loadAccountData();
			}
		}
	}

	/**
	 * Draws the month ring as the elapsed fraction of the month, e.g. day 15 of 30 gives a
	 * 180-degree sweep.
	 */
	private void updateMonthCircle(float curr, float sum) {
		float degrees = 360;
		float sweep = curr / sum * degrees;
		monthCircle.setCurrentAngle(270);
		monthCircle.setCurrentSweep(sweep);
		monthCircle.setSectorWidth(DensityUtil.dpToPx(getActivity()
				.getResources(), 4));
		monthCircle.setOpenAnimation(false);
		monthCircle.invalidate();
	}

	/**
	 * Every bottom and title button is routed to handleViewClick through onClick.
	 */
	private void initBottomButtons() {
		messageMark = (ImageView) rootView.findViewById(R.id.iv_message_mark);
		leftButton = (RelativeLayout) rootView.findViewById(R.id.left_button);
		protectButton = (ImageButton) rootView
				.findViewById(R.id.commond_imagebutton_title_Rightbutton);
		findButton = (LinearLayout) rootView
				.findViewById(R.id.commond_find_button);
		boltonButton = (LinearLayout) rootView
				.findViewById(R.id.commond_bolton_button);
		userCenterButton = (LinearLayout) rootView
				.findViewById(R.id.commond_user_center_button);
		eraserButton = (ImageButton) rootView
				.findViewById(R.id.ibt_enter_eraser);

		findButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		protectButton.setOnClickListener(this);
		boltonButton.setOnClickListener(this);
		userCenterButton.setOnClickListener(this);
		eraserButton.setOnClickListener(this);
	}

	/**
	 * Only pulling down from the top starts a refresh, and the last-updated label starts with the
	 * time string from BusinessHandler.
	 */
	private void initPullToRefresh() {
		refreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		Resources resources = getResources();
		LoadingLabels loadingLayout = refreshScrollView
				.getLoadingLayoutProxy();
		loadingLayout.setPullLabel(resources
				.getString(R.string.homepage_refresh_pull));
		loadingLayout.setRefreshingLabel(resources
				.getString(R.string.homepage_refresh_refreshing));
		loadingLayout.setReleaseLabel(resources
				.getString(R.string.homepage_refresh_release));

		refreshScrollView.setOnRefreshListener(this);
		String time = BusinessHandler.getInstance()
				.getCorrectionTimeString(getActivity());
		loadingLayout.setLastUpdatedLabel(time);
	}

	/**
	 * Order matters: packages are reloaded before the title and water level read currentPackage,
	 * and the pending check runs before the automatic checkData2(false).
	 */
	@Override
	public void onResume() {
		Log.e(TAG, "onResume");

		if (waterSurfaceView != null) {
			waterSurfaceView.resume();
		}

		reloadPackages();

		updateTitle();

		updateProtectIcon();

		checkGprsReceiverPrompt();

		refreshWaterLevel();

		runPendingCheck();
		Analytics.onResume(getActivity());
		Analytics.onPageStart(TAG);

		updateMessageMark();
		updateTextTips();
		// An automatic, non-pull check on each resume, still bound by the interval and
		// usage-growth rules in checkData2.
		checkData2(false);

		refreshUserProfile();
		refreshTrafficUsage();

		super.onResume();
	}

	/**
	 * The title view is looked up in rootView on each call rather than kept in a field.
	 */
	private void updateTitle() {
		String titleString = getTitleText();
		TextView tvTitle = (TextView) rootView
				.findViewById(R.id.commond_textview_title_name);
		tvTitle.setText(titleString);
	}

	/**
	 * Starts from the default name, switches to the package name, is replaced by a second title
	 * when the SMS_CALIBRATE switch is off, and on dual-SIM phones gets a card suffix; e.g.
	 * package "A" on SIM 1 becomes "A" plus the card-2 suffix.
	 */
	private String getTitleText() {
		String titleString = getString(R.string.homepage_name);
		if (currentPackage != null) {
			titleString = currentPackage.name;
		}
		if (!UserConfig.getInstance(getActivity()).readFunctionSwitch(
				"SMS_CALIBRATE")) {
			titleString = getString(R.string.homepage_name_tj);
		}
		if (BusinessHandler.isDualSim) {
			int simId = userConfig.getCurrentSim();
			switch (simId) {
			case 0:
				titleString += getString(R.string.homepage_name_card1_title);
				break;
			case 1:
				titleString += getString(R.string.homepage_name_card2_title);
				break;
			}
		}
		return titleString;
	}

	/**
	 * A score of 75 or more picks the high icon; 74 and below pick the low one.
	 */
	private void updateProtectIcon() {
		if (userConfig.getScore() >= 75) {
			protectButton.setImageResource(R.drawable.button_bg_protect_high);
		} else {
			protectButton.setImageResource(R.drawable.button_bg_protect_low);
		}
	}

	/**
	 * The unread count from MainActivity drives both the badge here and the count in the sliding
	 * menu; with no activity the badge is hidden and the menu is not touched.
	 */
	private void updateMessageMark() {
		MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null && mainActivity.getNumUnReadMessage() != 0) {
			messageMark.setVisibility(View.VISIBLE);
		} else {
			messageMark.setVisibility(View.INVISIBLE);
		}
		if(mainActivity != null){
			mainActivity.getmMenu().setMessageCount(mainActivity.getNumUnReadMessage());
		}
	}

	/**
	 * Any non-zero mode stored in AppPrefs opens SmsParseResultActivity with that mode and value;
	 * the new-task flag is set on the intent.
	 */
	private void checkGprsReceiverPrompt() {
		Context context = getActivity();
		int updateMode = AppPrefs.getInstance(context).getGprsReceiverSetMode();
		long value = AppPrefs.getInstance(context).getGprsReceiverSetValue();

		if (updateMode != 0) {
		Intent intent = new Intent(context,SmsParseResultActivity.class);
		intent.putExtra("SMS_UPDATEUI_MODE", updateMode);
		intent.putExtra("SMS_UPDATEUI_VALUE", value);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		}
	}

	/**
	 * Stops the water surface; onResume resumes it.
	 */
	@Override
	public void onStop() {
		Log.e(TAG, "onStop");
		waterSurfaceView.stop();

		super.onStop();
	}

	/**
	 * Copies each package of the current SIM into a new object and names it by type: 1 is
	 * free-time, 2 is local, and 0 or any other type gets the basic name, using short names on
	 * dual-SIM phones.
	 */
	private void reloadPackages() {
		if (trafficBinder != null) {
			packageMap.clear();

			int simId = userConfig.getCurrentSim();

			List<PackageUsedTraffic> packageInfos = trafficBinder
					.getAllPackageUsedData();
			for (int i = 0; i < packageInfos.size(); ++i) {
				PackageUsedTraffic info = packageInfos.get(i);
				// Packages of the other SIM are skipped, so packageMap and currentPackage only
				// ever describe the selected card.
				if (info.simId == simId) {
					PackageUsedTraffic packageInfo = new PackageUsedTraffic();
					packageInfo.type = info.type;
					packageInfo.month_used = info.month_used;
					packageInfo.month_amound = info.month_amound;
					packageInfo.simId = info.simId;

					if (packageInfo.type == 0) {
						packageInfo.name = BusinessHandler.isDualSim ? getString(R.string.short_basic_package_name)
								: getString(R.string.basic_package_name);
					} else if (1 == packageInfo.type) {
						packageInfo.name = BusinessHandler.isDualSim ? getString(R.string.short_freetime_package_name)
								: getString(R.string.freetime_package_name);
					} else if (2 == packageInfo.type) {
						packageInfo.name = BusinessHandler.isDualSim ? getString(R.string.short_local_package_name)
								: getString(R.string.local_package_name);
					} else {
						packageInfo.name = BusinessHandler.isDualSim ? getString(R.string.short_basic_package_name)
								: getString(R.string.basic_package_name);
					}

					DebugLog.debug(TAG, String.format(
							"load: name=%s, type=%d, simId=%d, total=%d, used=%d",
							packageInfo.name, packageInfo.type,
							packageInfo.simId, packageInfo.month_amound,
							packageInfo.month_used));

					packageMap.put(packageInfo.type, packageInfo);
				}
			}

			// currentPackage becomes null when no type-0 package exists for this SIM.
			currentPackage = packageMap.get(0);
		}
	}

	/**
	 * Either plays the fade-in animation, or draws a static level; then manages the pull-down
	 * guide and refreshes the last-updated label.
	 */
	private void refreshWaterLevel() {

		if (trafficBinder != null) {
			int simId = userConfig.getCurrentSim();
			long lastCheckTime = AppPrefs.getInstance(getActivity())
					.getGPRS_UPDATE_TIME(simId);
			// The animation path does not call refreshUsedTotal itself; the numbers update when
			// the water surface posts message 1 at the end.
			if (checkOnceAgain && 0 < lastCheckTime) {
				checkOnceAgain = false;
				playWaterAnimation();
			} else {

				// Bytes are divided by 1,048,576 to get MB, e.g. 1,572,864 bytes becomes 1.5.
				float used = (null != currentPackage) ? currentPackage.month_used
						/ (1024.0f * 1024.0f)
						: 0.0f;
				float total = (null != currentPackage) ? currentPackage.month_amound
						/ (1024.0f * 1024.0f)
						: 0.0f;

				refreshUsedTotal();

				// A last check time of 0 means no check has been stored for this SIM, so the
				// bottle is marked uncorrected and no level is set.
				if (0 == lastCheckTime) {
					waterSurfaceView.correct(false);
				} else {
					waterSurfaceView.correct(true);
					// Remaining fraction, e.g. total 1024 MB and used 256 MB gives (1024 - 256) /
					// 1024 = 0.75; a zero total gives 0.
					waterSurfaceView.setWaterPer(0.0f != total ? (total - used)
							/ total : 0.0f);
				}
			}

			// The guide stays until userConfig records that it was shown.
			if (userConfig.hasShownPullguide()) {

				pullGuideLayout.setVisibility(View.GONE);
			} else {

				// If the guide already shows the pull-down text nothing is reset; any other text,
				// such as the refreshing label, is replaced and the spinner cleared.
				boolean needUpdate = true == pullGuideText
						.getText()
						.toString()
						.equalsIgnoreCase(
								getActivity()
										.getString(
												R.string.homepage_guide_pull_down)) ? false
						: true;

				if (needUpdate) {
					pullGuideText.setText(R.string.homepage_guide_pull_down);
					pullGuideIcon.setImageResource(R.drawable.guide_down);
					pullGuideIcon.clearAnimation();

					pullGuideLayout.setVisibility(View.VISIBLE);
				}
			}
			updateLastUpdatedLabel();
		}
	}

	/**
	 * Reads the correction time string again so the pull header shows the latest value.
	 */
	private void updateLastUpdatedLabel() {
		String timeDisplay = BusinessHandler.getInstance()
				.getCorrectionTimeString(getActivity());
		refreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(
				timeDisplay);
	}

	/**
	 * Fills the total, used and remaining MB rows to one decimal, copies the cached bill strings
	 * into the money rows and decides whether the eraser button shows.
	 */
	private void refreshUsedTotal() {
		float used = (null != currentPackage) ? currentPackage.month_used
				/ (1024.0f * 1024.0f) : 0.0f;
		monthTotal = (null != currentPackage) ? currentPackage.month_amound
				/ (1024.0f * 1024.0f) : 0.0f;
		remainFlow = monthTotal - used;
		// Remaining flow never goes below zero on screen, even when use exceeds the allowance.
		if (0.0f > remainFlow) {
			remainFlow = 0.0f;
		}
		totalFlow.setText("" + (AppUtils.getFloatFormate(monthTotal, 1)));
		usedFlowText.setText("" + (AppUtils.getFloatFormate(used, 1)));
		unusedFlowText.setText("" + (AppUtils.getFloatFormate(remainFlow, 1)));
		usedMoney.setText(userConfig.getCurrentMonthMoney());
		unusedMoney.setText(userConfig.getCurrentOverrage());
		trafficMoney.setText(userConfig.getCurrentFlowMoney());

		// The eraser appears only with the FLOW_ERASER switch on and use over the allowance by at
		// least 0.1 MB, e.g. total 100 and used 100.2 gives -0.2 and shows it, while used 100.05
		// hides it.
		if (userConfig.readFunctionSwitch("FLOW_ERASER")) {
			if (monthTotal - used <= -0.1) {
				eraserButton.setVisibility(View.VISIBLE);
			} else {
				eraserButton.setVisibility(View.GONE);
			}
		} else {
			eraserButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Also called directly from initViews with the host's binder; each call reloads packages
	 * before redrawing, because both redraws read currentPackage.
	 */
	@Override
	public void onBinderChange(NetTrafficService.NetTrafficBinder binder) {
		trafficBinder = binder;
		reloadPackages();
		refreshWaterLevel();
		refreshTrafficUsage();
	}

	@Override
	public void onClick(View v) {
		handleViewClick(v);
	}

	/**
	 * Dispatches every click registered in initViews and initBottomButtons by view id.
	 */
	private void handleViewClick(View tabView) {
		switch (tabView.getId()) {
		case R.id.commond_imagebutton_title_Rightbutton:

			Intent intent = new Intent(getActivity(), ProtectActivity.class);
			startActivity(intent);
			Analytics.onEnvent(getActivity(), "event_clickProtectTraffic");
			break;
		case R.id.user_icon:
			Intent intent2 = new Intent(getActivity(),
					UserCenterSettingActivity.class);
			startActivity(intent2);
			break;
		case R.id.left_button:
			((MainActivity)this.getActivity()).toggleMenu();
			break;
		case R.id.relativelayout_used_money:
		case R.id.relativelayout_unused_money:
			openTrafficDetails(1);
			break;
		case R.id.relativelayout_traffic_money:
			// An invisible icon means the flip has already revealed the amount, so the tap opens
			// details; otherwise it fetches the bill and flips.
			if (trafficMoneyIcon.getVisibility() == View.INVISIBLE) {
				openTrafficDetails(1);
			} else {
				loadAccountData();
			}
			break;
		case R.id.relativelayout_my_points:
			Intent intent1 = new Intent(getActivity(), BoltonActivity.class);
			intent1.putExtra("changepage", "addflow");
			startActivity(intent1);
			break;
		case R.id.relativelayout_unused:
			Analytics.onEnvent(getActivity(), "event_home_bolton_flow");
			// Province "022" opens the bolton page in MainActivity; all other provinces open the
			// details page 0.
			if (provinceCode.equals("022")) {
				PageNavigator.startFragmentOrActivityByTag(getActivity(),
						"com.valvalio.android.sjbtj.MainActivity", "BoltonFragment");
			}else{
				openTrafficDetails(0);
			}
			break;
		case R.id.relativelayout_used:
			Analytics.onEnvent(getActivity(), "event_home_flow_sort");
			openFlowSort(false);
			// The first tap after the tip icon is shown saves that the tip was seen and hides it.
			if (usedTipsIcon.getVisibility() == View.VISIBLE) {

				userConfig.saveTextTips();
				usedTipsIcon.setVisibility(View.GONE);
			}
			break;
		case R.id.month_cicle_ll:
			if (provinceCode.equals("079")) {
				// Compares what is left against the pro-rated allowance: total 300 MB over 30 days
				// with 10 days left gives 100 MB, so 120 MB remaining opens FindActivity and 80 MB
				// opens the bolton page.
				if (remainFlow > (monthTotal / daysInMonth) * daysLeft) {
					startActivity(new Intent(getActivity(), FindActivity.class));
				} else {
					PageNavigator.startFragmentOrActivityByTag(getActivity(),
							"com.valvalio.android.sjbtj.MainActivity",
							"BoltonFragment");
				}
			}
			break;
		case R.id.surfaceview_bottle:
			Analytics.onEnvent(getActivity(), "event_onClickFlowDetail");
			openTrafficDetails(0);
			// The bottle tip is dismissed once: the flag is saved, the overlay hidden and the text
			// tip logic re-run.
			if (waterSurfaceView.showTips()) {
				userConfig.saveBottleTips();
				waterSurfaceView.setShowTips(false);
				tipsView.setVisibility(View.GONE);
				updateTextTips();
			}
			break;
		case R.id.ibt_enter_eraser:
			PageNavigator.startFragmentOrActivityByTag(getActivity(),
					"com.valvalio.android.sjbtj.MainActivity",
					"EraserTrafficFragment");
			break;
		case R.id.commond_find_button:

			Intent intent3 = new Intent(getActivity(), FindActivity.class);
			startActivity(intent3);
			Analytics.onEnvent(getActivity(), "event_menu_find");
			break;
		case R.id.commond_bolton_button:
			PageNavigator.startFragmentOrActivityByTag(getActivity(),
					"com.valvalio.android.sjbtj.MainActivity", "BoltonFragment");
			break;
		case R.id.commond_user_center_button:
			PageNavigator.startFragmentOrActivityByTag(getActivity(),
					"com.valvalio.android.sjbtj.MainActivity",
					"UserCenterFrament");
			break;
		}
	}

	/**
	 * The page number travels as a string extra named "changepage": 0 from the bottle and
	 * remaining row, 1 from the money rows.
	 */
	private void openTrafficDetails(int changePage) {
		Intent intent = new Intent(getActivity(), TrafficDetailsActivity.class);
		intent.putExtra("changepage", String.valueOf(changePage));
		startActivity(intent);
	}

	/**
	 * The flag picks the sort type extra; the only caller here passes false, so the total sort is
	 * used.
	 */
	private void openFlowSort(boolean isHide) {
		Intent intent = new Intent(getActivity(), FlowEstimateActivity.class);
		if (isHide) {
			intent.putExtra(FlowEstimateActivity.SORT_TYPE_EXTRA, FlowEstimateActivity.SORT_TYPE_HIDE);
		} else {
			intent.putExtra(FlowEstimateActivity.SORT_TYPE_EXTRA, FlowEstimateActivity.SORT_TYPE_TOTAL);
		}
		startActivity(intent);
	}

	/**
	 * The check needs either the FREE_SMS_CHECK switch or a bound user; otherwise the flag is
	 * simply dropped.
	 */
	private void runPendingCheck() {
		if (true == pendingCheck) {
			pendingCheck = false;

			boolean canCheck = true;
			if (true != userConfig.readFunctionSwitch("FREE_SMS_CHECK")
					&& true != BusinessHandler.isUserBind(getActivity())) {
				canCheck = false;
			}

			if (true == canCheck) {
				UserConfig userConfig = UserConfig.getInstance(getActivity());
				int simId = userConfig.getCurrentSim();
				String imsi = SimInfo.getInstance(getActivity()).imsis[simId];
				String operator = userConfig.readSimOperatorCode(imsi);
				String province = userConfig.readSimProvinceCode(imsi);

				// For the specific package name and the operator plus province "10086079", an SMS
				// is sent only when the user is unbound or binding is disabled; a bound user with
				// binding on gets no check at all from this path.
				if (true == getActivity().getPackageName().equalsIgnoreCase(
						"COM.AILK.ANDROID.SJBJX")
						&& "10086079".equals(operator + province)) {
					if (!BusinessHandler.isUserBind(getActivity())
							|| !BusinessHandler.bindEnabled) {
						sendCheckSms();
					}
				} else {

					// Unlike checkData2, checkData is called here on the thread running onResume,
					// and its status is posted as code 0.
					Message msg = messageHandler.obtainMessage();
					int status = BusinessHandler.getInstance().checkData(
							getActivity(), checkJobListener);

					msg.arg1 = status;
					msg.what = 0;
					messageHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Bottle tips take priority; only when they are off does the text tip logic run.
	 */
	private void initBottleTips() {
		waterSurfaceView.setVisibility(View.VISIBLE);
		if (userConfig.readBottleTips()) {
			waterSurfaceView.setShowTips(true);
			tipsView.setVisibility(View.VISIBLE);
		} else {
			updateTextTips();
		}
	}

	/**
	 * Runs only with a binder, and does nothing while bottle tips are still pending.
	 */
	private void updateTextTips() {
		if (trafficBinder != null) {
			if (userConfig.readBottleTips()) {

			} else if (userConfig.readTextTips()) {
				List<AppTraffic> list = trafficBinder.getAppTraffics();
				int simId = userConfig.getCurrentSim();

				for (int i = 0, size = list.size(); i < size; ++i) {
					AppTraffic app = list.get(i);
					// The used-row tip icon is hidden as soon as any app has more than 100
					// combined in up_flow and down_flow for the current SIM; this method never
					// makes it visible.
					if (app.mobileRecord.up_flow[simId]
							+ app.mobileRecord.down_flow[simId] > 100) {

						usedTipsIcon.setVisibility(View.GONE);
						break;
					}
				}
			}
		}
	}

	/**
	 * Pairs with the Analytics calls in onResume.
	 */
	@Override
	public void onPause() {
		Log.e(TAG, "onPause");

		Analytics.onPause(getActivity());
		Analytics.onPageEnd(TAG);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy");

		super.onDestroy();
	}

	/**
	 * Forwards the checker's final status as code 2 so handleCheckResult runs on the handler's
	 * thread, whichever thread the checker reports from.
	 */
	TrafficChecker.CheckListener checkJobListener = new TrafficChecker.CheckListener() {
		@Override
		public void onCheckJobFinished(int status) {
			Message msg = messageHandler.obtainMessage();
			msg.arg1 = status;
			msg.what = 2;
			messageHandler.sendMessage(msg);
		}
	};

	/**
	 * Shows the cached points first, then asks for the current year's points using the MDN,
	 * operator and province of the current SIM.
	 */
	private void loadIntegralPoints() {
		myPointsValue.setText(userConfig.readIntegralValueInfo());
		int simId = userConfig.getCurrentSim();

		String imsiString = SimInfo.getInstance(getActivity()).imsis[simId];
		String mdnString = userConfig.getUserMDN(imsiString);

		// Begin and end year are both the current year formatted as four digits, with "1900" used
		// only if formatting yields an empty string.
		SimpleDateFormat formatterDateFormat = new SimpleDateFormat("yyyy");
		Date currentDate = new Date(System.currentTimeMillis());
		String currentYearString = formatterDateFormat.format(currentDate);

		if (currentYearString == null || currentYearString.length() == 0) {
			currentYearString = "1900";
		}

		AccountRequest request = new AccountRequest();

		request.setUserId(mdnString);
		request.setOperators(userConfig.readSimOperatorCode(imsiString));
		request.setProvince(userConfig.readSimProvinceCode(imsiString));
		request.setBeginYear(currentYearString);
		request.setEndYear(currentYearString);

		BusinessHandler.getInstance().callMapp(request, new ResponseCallback() {

			@Override
			public void before() {
			}

			@Override
			public void after(BaseResponse response) {
				// A null response means the request failed and shows a network toast; a non-zero
				// error code is ignored and the cached value stays.
				if (response == null) {
					DensityUtil.showToast(getActivity(),
							getString(R.string.net_error));
				} else {
					if (response.getErrorCode() == 0) {
						PointsResponse points = (PointsResponse) response;
						applyPointsResponse(points);
					}
				}

			}
		});
	}

	/**
	 * Only a non-negative count replaces the cache and records today's date as yyyy-MM-dd; the
	 * screen always shows the cached value, so a negative reply leaves the old figure.
	 */
	private void applyPointsResponse(PointsResponse pointsResponse) {
		long valid = pointsResponse.getPoints();

		if (valid >= 0) {

			long currentTimeMills = System.currentTimeMillis();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			String currentDate = df.format(new Date(currentTimeMills));
			userConfig.saveIntegralValueInfo(String.valueOf(valid));
			userConfig.saveIntegralDateInfo(currentDate);
		}
		String integralValueString = userConfig.readIntegralValueInfo();
		myPointsValue.setText(integralValueString);
	}

	/**
	 * A reply with no bill fee entries shows the empty-bill toast and leaves all cached amounts
	 * unchanged.
	 */
	private void showBillInfo() {
		if (billInfo != null && billInfo.getBillFeeList() != null
				&& billInfo.getBillFeeList().size() > 0) {

			long total = billInfo.getFee();
			long overrage = billInfo.getOverage();
			long gprsFee = billInfo.getGprsFee();

			// Amounts arrive in cents, e.g. 12345 becomes "123.45".
			String overrageS = String.format("%.2f", overrage * 1.0 / 100);
			String totalS = String.format("%.2f", total * 1.0 / 100);
			String gprsFees = String.format("%.2f", gprsFee * 1.0 / 100);

			// The strings are cached so that refreshUsedTotal and loadAccountData can show them
			// before the next reply.
			userConfig.setCurrentMonthMoney(totalS);
			userConfig.setCurrentOverrage(overrageS);
			userConfig.setCurrentFlowMoney(gprsFees);

			unusedMoney.setText(overrageS);
			usedMoney.setText(totalS);
			trafficMoney.setText(gprsFees);
		} else {

			Toast.makeText(rootView.getContext(),
					getString(R.string.cost_request_null), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Reacts to the status a check reports when it starts; the activity check skips work after the
	 * fragment has been detached.
	 */
	private void handleCheckStatus(int status) {
		if (getActivity() != null) {
			String mString;
			switch (status) {
			case TrafficChecker.CheckListener.SUCCESS:

				// Starts the guide spinner only if the refreshing label is not already showing, so
				// repeated success statuses do not restart it.
				if (true != pullGuideText
						.getText()
						.toString()
						.equalsIgnoreCase(
								getActivity().getString(
										R.string.homepage_refresh_refreshing))) {
					pullGuideText.setText(R.string.homepage_refresh_refreshing);
					pullGuideIcon.setImageResource(R.drawable.guide_checking);
					pullGuideLayout.setVisibility(View.VISIBLE);
					pullGuideIcon.startAnimation(rotateAnimation);
				}
				break;
			// -100 is posted by checkData2 when tryCheckNetwork handled or skipped the check, so
			// the guide is hidden and reset.
			case -100:

				if (pullGuideLayout.getVisibility() == View.VISIBLE) {
					pullGuideIcon.clearAnimation();
					pullGuideLayout.setVisibility(View.GONE);
					pullGuideText.setText(R.string.homepage_refresh_pull);
					pullGuideIcon.setImageResource(R.drawable.guide_down);
				}

				break;
			case TrafficChecker.CheckListener.BUSY:
				mString = getString(R.string.sms_checker_state_busy);
				DensityUtil.showToast(getActivity(), mString);
				break;
			// -200 is posted by sendCheckSms; the long toast text depends on whether the user is
			// bound with binding enabled.
			case -200:
				String str = getActivity().getString(
						R.string.sms_checker_unbind_jx);
				if (BusinessHandler.isUserBind(getActivity())
						&& BusinessHandler.bindEnabled) {
					str = getActivity().getString(R.string.sms_checker_jx);
				}
				DensityUtil.showToastTimeLong(getActivity(), str);
				break;
			case TrafficChecker.CheckListener.NO_VALID_DATA:
				mString = getString(R.string.sms_checker_state_result_inv);
				DensityUtil.showToast(getActivity(), mString);
				break;
			}
		}
	}

	/**
	 * Handles the final result from checkJobListener; the guide spinner is reset first whatever
	 * the outcome.
	 */
	private void handleCheckResult(int status) {
		if (getActivity() != null) {

			if (pullGuideLayout.getVisibility() == View.VISIBLE) {
				pullGuideIcon.clearAnimation();
				pullGuideLayout.setVisibility(View.GONE);
				pullGuideText.setText(R.string.homepage_refresh_pull);
				pullGuideIcon.setImageResource(R.drawable.guide_down);
			}

			String mString = "";
			// Bound means both the stored binding and the global bind switch, which selects
			// between network-style and SMS-style messages below.
			boolean isBind = BusinessHandler.isUserBind(
					getActivity()) && BusinessHandler.bindEnabled;
			switch (status) {
			case TrafficChecker.CheckListener.SUCCESS:

				if (isBind) {
					int simId = userConfig.getCurrentSim();
					String imsi = SimInfo.getInstance(getActivity()).imsis[simId];
					String operatorCode = userConfig.readSimOperatorCode(imsi);
					String provinceCode = userConfig.readSimProvinceCode(imsi);
					String proviceName = AppUtils
							.getProvinceNameByCode(provinceCode);
					// The literal substring is removed from the operator name before it is put
					// into the success message.
					String operatorName = AppUtils.getOperatorsNameByCode(
							operatorCode).replace("中国", "");
					// Operator plus province "10086079" gets its own success text; all other
					// combinations format the province and operator names into the shared text.
					if ("10086079".equals(operatorCode + provinceCode)) {
						mString = getActivity().getString(
								R.string.sms_checker_state_success_graceful);
						DensityUtil.showOperatorToastView(
								getActivity(), mString, operatorCode);
					} else {

						String formatString = getActivity().getString(
								R.string.sms_checker_state_success);
						mString = String.format(formatString, proviceName,
								operatorName);
						DensityUtil.showOperatorToastView(
								getActivity(), mString, operatorCode);
					}
				}
				break;
			case TrafficChecker.CheckListener.FAILED:
			case TrafficChecker.CheckListener.NO_RESPONSE:
				if (isBind) {
					mString = getActivity()
							.getString(
									R.string.sms_checker_state_net_error);
				} else {
					mString = getActivity()
							.getString(
									R.string.sms_checker_state_send_failed);
				}
				DensityUtil.showToast(getActivity(), mString);
				break;
			case TrafficChecker.CheckListener.TIMEOUT:
				if (isBind) {
					mString = getActivity().getString(
							R.string.sms_checker_state_server_out);
				} else {
					mString = getActivity().getString(
							R.string.sms_checker_state_failed);
				}
				DensityUtil.showToast(getActivity(), mString);
				break;
			case TrafficChecker.CheckListener.NO_VALID_DATA:
				if (isBind) {
					mString = getActivity().getString(
							R.string.sms_checker_state_net_error);
				} else {
					int simId = userConfig.getCurrentSim();
					int dayAccount = userConfig.readCurrentDayAccount(simId);
					int day = AppUtils.getCurrentDay();
					int totalDay = day - dayAccount;
					// Example: a current day of 12 and a stored day of 10 give 2, so the
					// operator-busy message is used; a larger gap leaves the message empty.
					if (totalDay <= 3) {
						mString = getActivity()
								.getString(
										R.string.sms_checker_state_operator_busy);
					}
				}
				DensityUtil.showToast(getActivity(), mString);
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Each menu, pull and scroll callback below pauses the water surface when movement starts and
	 * restores it when it ends.
	 */
	@Override
	public void onClose() {
		waterSurfaceView.pause();
	}

	@Override
	public void onClosed() {
		waterSurfaceView.restore();
	}

	@Override
	public void onOpen() {
		waterSurfaceView.pause();
	}

	@Override
	public void onOpened() {
		waterSurfaceView.restore();
	}

	@Override
	public void onScrollFinish() {
		waterSurfaceView.restore();
	}

	@Override
	public void onScroll() {
		waterSurfaceView.pause();
	}

	@Override
	public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
		// A pull past the header runs the pull check.
		checkData2(true);
	}

	/**
	 * Starting a pull refreshes the last-updated label and pauses the water; entering refresh or
	 * resetting restores it.
	 */
	@Override
	public void onPullEvent(PullToRefreshBase<ScrollView> refreshView,
			PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
		switch (state) {
		case PULL_TO_REFRESH:
			Log.e(TAG, "PULL_TO_REFRESH");
			updateLastUpdatedLabel();
			waterSurfaceView.pause();
			break;
		case REFRESHING:
			Log.e(TAG, "REFRESHING");
			waterSurfaceView.restore();
			break;
		case RESET:
			Log.e(TAG, "RESET");
			waterSurfaceView.restore();
			break;
		}
	}

	// Returns true when the check is handled by SMS (or skipped) instead of a network check
	private boolean tryCheckNetwork(boolean isPull) {
		// Runs on the worker thread from checkData2. A bound user with binding on and "10086079"
		// but no network returns true, sending the SMS only on a pull; an unbound user with
		// binding on and "10086079" returns true whatever the network, again texting only on a
		// pull; all other cases return false and a network check follows.
		boolean flag = false;
		UserConfig userConfig = UserConfig.getInstance(getActivity());
		int simId = userConfig.getCurrentSim();
		String imsi = SimInfo.getInstance(getActivity()).imsis[simId];
		String operator = userConfig.readSimOperatorCode(imsi);
		String province = userConfig.readSimProvinceCode(imsi);
		if (BusinessHandler.isUserBind(getActivity())
				&& BusinessHandler.bindEnabled) {
			if (!isPull
					&& !NetUtils.isAvailableNet(getActivity())
					&& "10086079".equals(operator + province)) {
				return true;
			}
			if (isPull
					&& !NetUtils.isAvailableNet(getActivity())
					&& "10086079".equals(operator + province)) {
				sendCheckSms();
				return true;
			}
		}
		if (!BusinessHandler.isUserBind(getActivity())
				&& BusinessHandler.bindEnabled
				&& "10086079".equals(operator + province)) {
			flag = true;
			if (isPull) {
				sendCheckSms();
			}
		}
		return flag;
	}

	/**
	 * isPull separates a user pull, which always gets feedback and must collapse the header, from
	 * the silent automatic check run on resume.
	 */
	private void checkData2(boolean isPull) {
		int simId = userConfig.getCurrentSim();
		// With no IMSI for the chosen SIM a prompt is shown, and on dual-SIM phones the slot
		// number of that SIM is formatted into it.
		if (TextUtils.isEmpty(SimInfo.getInstance(
				getActivity().getApplicationContext()).imsis[simId])) {
			String msg = String
					.format("请%s插入sim卡",
							true != BusinessHandler.isDualSim ? ""
									: String.format(
											"在卡槽%d中",
											SimInfo.getInstance(getActivity()).slots[simId]));

			DensityUtil.showToast(this.getActivity(), msg);
		} else {
			boolean canCheck = true;

			// If reading the time throws NumberFormatException the value stays 0, so the elapsed
			// time is huge and the interval test passes.
			long lastCheckTime = 0;
			try {
				lastCheckTime = AppPrefs.getInstance(getActivity())
						.getGPRS_UPDATE_TIME(simId);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// Elapsed seconds since the last check, e.g. a check 200 s ago is under 300 and is
			// refused with the too-frequently message.
			long duringTime = (System.currentTimeMillis() - lastCheckTime) / 1000;
			String notifyMessage = null;
			if (BusinessHandler.isUserBind(getActivity())) {

				if (duringTime < MIN_REFRESH_INTERVAL) {
					canCheck = false;
					notifyMessage = getString(R.string.homepage_refresh_too_frequently);
				}
			} else {
				if (duringTime < MIN_CHECK_INTERVAL) {
					canCheck = false;
					notifyMessage = getString(R.string.homepage_refresh_too_frequently);
				}
			}

			// Automatic checks for the specific package name also need usage growth since the last
			// check.
			if (true != isPull) {
				if (canCheck
						&& true == getActivity().getPackageName()
								.equalsIgnoreCase("COM.AILK.ANDROID.SJBJX")) {

					AppPrefs sharedPrefrence = AppPrefs
							.getInstance(getActivity());
					float usedLastCheck = sharedPrefrence
							.getGPRS_USED_MONTH(simId);

					// Without a current package the last value is reused, so the difference is at
					// most 1 byte and the check is refused unless the stored value is 0.
					long usedNow = (null == currentPackage) ? (long) usedLastCheck
							: currentPackage.month_used;

					// Example: 10,000,000 bytes now against 4,000,000 last time is 6,000,000,
					// above 5,242,880, so the check may run.
					if (0.0f == usedLastCheck) {
						canCheck = true;
					} else if (TRAFFIC_THRESHOLD_BYTES < (usedNow - usedLastCheck)) {
						canCheck = true;
					} else {
						canCheck = false;
					}

					if (!canCheck) {
						notifyMessage = getString(R.string.homepage_refresh_too_frequently2);
					}
				}
			}
			// An automatic check never runs while binding is disabled; a pull is not affected by
			// this rule.
			if (!isPull && !BusinessHandler.bindEnabled) {
				canCheck = false;
			}

			// Checking needs the FREE_SMS_CHECK switch or a bound user; a refused pull always gets
			// a toast and a collapsed header, while a refused automatic check stays silent.
			if (true == userConfig.readFunctionSwitch("FREE_SMS_CHECK")
					|| true == BusinessHandler.isUserBind(
							getActivity())) {
				if (true == canCheck) {

					Analytics.onEnvent(getActivity(), "event_clickCorrectionSms");
					// The check runs on a new thread and reports back only through messageHandler
					// with code 0, which also ends the pull refresh.
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (tryCheckNetwork(isPull)) {
								Message msg = messageHandler.obtainMessage();
								msg.arg1 = -100;
								msg.what = 0;
								messageHandler.sendMessage(msg);
							} else {
								Message msg = messageHandler.obtainMessage();
								int status = BusinessHandler.getInstance()
										.checkData(getActivity(),
												checkJobListener);
								msg.arg1 = status;
								msg.what = 0;
								messageHandler.sendMessage(msg);
							}
						}
					}).start();
				} else if (isPull) {
					// notifyMessage may still be null here when only the bind rule refused the
					// check.
					DensityUtil.showToast(getActivity(), notifyMessage);
					refreshScrollView.onRefreshComplete();
				}
			} else {
				// Without permission a pull shows the not-allowed toast and closes the header at
				// once.
				if (isPull) {
					DensityUtil.showToast(getActivity(),
							getString(R.string.homepage_refresh_notallowed));
					refreshScrollView.onRefreshComplete();
				}
			}
		}
	}

	/**
	 * Sends the fixed command text to the fixed number from the current SIM, without showing the
	 * message, and returns the local result.
	 */
	public int sendCheckSms() {
		String command = "cxll";
		String target = "10086";

		UserConfig userConfig = UserConfig.getInstance(getActivity());
		int simId = userConfig.getCurrentSim();
		int result = 0;

		boolean needShow = false;

		// Status -200 is posted before the SMS is sent, so the toast is queued whatever the send
		// does.
		Message msg = messageHandler.obtainMessage();
		msg.arg1 = -200;
		msg.what = 0;
		messageHandler.sendMessage(msg);

		AppUtils.sendSms(getActivity(), target, command, needShow, "",
				simId);
		return result;
	}

	/**
	 * Fades in the placeholder image for one second, then swaps in the water surface and fills it
	 * to the remaining fraction; used and total are taken when the call is made.
	 */
	private void playWaterAnimation() {
		float used = (null != currentPackage) ? currentPackage.month_used
				/ (1024.0f * 1024.0f) : 0.0f;
		final float total = (null != currentPackage) ? currentPackage.month_amound
				/ (1024.0f * 1024.0f) : 0.0f;

		AlphaAnimation animation = createFadeAnimation(1000);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				imageView.setVisibility(View.GONE);
				waterSurfaceView.setVisibility(View.VISIBLE);
				// When the fill ends, message 1 makes the handler run refreshUsedTotal, so the
				// numbers update after the animation.
				waterSurfaceView.setWaterStateListener(new FlowWaterSurfaceView.WaterStateListener() {
					@Override
					public void onWaterAnimationEnd() {
						messageHandler.sendEmptyMessage(1);
					}
				});

				waterSurfaceView.correct(true);
				waterSurfaceView.refreshWater(0.0f != total ? (total - used)
						/ total : 0.0f);
			}
		});

		// The surface is hidden while the image fades in and is shown only in onAnimationEnd.
		waterSurfaceView.setVisibility(View.INVISIBLE);
		imageView.setVisibility(View.VISIBLE);
		imageView.startAnimation(animation);
	}

	/**
	 * Fades from fully transparent to opaque over the given milliseconds, and fill-after keeps the
	 * view opaque at the end.
	 */
	private AlphaAnimation createFadeAnimation(long time) {
		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(time);
		animation.setFillAfter(true);
		return animation;
	}

	/**
	 * Slides up from one parent height below its place to its own position over 500 ms and stays
	 * there.
	 */
	private TranslateAnimation createSlideAnimation() {
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(500);
		animation.setFillAfter(true);

		return animation;
	}
}
