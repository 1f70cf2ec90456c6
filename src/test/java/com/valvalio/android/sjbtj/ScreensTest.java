package com.valvalio.android.sjbtj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valvalio.android.sjbtj.nettraffic.NetTrafficService;
import com.valvalio.android.sjbtj.nettraffic.TrafficData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import unnamed.AppPrefs;
import unnamed.EventLogger;
import unnamed.ProductInfo;
import unnamed.TrafficReportsResponse;
import unnamed.UserConfig;
import unnamed.UserInfoManager;

/**
 * The UI jobs (J11-J19) through the app's own start (AppRun): SplashActivity, the service it
 * starts, MainActivity, then the screens as a user reaches them, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Set by start, or directly by the tests that build MainActivity from their own intent; page
	 * reads its fragments through it.
	 */
	private MainActivity main;

	@After
	public void tearDown() {
		AppRun.stop();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private MainActivity start(boolean bound) throws Exception {
		AppRun.prepare(bound);
		main = AppRun.start().get();
		return main;
	}

	private Fragment page(String tag) {
		// Pages are fragments registered under their TAG strings; a page never shown gives null.
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static AlertDialog latestAlert() throws Exception {
		// Waits rather than reading once, because the dialog may only appear after a server reply.
		AppRun.await(new AppRun.Condition() {
			public boolean done() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** J11: a menu row switches the page and closes the menu; home's buttons select pages by tag. */
	@Test
	public void menuRowAndHomeButtonSwitchPages() throws Exception {
		start(false);
		assertTrue(page(HomePageFragment.TAG) instanceof HomePageFragment);
		main.toggleMenu();
		idle(500);
		assertTrue(main.getmMenu().isMenuShowing());
		ListView rows = (ListView) main.getmMenu().findViewById(R.id.listview_item);
		int position = MenuFragments.getFragmentPositionInMenu("SettingFragment");
		// performItemClick needs a row view, so one is built from the adapter for that position.
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
		idle(500);
		// Picking a row closes the menu as well as switching the page, so the title becomes the
		// settings page's.
		assertFalse(main.getmMenu().isMenuShowing());
		assertEquals("设置", text(main, R.id.commond_textview_title_name));

		main.getmMenu().selectMenuByTag(HomePageFragment.TAG);
		idle(100);
		main.findViewById(R.id.commond_user_center_button).performClick();
		idle(100);
		assertNotNull(((UserCenterFragment) page(UserCenterFragment.TAG)).getView());
		// An unknown fragment name gives -1 instead of a position.
		assertEquals(-1, MenuFragments.getFragmentPositionInMenu("NoSuchFragment"));
	}

	/** J11: rebuilding the rows after the eraser switch changes keeps the shown page's row the one selected. */
	@Test
	public void menuRebuildKeepsTheSelectedRow() throws Exception {
		start(false);
		main.getmMenu().selectMenuByTag("SettingFragment");
		// Writing FLOW_ERASER straight into user_config flips the eraser switch that
		// updateMenuItemData reads when it rebuilds the rows.
		AppRun.app.getSharedPreferences("user_config", 0).edit().putString("FLOW_ERASER", "0").commit();
		main.getmMenu().updateMenuItemData();
		ListView rows = (ListView) main.getmMenu().findViewById(R.id.listview_item);
		assertEquals(MainSlidingMenu.menuItems.size(), rows.getCount());
		// Counts the selected rows: exactly one may be selected, and it must be SettingFragment's.
		int selected = 0;
		for (MainSlidingMenu.MenuItem item : MainSlidingMenu.menuItems) {
			selected += item.selected ? 1 : 0;
		}
		assertEquals(1, selected);
		assertTrue(MainSlidingMenu.menuItems.get(MenuFragments.getFragmentPositionInMenu("SettingFragment")).selected);
	}

	/** J11: events logged since the message page was last opened count as unread, and it lists them. */
	@Test
	public void messagePageListsEventsAndClearsUnreadCount() throws Exception {
		start(false);
		// The count is taken as a baseline, because start may already have logged events.
		int before = main.getNumUnReadMessage();
		new EventLogger(main).logEvent(2, "今日已用流量超过10.00MB", null);
		assertEquals(before + 1, main.getNumUnReadMessage());
		main.getmMenu().selectMenuByTag("MessageFragment");
		idle(100);
		// Opening the message page resets the unread count to 0.
		assertEquals(0, main.getNumUnReadMessage());
		ListView list = (ListView) page("MessageFragment").getView().findViewById(R.id.lv_page_list);
		assertTrue(((String) list.getAdapter().getItem(0)).endsWith("今日已用流量超过10.00MB"));
	}

	/** J12: home shows the month's figures after the automatic server check; a pull runs another. */
	@Test
	public void homeFiguresAndPullCheck() throws Exception {
		start(true);
		final AppPrefs prefs = AppPrefs.getInstance(main);
		// Waits first for the month's check time in slot 0 to be stored, then for the page to show
		// the 500.0 total.
		AppRun.await(new AppRun.Condition() {
			public boolean done() {
				return prefs.getGPRS_UPDATE_TIME(0) != 0;
			}
		});
		AppRun.await(new AppRun.Condition() {
			public boolean done() {
				return "500.0".equals(text(main, R.id.textview_total));
			}
		});
		// a pull right after a check is refused
		pull(main.findViewById(R.id.pullview_refresh));
		assertEquals(main.getString(R.string.homepage_refresh_too_frequently), ShadowToast.getTextOfLatestToast());
		// an hour later it runs
		final long checked = System.currentTimeMillis() - 3600 * 1000;
		prefs.setGPRS_UPDATE_TIME(0, checked);
		pull(main.findViewById(R.id.pullview_refresh));
		AppRun.await(new AppRun.Condition() {
			public boolean done() {
				return prefs.getGPRS_UPDATE_TIME(0) > checked;
			}
		});
	}

	/** J12: with the eraser switch on, a month used past its total shows the eraser button. */
	@Test
	public void homeShowsEraserWhenMonthOverused() throws Exception {
		start(true);
		AppRun.await(new AppRun.Condition() {
			public boolean done() {
				return "500.0".equals(text(main, R.id.textview_total));
			}
		});
		// The figures are changed on the binder's own records, then handed to the page through
		// onBinderChange, so no service round trip is needed.
		NetTrafficService.NetTrafficBinder binder = AppRun.service.get().getBinder();
		for (TrafficData.PackageUsedTraffic used : binder.getAllPackageUsedData()) {
			// Setting month_used to 1 MB (1,048,576 bytes) over month_amound puts every package
			// past its total.
			used.month_used = used.month_amound + 1024 * 1024;
		}
		((HomePageFragment) page(HomePageFragment.TAG)).onBinderChange(binder);
		assertEquals(View.VISIBLE, main.findViewById(R.id.ibt_enter_eraser).getVisibility());
	}

	private static void pull(View view) {
		// The gesture goes down at y=100, then makes ten moves 10 ms apart, each 80 px lower (180
		// through 900), then goes up at 900 at +110 ms. That is an 800 px downward drag, followed
		// by a second of looper time for the refresh to start.
		long time = SystemClock.uptimeMillis();
		touch(view, time, MotionEvent.ACTION_DOWN, 100);
		for (int step = 1; step <= 10; step++) {
			touch(view, time + step * 10, MotionEvent.ACTION_MOVE, 100 + 80 * step);
		}
		touch(view, time + 110, MotionEvent.ACTION_UP, 900);
		idle(1000);
	}

	private static void touch(View view, long time, int action, float y) {
		// The arguments are downTime, eventTime, action, x, y and metaState; x stays at 50
		// throughout.
		MotionEvent event = MotionEvent.obtain(time, time, action, 50, y, 0);
		view.dispatchTouchEvent(event);
		// Obtained events come from a pool, so each one is recycled after dispatch.
		event.recycle();
	}

	/** J14: the bottle opens the details on the packages tab; the tabs switch pages. */
	@Test
	public void detailsTabs() throws Exception {
		start(true);
		main.findViewById(R.id.surfaceview_bottle).performClick();
		TrafficDetailsActivity details = AppRun.next(main);
		// The bottle opens the details on the packages tab, which is TrafficMonthFragment in the
		// container.
		assertTrue(details.getSupportFragmentManager().findFragmentById(R.id.traffic_details_container) instanceof TrafficMonthFragment);
		details.findViewById(R.id.rb_tab_history).performClick();
		idle(100);
		// currentTab is a static field, and the history tab sets it to 2.
		assertEquals(2, TrafficDetailsActivity.currentTab);
		assertTrue(details.getSupportFragmentManager().findFragmentById(R.id.traffic_details_container) instanceof TrafficHistoryFragment);
		details.findViewById(R.id.rb_tab_cost).performClick();
		idle(100);
		assertTrue(details.getSupportFragmentManager().findFragmentById(R.id.traffic_details_container) instanceof TrafficCostFragment);
		assertTrue(((RadioButton) details.findViewById(R.id.rb_tab_cost)).isChecked());
	}

	/** The details opened from the home page's bottle, on the history tab. */
	private TrafficDetailsActivity historyTab(boolean bound) throws Exception {
		start(bound);
		main.findViewById(R.id.surfaceview_bottle).performClick();
		TrafficDetailsActivity details = AppRun.next(main);
		details.findViewById(R.id.rb_tab_history).performClick();
		idle(100);
		return details;
	}

	/** J14: the history tab shows the server's months from six months back through this month. */
	@Test
	public void historyRunsThroughThisMonth() throws Exception {
		TrafficDetailsActivity details = historyTab(true);
		final View chart = details.findViewById(R.id.common_history_drawview);
		final List<String> texts = new ArrayList<String>();
		// This Canvas records each drawText string in order instead of drawing it. The chart is
		// redrawn until it writes any text, which happens once the server's months have arrived.
		final Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		};
		AppRun.await(new AppRun.Condition() {
			public boolean done() {
				texts.clear();
				chart.draw(canvas);
				return !texts.isEmpty();
			}
		});
		// Each month draws its used MB, then its month number.
		List<String> months = new ArrayList<String>();
		List<String> expected = new ArrayList<String>();
		// The expected labels are the 1-based month numbers from six months back through this
		// month, seven in all. In March, for example, they are 9, 10, 11, 12, 1, 2, 3.
		Calendar month = Calendar.getInstance();
		month.add(Calendar.MONTH, -6);
		for (int i = 0; i < 7; i++) {
			expected.add(String.valueOf(month.get(Calendar.MONTH) + 1));
			month.add(Calendar.MONTH, 1);
		}
		// Only odd indexes are taken, since each month's used MB is drawn before its number.
		for (int i = 1; i < texts.size(); i += 2) {
			months.add(texts.get(i));
		}
		assertEquals(expected, months);
	}

	/** J14: a plan row's button, once the row is reused for another plan, names that plan. */
	@Test
	public void reusedPlanRowNamesItsOwnPlan() throws Exception {
		TrafficDetailsActivity details = historyTab(false);
		TrafficHistoryFragment history = (TrafficHistoryFragment) details.getSupportFragmentManager()
				.findFragmentById(R.id.traffic_details_container);
		List<TrafficHistoryFragment.PlanPackage> plans = new ArrayList<TrafficHistoryFragment.PlanPackage>();
		for (int id = 1; id <= 2; id++) {
			// PlanPackage is an inner class, so it is created through the fragment instance.
			TrafficHistoryFragment.PlanPackage plan = history.new PlanPackage();
			plan.id = id;
			plan.name = "套餐" + id;
			plan.fee = id + "元";
			plans.add(plan);
		}
		history.setRecommendPlan(plans);
		ListView list = (ListView) history.getView().findViewById(R.id.recommend_plan_package);
		// The first row is built for plan 1, then passed back as convertView for plan 2. Its
		// button's dialog must name id 2, not the id the row was first built for.
		View row = list.getAdapter().getView(0, null, list);
		list.getAdapter().getView(1, row, list).findViewById(R.id.btn_kaitong).performClick();
		assertEquals("开通ID:2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** J15: the ranking lists the app that used data; its limit set in the dialog reaches the service. */
	@Test
	public void appRankingWithLimitSet() throws Exception {
		start(false);
		NetTrafficService.NetTrafficBinder binder = AppRun.service.get().getBinder();
		TrafficData.AppTraffic app = null;
		for (TrafficData.AppTraffic a : binder.getAppTraffics()) {
			if (AppRun.APP_PACKAGE.equals(a.packageName)) {
				app = a;
			}
		}
		// Putting 3 MB in slot 0 of down_flow gives the app nonzero use, so it gets a row in the
		// ranking.
		app.mobileRecord.down_flow[0] = 3 * 1024 * 1024;
		main.findViewById(R.id.relativelayout_used).performClick();
		FlowEstimateActivity ranking = AppRun.next(main);
		idle(100);
		ListView list = (ListView) ranking.findViewById(R.id.app_flow_list);
		// Header rows come first, so the first app sits at getHeaderViewsCount().
		int first = list.getHeaderViewsCount();
		assertEquals(app, list.getAdapter().getItem(first));
		list.getAdapter().getView(first, null, list).findViewById(R.id.flow_limit_setting).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.limit_edit_value)).setText("10");
		dialog.findViewById(R.id.limit_edit_ok).performClick();
		// Entering "10" means 10 MB, which is stored as 10,485,760 bytes in slot 0 of the app's
		// limit.
		assertEquals(10L * 1024 * 1024, app.limit[0]);
	}

	/** J15: an app uninstalled since it used data still gets its row, named by its package. */
	@Test
	public void appRankingShowsUninstalledApp() throws Exception {
		start(false);
		for (TrafficData.AppTraffic a : AppRun.service.get().getBinder().getAppTraffics()) {
			if (AppRun.APP_PACKAGE.equals(a.packageName)) {
				a.mobileRecord.down_flow[0] = 3 * 1024 * 1024;
			}
		}
		// The package is removed after its data was recorded, so its row cannot take a label from
		// the package manager and must show the package name.
		shadowOf(main.getPackageManager()).removePackage(AppRun.APP_PACKAGE);
		main.findViewById(R.id.relativelayout_used).performClick();
		FlowEstimateActivity ranking = AppRun.next(main);
		idle(100);
		ListView list = (ListView) ranking.findViewById(R.id.app_flow_list);
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals(AppRun.APP_PACKAGE, ((TextView) row.findViewById(R.id.app_name)).getText().toString());
	}

	/** J16: the user centre opens on the report tab (this month's days), switches tabs, and shares. */
	@Test
	public void userCentreTabsAndShare() throws Exception {
		start(true);
		main.getmMenu().selectMenuByTag(UserCenterFragment.TAG);
		idle(100);
		View centre = page(UserCenterFragment.TAG).getView();
		assertTrue(((RadioButton) centre.findViewById(R.id.rb_us_report)).isChecked());
		ListView days = (ListView) centre.findViewById(R.id.lv_timelist);
		// Today in MM-dd form, for example 03-07; the report tab's first day row must begin with
		// it.
		String today = new java.text.SimpleDateFormat("MM-dd").format(new java.util.Date());
		assertTrue(((String) days.getAdapter().getItem(0)).startsWith(today));
		centre.findViewById(R.id.rb_us_money).performClick();
		assertNotNull(centre.findViewById(R.id.lv_guanggao));
		centre.findViewById(R.id.rb_us_report).performClick();
		assertNotNull(centre.findViewById(R.id.lv_timelist));

		centre.findViewById(R.id.bt_usercenter_share).performClick();
		idle(100);
		// The dialog's share button starts MySnsActivity and passes the screenshot as bytes under
		// BITMAP_BYTES.
		ShadowDialog.getLatestDialog().findViewById(R.id.ibt_dialog_share).performClick();
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(MySnsActivity.class.getName(), share.getComponent().getClassName());
		assertNotNull(share.getByteArrayExtra("BITMAP_BYTES"));
	}

	/** J16: the money tab, resumed with a full first page of log, still loads the second page at the list's end. */
	@Test
	public void moneyTabResumeKeepsNextLogPage() throws Exception {
		AppRun.prepare(true);
		// The twelve type-4 events are logged before start, so the money tab's log holds more than
		// its first page.
		for (int i = 0; i < 12; i++) {
			new EventLogger(AppRun.app).logEvent(4, "兑换" + i, null);
		}
		ActivityController<MainActivity> front = AppRun.start();
		main = front.get();
		main.getmMenu().selectMenuByTag(UserCenterFragment.TAG);
		idle(100);
		View centre = page(UserCenterFragment.TAG).getView();
		centre.findViewById(R.id.rb_us_money).performClick();
		// The pause and resume happen while the money tab is showing, which is the case under
		// test.
		front.pause().resume();
		ListView list = (ListView) centre.findViewById(R.id.lv_guanggao);
		// The tab's scroll listener is read from the ListView's private mOnScrollListener field,
		// so the test can call it directly.
		AbsListView.OnScrollListener money = ReflectionHelpers.getField(list, "mOnScrollListener");
		// First visible 0, with 7 visible out of 7 in total, reports that the list's end is
		// reached. Going idle then asks for the next page, so all 12 events end up listed.
		money.onScroll(list, 0, 7, 7);
		money.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(12, list.getAdapter().getCount() - list.getHeaderViewsCount());
	}

	/** J17: the monthly report shows the server's month and shares a screenshot. */
	@Test
	public void monthlyReportAndShare() throws Exception {
		start(true);
		final TrafficMouthlyNewReportActivity report = Robolectric
				.buildActivity(TrafficMouthlyNewReportActivity.class).setup().get();
		AppRun.await(new AppRun.Condition() {
			public boolean done() {
				// Waits for the server's month sum to reach the page.
				return text(report, R.id.tv_traffic_mouth_sum).startsWith("500");
			}
		});
		report.findViewById(R.id.bt_showreport).performClick();
		Intent share = shadowOf(report).getNextStartedActivity();
		assertEquals(MySnsActivity.class.getName(), share.getComponent().getClassName());
		assertNotNull(share.getByteArrayExtra("BITMAP_BYTES"));
	}

	/** The monthly report for an unbound SIM, once the server has answered that it has none. */
	private TrafficMouthlyNewReportActivity reportWithoutReport() throws Exception {
		start(false);
		final TrafficMouthlyNewReportActivity report = Robolectric
				.buildActivity(TrafficMouthlyNewReportActivity.class).setup().get();
		AppRun.await(new AppRun.Condition() {
			public boolean done() {
				return report.findViewById(R.id.tv_traffic_noreport).getVisibility() == View.VISIBLE;
			}
		});
		return report;
	}

	/** J17: from a month without a report, paging back shows the month the server has, without the note. */
	@Test
	public void monthlyReportPagesFromAMonthWithoutReport() throws Exception {
		final TrafficMouthlyNewReportActivity report = reportWithoutReport();
		// The number is given only after the no-report state has been reached, so the
		// previous-month request runs with it.
		UserConfig.getInstance(report).setUserMDN(AppRun.IMSI, AppRun.MDN);
		report.findViewById(R.id.ibt_pre_mouth).performClick();
		AppRun.await(new AppRun.Condition() {
			public boolean done() {
				return text(report, R.id.tv_traffic_mouth_sum).startsWith("500");
			}
		});
		// The note must be INVISIBLE rather than GONE once a month with a report is shown.
		assertEquals(View.INVISIBLE, report.findViewById(R.id.tv_traffic_noreport).getVisibility());
	}

	/** J17: fees in cents keep their fraction in yuan. */
	@Test
	public void monthlyReportFeesKeepTheirFraction() throws Exception {
		TrafficMouthlyNewReportActivity report = reportWithoutReport();
		// Gson accepts the unquoted keys here. An exceededFee of 150 cents must show as 1.5 yuan
		// (150 / 100), not 1.
		report.onReportLoaded(new Gson().fromJson("{feeInfo:{exceededFee:150,feeItemList:[]}}",
				TrafficReportsResponse.class));
		idle(100);
		assertEquals("1.5", text(report, R.id.tv_traffic_mouthreport_total));
	}

	/** J17: the report opens where the phone's locale writes decimals with a comma. */
	@Test
	public void monthlyReportUnderACommaDecimalLocale() throws Exception {
		start(false);
		Locale locale = Locale.getDefault();
		// Under GERMANY, 0.0 would be written as "0,0", yet the page must still show "0.0". The
		// finally block restores the default so later tests are unaffected.
		Locale.setDefault(Locale.GERMANY);
		try {
			TrafficMouthlyNewReportActivity report = Robolectric
					.buildActivity(TrafficMouthlyNewReportActivity.class).setup().get();
			assertEquals("0.0", text(report, R.id.tv_traffic_mouth_sum));
		} finally {
			Locale.setDefault(locale);
		}
	}

	/** J18: the bolton page lists the server's products; an SMS product is ordered by SMS. */
	@Test
	public void boltonPageOrdersBySms() throws Exception {
		start(true);
		main.findViewById(R.id.commond_bolton_button).performClick();
		idle(100);
		final ListView list = (ListView) page("BoltonFragment").getView().findViewById(R.id.lv_page_list);
		AppRun.await(new AppRun.Condition() {
			public boolean done() {
				return list.getAdapter() != null;
			}
		});
		int sms = 0;
		// Steps through the rows until one starts with the SMS product "5元30M".
		while (!((String) list.getAdapter().getItem(sms)).startsWith("5元30M")) {
			sms++;
		}
		// No view is passed; the click acts only by position.
		list.performItemClick(null, sms, sms);
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		// Confirming sends the product's command by SMS, so the destination and text of the last
		// sent message are checked.
		assertEquals("10086", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("KTLL5", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// BoltonOrderDialog waits for the reply only when the send was noted as done.
		assertTrue(AppRun.app.getSharedPreferences("isSendPackOK", 0).getString("SEND_SMS_FLAG", "").contains(",发送成功!"));
	}

	/** J18: an auto-order prompt opens the order popup for its product, which orders through the server. */
	@Test
	public void autoOrderPromptOrdersThroughServer() throws Exception {
		AppRun.prepare(true);
		AppRun.start();
		ProductInfo product = new Gson().fromJson("{productId:LL10,productName:'10元100M流量包',productVolume:'100M',"
				+ "productPrice:'10元',productCommand:KTLL10,targetNum:LL10,productType:1,orderChannel:1}", ProductInfo.class);
		Intent prompt = new Intent(AppRun.app, MainActivity.class);
		// Notification action 8, with the product under the prompt extra, makes MainActivity open
		// that product's order popup when it is created.
		prompt.putExtra("intent_name_notification_action", 8);
		prompt.putExtra("intent_name_notification_action_prompt_autoorder_product", product);
		main = Robolectric.buildActivity(MainActivity.class, prompt).setup().get();
		AlertDialog order = latestAlert();
		assertEquals(main.getString(R.string.notification_button_renew_order), order.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		// Clearing the shadow's latest dialog makes the next latestAlert wait for the dialog that
		// follows the order, not return this one.
		ShadowAlertDialog.reset();
		order.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(main.getString(R.string.bolt_dialog_title_order_ok),
				shadowOf(latestAlert()).getTitle().toString());
	}

	/** J19: the settings screen saves the nickname and a picked portrait through the server. */
	@Test
	public void profileEdit() throws Exception {
		start(true);
		page(HomePageFragment.TAG).getView().findViewById(R.id.user_icon).performClick();
		UserCenterSettingActivity settings = AppRun.next(main);
		((EditText) settings.findViewById(R.id.et_setting_nickname)).setText("新昵称");
		settings.findViewById(R.id.bt_setting_nickname).performClick();
		final UserInfoManager user = new UserInfoManager(settings);
		AppRun.await(new AppRun.Condition() {
			public boolean done() {
				return "新昵称".equals(user.getNickName());
			}
		});

		settings.findViewById(R.id.bt_setting_portrait).performClick();
		// The portrait button starts an image pick for a result. The test answers it with an 8x8
		// PNG it registers at a content URI.
		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		Uri image = Uri.parse("content://media/external/images/1");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Registering the stream lets the content resolver open that URI when the activity reads
		// the picked image.
		shadowOf(settings.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
		AppRun.await(new AppRun.Condition() {
			public boolean done() {
				// Waits until the server has stored a portrait for the user.
				return user.getPortrait() != null;
			}
		});
	}

	/** The bind stand-in page, opened by the bind prompt, refuses an empty number; a given one binds and shows in the menu. */
	@Test
	public void bindPageRefusesEmptyNumber() throws Exception {
		AppRun.prepare(false);
		AppRun.start();
		// Notification action 6 is the bind prompt, which makes MainActivity start BindActivity.
		Intent prompt = new Intent(AppRun.app, MainActivity.class).putExtra("intent_name_notification_action", 6);
		ActivityController<MainActivity> front = Robolectric.buildActivity(MainActivity.class, prompt).setup();
		main = front.get();
		BindActivity bind = AppRun.next(main);
		UserConfig config = UserConfig.getInstance(bind);
		// With the number field empty: a toast appears, nothing is bound, and the page stays open.
		bind.findViewById(R.id.bt_bind_confirm).performClick();
		assertEquals(bind.getString(R.string.bind_empty_number), ShadowToast.getTextOfLatestToast());
		assertFalse(bind.isFinishing());
		assertFalse(config.isUserBind(AppRun.IMSI));
		((EditText) bind.findViewById(R.id.et_bind_phone)).setText("13900000002");
		bind.findViewById(R.id.bt_bind_confirm).performClick();
		assertTrue(config.isUserBind(AppRun.IMSI));
		assertEquals("13900000002", config.getUserMDN(AppRun.IMSI));
		assertTrue(bind.isFinishing());
		// The pause and resume make MainActivity pick up the newly bound number and show it in the
		// menu.
		front.pause().resume();
		assertEquals("13900000002", ((TextView) main.getmMenu().findViewById(R.id.user_phone_number_textview)).getText().toString());
	}
}
