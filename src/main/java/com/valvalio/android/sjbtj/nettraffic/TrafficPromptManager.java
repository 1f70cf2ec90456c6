/*
 * Turns traffic-monitor events into status-bar notifications and toasts. Each public on* method
 * checks its own conditions (UserConfig settings, bind state, or a fresh carrier data check
 * through BusinessHandler) and then passes an action code and a params array to showPrompt.
 * showPrompt picks the text, the intent extras and the notification id for that code, calls
 * postNotification, and for some actions then switches mobile data off. The methods that read
 * usage cast the Context to NetTrafficService to reach its binder, so they expect to be called
 * with that service as the Context. The static lastSmsTime is state shared across calls and drops
 * carrier SMS that are not newer than the last one handled.
 */
package com.valvalio.android.sjbtj.nettraffic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.valvalio.android.sjbtj.MainActivity;
import com.valvalio.android.sjbtj.R;
import com.valvalio.android.sjbtj.ui.DensityUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.BusinessHandler;
import unnamed.ProductInfo;
import unnamed.AppUtils;
import unnamed.UserConfig;
import unnamed.NetUtils;
import unnamed.EventLogger;
import unnamed.DebugLog;
import unnamed.SimInfo;

/**
 * All entry points are static; the only state kept here is lastSmsTime, while the once-only
 * roaming prompt relies on BusinessHandler.debugSwitch.
 */
public class TrafficPromptManager {
	/**
	 * Each action code is also the default notification id and the PendingIntent request code, so
	 * a repeat of the same prompt replaces the earlier notification instead of stacking a new one.
	 */
	private static final int ACTION_MONTH_FLOW_USED = 1000;
	private static final int ACTION_DAY_FLOW_USED = 1001;
	private static final int ACTION_APP_FLOW_USED = 1002;
	private static final int ACTION_MONTH_EXCESS = 1003;
	private static final int ACTION_ROAMING_PROMPT = 1004;
	private static final int ACTION_MONTH_END = 1005;
	private static final int ACTION_BIND_REMINDER = 1006;
	private static final int ACTION_PROVINCE_ROAMING = 1007;
	private static final int ACTION_AUTO_ORDER = 1008;
	private static final int ACTION_SMS_NOTIFY = 1009;
	private static final int ACTION_PACKAGE_USED = 1010;

	/**
	 * Carrier SMS templates tried in order by onSmsNotifyIncoming; the first one found anywhere in
	 * the message wins. The number groups accept digits, dots and commas, followed by a unit
	 * letter K, M or G in either case and an optional B or b, so text such as 1,024.5MB or 300k
	 * both fit.
	 */
	private static final String[] SMS_PATTERNS = { 
		"(您本月已累(积|计)产生了([\\d\\.\\,]+)([MmGgKk])(B|b)?的流量)",
		"(您使用的手机上网流量已达([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(您使用的移动数据流量套餐为：(.*?)，).*(本月套餐包含的移动数据流量共([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(您当月数据流量（不含国际及港澳台漫游）已达([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(本月累积产生了([\\d\\.\\,]+)([MmGgKk])(B|b)?的流量)",
		"(您使用的手机上网流量已达(\\d+)).*(本月累积产生了([\\d\\.\\,]+)([MmGgKk])(B|b)?的流量)",
		"(您已使用套餐优惠流量([\\d\\.\\,]+)([MmGgKk])(B|b)?).*(剩余([\\d\\.\\,]+)([MmGgKk])(B|b)?).*(超出([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(免费WLAN流量已经用尽)",
		"(WLAN流量套餐为：(.*?)，).*(套餐内包含WLAN流量共([\\d\\.\\,]+)([MmGgKk])(B|b)?).*(套餐流量已不足([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(WLAN流量套餐为：(.*?)，).*(套餐内包含WLAN流量共([\\d\\.\\,]+)([MmGgKk])(B|b)?).*(套餐流量已用完)",
		"(WLAN流量套餐为：(.*?)，).*(套餐内包含的WLAN流量共([\\d\\.\\,]+)([MmGgKk])(B|b)?).*(套餐外流量使用已超过([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(已产生WLAN流量).*(推荐您办理WLAN流量(.*?)，)",
		"(WLAN流量已达([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(截至(.*?)，).*(当月WLAN(数据|总)流量(.*?)已达([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(WLAN时长套餐为：(.*?)，).*(套餐内包含WLAN时长共(\\d+)小时).*(已使用(\\d+)分钟)",
		"(WLAN时长套餐为：(.*?)，).*(套餐内包含WLAN时长共(\\d+)小时).*(套餐剩余时长已用完)",
		"(截至(.*?)，).*(当月WLAN费用(.*?)已达(\\d+)元)",
		"(您正在使用WLAN业务)",
		"(WLAN流量套餐为：(.*?)，).*(套餐内包含WLAN流量共([\\d\\.\\,]+)([MmGgKk])(B|b)?).*(套餐流量已不足([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(WLAN流量套餐为：(.*?)，).*(套餐内包含WLAN流量共([\\d\\.\\,]+)([MmGgKk])(B|b)?).*(套餐流量已用完)",
		"(您已产生国际或港澳台漫游上网数据流量).*(已订购了(.*?)包(日|月)套餐)",
		"(您已产生国际或港澳台漫游上网数据流量).*(当地资费为(\\d+)元包([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(您已产生国际漫游上网数据流量).*(当地资费为(.*?)，)",
		"(在同一漫游地产生的国际或港澳台漫游数据流量已达([\\d\\.\\,]+)([MmGgKk])(B|b)?).*(费用已达(\\d+)元)",
		"(在同一漫游地产生的国际或港澳台漫游上网数据流量已达([\\d\\.\\,]+)([MmGgKk])(B|b)?).*(已暂停您的数据流量功能)",
		"(产生的(.*?)套餐外的国际或港澳台漫游上网数据流量费).*(已达到(\\d+)元)",
		"(本月使用的国漫数据流量已达到使用上限([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(与您手机号相关联的(\\d+)号码所办理的数据类终端流量资费(.*?)，).*(套餐包含的国内3/4G数据流量共有([\\d\\.\\,]+)([MmGgKk])(B|b)?).*(已使用超过(\\d+)%).*(套餐内剩余流量([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(与您手机号相关联的(\\d+)号码所办理的数据类终端流量资费(.*?)，).*(套餐包含的国内3/4G数据流量共有([\\d\\.\\,]+)([MmGgKk])(B|b)?).*(套餐流量已用完)",
		"(与您手机号相关联的(\\d+)号码所办理的数据类终端流量资费(.*?)，).*(包含的国内和本地赠送流量已使用完毕)",
		"(与您手机号相关联的(\\d+)号码所办理的数据类终端流量资费(.*?)，).*(所赠送的天津本地3/4G数据流量共有([\\d\\.\\,]+)([MmGgKk])(B|b)?).*(已使用超过(\\d+)%).*(剩余流量([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(与您手机号相关联的(\\d+)号码所办理的数据类终端流量资费(.*?)，).*(所赠送的天津本地3/4G数据流量共有([\\d\\.\\,]+)([MmGgKk])(B|b)?).*(赠送流量已用完)",
		"(您使用的本地4G流量套餐为：(.*?)，).*(已使用超过(\\d+)%).*(套餐内剩余流量([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(您使用的本地4G流量套餐为：(.*?)，).*(已使用([\\d\\.\\,]+)([MmGgKk])(B|b)?).*(套餐内剩余流量([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(您使用的移动数据流量套餐为：(.*?)，).*(本月套餐包含的移动数据流量共([\\d\\.\\,]+)([MmGgKk])(B|b)?).*(套餐流量已用完)",
		"(4G套餐包含的数据流量共有([\\d\\.\\,]+)([MmGgKk])(B|b)?).*(已使用([\\d\\.\\,]+)([MmGgKk])(B|b)?).*(套餐内剩余流量([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(4G套餐包含的数据流量共有([\\d\\.\\,]+)([MmGgKk])(B|b)?).*(已使用超过(\\d+)%).*(套餐内剩余流量([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(当月WLAN超套餐费用(.*?)已达(\\d+)元)",
		"(当月GPRS费(.*?)已达(\\d+)元)",
		"(当月4G套餐数据流量费(.*?)已达(\\d+)元)",
		"(当月WLAN费用(.*?)已达(\\d+)元)",
		"(当月套餐外数据流量费(.*?)已达(\\d+)元)",
		"(您使用的(.*?)套餐).*(包括(\\d+?)条国内点对点短信).*(使用量不足(\\d+?)条)",
		"(您使用的本地4G闲时流量套餐为：(.*?)，).*(本地4G闲时数据流量共([\\d\\.\\,]+)([MmGgKk])(B|b)?).*(剩余流量已不足([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(您使用的本地4G闲时流量套餐为：(.*?)，).*(本地4G闲时数据流量共([\\d\\.\\,]+)([MmGgKk])(B|b)?).*(套餐流量已用完)",
		"(您本月套餐包含的数据流量共有([\\d\\.\\,]+)([MmGgKk])(B|b)?，).*(已使用([\\d\\.\\,]+)([MmGgKk])(B|b)?，).*(剩余([\\d\\.\\,]+)([MmGgKk])(B|b)?，).*(同时(.*?)业务专用).*(数据流量共有([\\d\\.\\,]+)([MmGgKk])(B|b)?，).*(已使用([\\d\\.\\,]+)([MmGgKk])(B|b)?，).*(剩余([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(移动数据流量共有([\\d\\.\\,]+)([MmGgKk])(B|b)?，).*(套餐流量已用完)",
		"(移动数据流量共有([\\d\\.\\,]+)([MmGgKk])(B|b)?，).*(已使用超过(\\d+)%).*(套餐内剩余流量([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(移动数据流量共有([\\d\\.\\,]+)([MmGgKk])(B|b)?，).*(套餐外数据流量使用已超过([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(移动数据流量共有([\\d\\.\\,]+)([MmGgKk])(B|b)?，).*(还尚未使用)",
		"(移动数据流量共有([\\d\\.\\,]+)([MmGgKk])(B|b)?，).*(已使用套餐流量([\\d\\.\\,]+)([MmGgKk])(B|b)?).*(剩余([\\d\\.\\,]+)([MmGgKk])(B|b)?).*(超出([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(4G套餐包含的数据流量共有([\\d\\.\\,]+)([MmGgKk])(B|b)?，).*(已使用超过(\\d+)%).*(套餐内剩余流量([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(4G套餐包含的数据流量共有([\\d\\.\\,]+)([MmGgKk])(B|b)?，).*(已使用([\\d\\.\\,]+)([MmGgKk])(B|b)?).*(套餐内剩余流量([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(WLAN流量共([\\d\\.\\,]+)([MmGgKk])(B|b)?，).*(套餐外流量使用已超过([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(WLAN流量共([\\d\\.\\,]+)([MmGgKk])(B|b)?，).*(套餐流量已用完)",
		"(WLAN流量共([\\d\\.\\,]+)([MmGgKk])(B|b)?，).*(套餐流量已不足([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(移动数据流量共([\\d\\.\\,]+)([MmGgKk])(B|b)?，).*(套餐外流量使用已超过([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(闲时数据流量共([\\d\\.\\,]+)([MmGgKk])(B|b)?，).*(套餐流量已用完)",
		"(闲时数据流量共([\\d\\.\\,]+)([MmGgKk])(B|b)?，).*(剩余流量已不足([\\d\\.\\,]+)([MmGgKk])(B|b)?)",
		"(您本月(.*?)包含(\\d+)分钟).*(已使用(\\d+)分钟).*(剩余(\\d+)分钟)",
		"(您本月(.*?)包含短信(\\d+)条).*(已使用(\\d+)条).*(剩余(\\d+)条)",
		"(您本月(.*?)包含彩信(\\d+)条).*(已使用(\\d+)条).*(剩余(\\d+)条)",
		"(WLAN时长共(\\d+)小时).*(套餐剩余时长已用完)",
		"(WLAN时长共(\\d+)小时).*(已使用(\\d+)分钟).*(套餐剩余时长已不足(\\d+)小时)",
		"(WLAN时长共(\\d+)小时).*(套餐外时长使用已超过(\\d+)小时)",
		"(本月(.*?)包含(\\d+)分钟).*(已使用(\\d+)分钟).*(剩余(\\d+)分钟)",
		"(本月(.*?)包含(\\d+)条).*(已使用(\\d+)条).*(剩余(\\d+)条)",
		"(本月(.*?)套餐).*(包含的彩信为(\\d+)条).*(已使用(\\d+)条).*(套餐内剩余(\\d+)条)", };

	/**
	 * Timestamp of the newest SMS seen so far; a message is examined only if its date is strictly
	 * greater than this.
	 */
	private static long lastSmsTime;

	static {
		lastSmsTime = 0;
	}

	/**
	 * Roaming entry point; all of the gating is in promptInternationalRoaming.
	 */
	public static void onRoaming(Context context) {
		promptInternationalRoaming(context);
	}

	/**
	 * Shows a toast, not a notification, and only when the stored 3G-change prompt setting counts
	 * as on according to NetTrafficService.getSwitch.
	 */
	public static void onWifiDisconnected(Context context) {
		UserConfig userConfig = UserConfig.getInstance(context);
		String prompt3gChange = userConfig.read3gChangePrompt();
		boolean bSwitch = NetTrafficService.getSwitch(prompt3gChange);
		if (bSwitch) {
			Resources resources = context.getResources();
			String message = resources.getString(R.string.prompt_3gchange_message);
			DensityUtil.showToastView(context, message);
		}
	}

	/**
	 * The bind reminder is shown at most once: it fires only while the stored flag is "1" and the
	 * user is not bound, and the flag is then set to "2".
	 */
	public static void onMobileConnected(Context context) {
		String bindNotification = UserConfig.getInstance(context).readBindNotification();
		if ("1".equals(bindNotification) && !BusinessHandler.isUserBind(context)) {
			showPrompt(context, ACTION_BIND_REMINDER, ACTION_BIND_REMINDER,
					null, false);
			UserConfig.getInstance(context).putBindNotification("2");
		}
	}

	/**
	 * trffic is in bytes and is divided by 1048576 to get MB for the toast, e.g. 5242880 bytes
	 * becomes 5.0 before rounding with 2. Zero or negative traffic shows nothing.
	 */
	public static void onScreenOn(Context context, long trffic) {
		if (trffic > 0) {
			float flowDisplay = AppUtils.getFloatFormate(trffic / 1048576.0F, 2);
			DensityUtil.showToast(context, String.format(
					context.getString(R.string.prompt_lock_message),
					new Object[] { Float.valueOf(flowDisplay) }));
		}
	}

	/**
	 * Daily-limit prompt. When the user is bound and correction is supported, it first refreshes
	 * carrier data and prompts only if usage still reaches the limit; otherwise it prompts
	 * straight away.
	 */
	public static void onExtraDayUsed(final android.content.Context context) {
		boolean bindState = BusinessHandler.isUserBind(context);
		boolean correctState = BusinessHandler.correctDataSupported;
		if (true == bindState && true == correctState) {
			// checkData runs asynchronously, so the prompt decision is made inside the listener
			// and not in this method.
			BusinessHandler.getInstance().checkData(context,
					new TrafficChecker.CheckListener() {

						@Override
						public void onCheckJobFinished(int resultCode) {
							// Starts as true, so a failed check or any exception while re-reading
							// usage still produces the prompt.
							boolean needPrompt = true;

							if (resultCode == TrafficChecker.CheckListener.SUCCESS) {
								try {
									NetTrafficService.NetTrafficBinder binder;
									// This cast requires the Context to be the NetTrafficService;
									// a ClassCastException is caught below and leaves needPrompt
									// true.
									binder = ((NetTrafficService) context)
											.getBinder();

									UserConfig userConfig = UserConfig
											.getInstance(context);
									int simIndex = userConfig.getCurrentSim();

									long dayUsed = binder
											.getTrafficUsedToday(simIndex);
									String dayFlowValueStr = userConfig
											.readUserDayFlowValue();
									// The daily limit is stored as an MB string and converted to
									// bytes to match getTrafficUsedToday, e.g. "50" gives
									// 52428800.
									float dayFlowValue = Float
											.valueOf(dayFlowValueStr)
											* 1024.0F * 1024.0F;
									// Corrected usage below the limit means the earlier alert no
									// longer holds, so it is suppressed; equal or higher keeps the
									// prompt.
									if (dayFlowValue > dayUsed) {
										needPrompt = false;
									}
								} catch (Exception e) {
									DebugLog.printThrowable(e);
								}
							}

							if (needPrompt) {
								String dayFlowValueStr = UserConfig.getInstance(
										context).readUserDayFlowValue();
								showPrompt(context, ACTION_DAY_FLOW_USED,
										ACTION_DAY_FLOW_USED,
										new Object[] { Float.valueOf(dayFlowValueStr) },
										false);
							}

						}
					});
		} else {
			// Without a bound user or correction support there is nothing to re-check against, so
			// the stored limit is shown directly.
			String dayFlowValueStr = UserConfig.getInstance(context)
					.readUserDayFlowValue();
			showPrompt(context, ACTION_DAY_FLOW_USED, ACTION_DAY_FLOW_USED,
					new Object[] { Float.valueOf(dayFlowValueStr) }, false);

		}
	}

	/**
	 * Monthly counterpart of onExtraDayUsed with the same flow, using getTrafficUsedThisMonth and
	 * the stored month limit.
	 */
	public static void onExtraMonthUsed(final android.content.Context context) {
		boolean bindState = BusinessHandler.isUserBind(context);
		boolean correctState = BusinessHandler.correctDataSupported;
		if (true == bindState && true == correctState) {
			BusinessHandler.getInstance().checkData(context,
					new TrafficChecker.CheckListener() {

						@Override
						public void onCheckJobFinished(int resultCode) {
							boolean needPrompt = true;

							if (resultCode == TrafficChecker.CheckListener.SUCCESS) {
								try {
									NetTrafficService.NetTrafficBinder binder;
									binder = ((NetTrafficService) context).getBinder();

									UserConfig userConfig = UserConfig
											.getInstance(context);
									int simIndex = userConfig.getCurrentSim();

									long monthUsed = binder
											.getTrafficUsedThisMonth(simIndex);
									String monthFlowValueStr = userConfig
											.readUserMonthFlowValue();
									// limit is stored in MB, usage is in bytes
									float monthExcessFlowValue = Float
											.parseFloat(monthFlowValueStr)
											* 1024.0F * 1024.0F;
									// e.g. a limit of "500" becomes 524288000 bytes; with 480 MB
									// used the prompt is dropped.
									if (monthExcessFlowValue > monthUsed) {
										needPrompt = false;
									}
								} catch (Exception e) {
									DebugLog.printThrowable(e);
								}
							}

							if (needPrompt) {
								String monthFlowValueStr = UserConfig.getInstance(
										context).readUserMonthFlowValue();
								showPrompt(context, ACTION_MONTH_FLOW_USED,
										ACTION_MONTH_FLOW_USED,
										new Object[] { Float.valueOf(monthFlowValueStr) },
										false);
							}

						}
					});
		} else {
			String monthFlowValueStr = UserConfig.getInstance(context)
					.readUserMonthFlowValue();
			showPrompt(context, ACTION_MONTH_FLOW_USED, ACTION_MONTH_FLOW_USED,
					new Object[] { Float.valueOf(monthFlowValueStr) }, false);
		}
	}

	/**
	 * params[0] is the package name string that gets formatted into the message.
	 */
	public static void onExtraPackageUsed(Context context, String packageName) {
		showPrompt(context, ACTION_PACKAGE_USED, ACTION_PACKAGE_USED,
				new Object[] { packageName }, false);
	}

	/**
	 * The AppTraffic object itself is passed through, and showPrompt reads its uid, packageName
	 * and per-SIM limit.
	 */
	public static void onExtraAppUsed(Context context,
			TrafficData.AppTraffic appTraffic) {
		showPrompt(context, ACTION_APP_FLOW_USED, ACTION_APP_FLOW_USED,
				new Object[] { appTraffic }, false);
	}

	/**
	 * trffic is passed to the message as it is, with no unit conversion; non-positive values skip
	 * the notice.
	 */
	public static void onEndOfMonth(Context context, float trffic) {
		if (trffic > 0) {
			showPrompt(context, ACTION_MONTH_END, ACTION_MONTH_END,
					new Object[] { Float.valueOf(trffic) }, false);
		}
	}

	/**
	 * Over-quota prompt. The disconnect setting decides both the text chosen in showPrompt and
	 * whether mobile data is switched off after posting.
	 */
	public static void onExtraMonthExcess(final android.content.Context context,
			final float monthExcessFlowValue) {
		boolean bindState = BusinessHandler.isUserBind(context);
		boolean correctState = BusinessHandler.correctDataSupported;
		if (true == bindState && true == correctState) {
			BusinessHandler.getInstance().checkData(context,
					new TrafficChecker.CheckListener() {

						@Override
						public void onCheckJobFinished(int resultCode) {
							boolean needPrompt = true;

							if (resultCode == TrafficChecker.CheckListener.SUCCESS) {
								try {
									NetTrafficService.NetTrafficBinder binder;
									binder = ((NetTrafficService) context).getBinder();

									UserConfig userConfig = UserConfig
											.getInstance(context);
									int simIndex = userConfig.getCurrentSim();

									long monthUsed = binder
											.getTrafficUsedThisMonth(simIndex);
									long totalFlows = binder
											.getTotalThisMonth(simIndex);
									// Here the test compares the month total with the month usage,
									// not a user limit, so the prompt stays only when usage has
									// reached or passed the total.
									if (totalFlows > monthUsed) {
										needPrompt = false;
									}
								} catch (Exception e) {
									DebugLog.printThrowable(e);
								}
							}

							// The two branches differ only in the isDisconnect argument taken from
							// the DISCONNECT_WHEN_EXCEED switch.
							if (needPrompt) {
								if (UserConfig.getInstance(context)
										.readFunctionSwitch(
												"DISCONNECT_WHEN_EXCEED")) {
									showPrompt(context, ACTION_MONTH_EXCESS,
											ACTION_MONTH_EXCESS,
											new Object[] { Float.valueOf(monthExcessFlowValue) },
											true);
								} else {
									showPrompt(context, ACTION_MONTH_EXCESS,
											ACTION_MONTH_EXCESS,
											new Object[] { Float.valueOf(monthExcessFlowValue) },
											false);
								}
							}

						}
					});
		} else {
			// Same switch as in the listener branch, applied without a carrier re-check.
			if (UserConfig.getInstance(context).readFunctionSwitch(
					"DISCONNECT_WHEN_EXCEED")) {
				showPrompt(context, ACTION_MONTH_EXCESS, ACTION_MONTH_EXCESS,
						new Object[] { Float.valueOf(monthExcessFlowValue) },
						true);
			} else {
				showPrompt(context, ACTION_MONTH_EXCESS, ACTION_MONTH_EXCESS,
						new Object[] { Float.valueOf(monthExcessFlowValue) },
						false);
			}
		}
	}

	/**
	 * synchronized so the check and set of BusinessHandler.debugSwitch cannot interleave between
	 * callers, which would post the prompt twice.
	 */
	private static synchronized void promptInternationalRoaming(
			Context context) {
		UserConfig userConfig = UserConfig.getInstance(context);
		String statusString = userConfig
				.readAutoDisconnectByInternationalRoamingPromptStatus();
		// Skipped entirely when the running package name equals this constant, compared ignoring
		// case.
		if (!"COM.AILK.ANDROID.SJBTJ".equalsIgnoreCase(context.getPackageName())) {
			boolean statusEnabled = "1".equals(statusString);
			// debugSwitch is set before prompting, so the roaming notice appears once until
			// something resets that flag; this prompt always asks showPrompt to disconnect mobile
			// data.
			if ((statusEnabled) && (!BusinessHandler.debugSwitch)) {
				BusinessHandler.debugSwitch = true;
				showPrompt(context, ACTION_ROAMING_PROMPT,
						ACTION_ROAMING_PROMPT, null, true);
			}
		}
	}

	/**
	 * Like the bind reminder, status "1" allows one notice and is then changed to "2" so it does
	 * not repeat.
	 */
	public static void onProvinceRoaming(Context context) {
		UserConfig userConfig = UserConfig.getInstance(context);
		boolean isNotice = userConfig.readProvinceRoamingNotice();
		String status = userConfig.readProvinceRoamingPromptStatus();
		if (isNotice && "1".equals(status)) {
			showPrompt(context, ACTION_PROVINCE_ROAMING,
					ACTION_PROVINCE_ROAMING, null, false);
			userConfig.saveProvinceRoamingPromptStatus("2");
		}
	}

	/**
	 * Needs the Context to be NetTrafficService; unlike the checks above, the cast and binder call
	 * here are not wrapped in a try.
	 */
	public static void onReachAutoOrder(Context context) {
		UserConfig userConfig = UserConfig.getInstance(context);
		int simIndex = userConfig.getCurrentSim();

		NetTrafficService.NetTrafficBinder binder = ((NetTrafficService) context).getBinder();
		long totalFlows = binder.getTotalThisMonth(simIndex);

		// Converts the month total from bytes to MB, e.g. 1073741824 bytes gives 1024.0.
		float monthFlowValue = 1.0F * totalFlows / 1048576.0F;
		String[] imsis = SimInfo.getInstance(context).imsis;
		String imsi = imsis[simIndex];
		int percentLevel = userConfig.readAutoPercentAlertIndex(simIndex);
		// The stored alert index selects 80, 90 or 95 percent, so it must be 0 to 2; index 1 with
		// 1024 MB gives 921.6 MB in the message.
		float[] percentArray = { 0.8f, 0.9f, 0.95f };
		float showPercent = percentArray[percentLevel];
		float flowValueDisplay = monthFlowValue * showPercent;
		// The product is looked up by the IMSI of the current SIM and goes into the intent as
		// params[1].
		ProductInfo prodInfo = userConfig.readAutoOrderProductInfo(imsi);
		showPrompt(context, ACTION_AUTO_ORDER, ACTION_AUTO_ORDER,
				new Object[] { Float.valueOf(flowValueDisplay), prodInfo },
				false);
	}

	/**
	 * The whole body is wrapped in a try, so a null sender or a bad pattern is logged instead of
	 * being thrown.
	 */
	public static void onSmsNotifyIncoming(Context context, String message,
			long messageDate, String messageFrom) {
		try {
			// lastSmsTime advances before the sender is checked, so messages from any sender move
			// the cut-off forward.
			if (messageDate > lastSmsTime) {
				lastSmsTime = messageDate;

				// Only senders whose number starts with this prefix are matched against the
				// templates.
				if (messageFrom.startsWith("10086")) {
					for (int i = 0; i < SMS_PATTERNS.length; i++) {
						String pattern = SMS_PATTERNS[i];

						DebugLog.debug("---debug---",
								String.format("pattern=%d(%s)",
										new Object[] { Integer.valueOf(i),
												pattern }));

						// DOTALL lets .* run across line breaks, so a template can match fields
						// that sit on different lines of a multi-line SMS.
						Pattern patternCompiled = Pattern.compile(pattern,
								Pattern.DOTALL);
						Matcher matcher = patternCompiled.matcher(message);

						boolean match = matcher.find();
						// find looks for the pattern anywhere in the text, not as a full match;
						// break ensures one notification at most per SMS.
						if (true == match) {
							showPrompt(context, ACTION_SMS_NOTIFY,
									ACTION_SMS_NOTIFY,
									new Object[] { message }, false);
							break;
						}
					}

				}
			}
		} catch (Exception e) {
			DebugLog.printThrowable(e);
		}
	}

	/**
	 * params layout depends on flowPrompt: a Float limit for the month and day actions, an
	 * AppTraffic for the app action, a Float plus a ProductInfo for auto-order, and a String for
	 * the SMS and package actions; the other actions ignore it. The Float and String casts fail if
	 * the wrong type is passed.
	 */
	private static void showPrompt(Context context, final int promptAction,
			final int flowPrompt, Object[] params, boolean isDisconnect) {
		final Intent startMainIntent = new Intent(context, MainActivity.class);
		startMainIntent.setAction(Intent.ACTION_MAIN);
		startMainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		String contentTitle = "";
		String contentText = "";
		int iconId = R.drawable.ic_launcher;
		// Defaults to the action code so each prompt kind owns one notification slot; the app
		// prompt replaces it with the app uid.
		int notificationId = flowPrompt;
		// Stays -1 for any action that sets no value, which is the case for province roaming.
		int notificationAction = -1;
		if (ACTION_MONTH_FLOW_USED == flowPrompt) {
			float flowValue = ((Float) params[0]).floatValue();
			contentTitle = context.getString(R.string.notification_title);
			contentText = String.format(context
					.getString(R.string.notification_exceed_month_limit_message),
					new Object[] { Float.valueOf(flowValue) });
			notificationAction = 3;
			// The limit goes to MainActivity as text with an MB suffix, e.g. 500.0 becomes
			// "500.0MB".
			startMainIntent.putExtra(
					"intent_name_notification_action_prompt_used_value",
					flowValue + "MB");
			new EventLogger(context).logEvent(2, contentText, null);
		} else if (ACTION_DAY_FLOW_USED == flowPrompt) {

			float flowValue = ((Float) params[0]).floatValue();
			contentTitle = context.getString(R.string.notification_title);
			contentText = String.format(context
					.getString(R.string.notification_exceed_day_limit_message),
					new Object[] { Float.valueOf(flowValue) });
			notificationAction = 4;
			startMainIntent.putExtra(
					"intent_name_notification_action_prompt_used_value",
					flowValue + "MB");
			new EventLogger(context).logEvent(2, contentText, null);
		} else if (ACTION_APP_FLOW_USED == flowPrompt) {
			TrafficData.AppTraffic appTraffic = null;
			try {
				appTraffic = (TrafficData.AppTraffic) params[0];
				if (appTraffic != null) {
					// Using the uid gives each app its own notification and PendingIntent, so
					// alerts for two apps do not replace each other.
					notificationId = appTraffic.uid;
				}
				PackageManager pm = context.getPackageManager();

				UserConfig userConfig = UserConfig.getInstance(context);
				int simIndex = userConfig.getCurrentSim();

				ApplicationInfo applicationInfo = pm
						.getApplicationInfo(appTraffic.packageName, PackageManager.GET_ACTIVITIES);
				String appDisplay = applicationInfo.loadLabel(pm).toString();

				// The current SIM's limit in bytes is converted to MB, e.g. 104857600 becomes 100,
				// and formatted by NetworkUtil.getFloatFormate with 2.
				String appUsedValue = NetworkUtil.getFloatFormate(
						appTraffic.limit[simIndex] / 1048576.0F, 2) + "MB";
				contentTitle = context.getString(R.string.notification_title);
				contentText = String.format(context
						.getString(R.string.notification_exceed_app_limit_message),
						new Object[] { appDisplay, appUsedValue });
				notificationAction = 5;
				startMainIntent
						.putExtra(
								"intent_name_notification_action_prompt_app_package",
								appTraffic.packageName);
				startMainIntent
						.putExtra(
								"intent_name_notification_action_prompt_app",
								appDisplay);
				startMainIntent
						.putExtra(
								"intent_name_notification_action_prompt_app_used",
								appUsedValue);
				new EventLogger(context).logEvent(2, contentText,
						null);
			} catch (PackageManager.NameNotFoundException e) {
				// An app that can no longer be resolved produces no notification at all and leaves
				// mobile data untouched.
				return;
			}
		} else if (ACTION_ROAMING_PROMPT == flowPrompt) {
			contentTitle = context.getString(R.string.notification_title);
			contentText = context.getString(R.string.notification_onroaming);
			notificationAction = 2;
			new EventLogger(context).logEvent(1, contentText, null);
		} else if (ACTION_MONTH_EXCESS == flowPrompt) {
			// The text depends on the disconnect switch, which is read again here instead of using
			// isDisconnect.
			if (UserConfig.getInstance(context).readFunctionSwitch(
					"DISCONNECT_WHEN_EXCEED")) {
				contentTitle = context.getString(R.string.notification_title);
				contentText = context
						.getString(R.string.notification_flow_empty_message);
			} else {
				contentTitle = context.getString(R.string.notification_title);
				contentText = context
						.getString(R.string.notification_flow_empty_message2);
			}
			notificationAction = 1;
			new EventLogger(context).logEvent(1, contentText, null);
		} else if (ACTION_BIND_REMINDER == flowPrompt) {
			contentTitle = context.getString(R.string.notification_title);
			contentText = context.getString(R.string.notification_bind_message);
			notificationAction = 6;
		} else if (ACTION_MONTH_END == flowPrompt) {
			float flowValue = ((Float) params[0]).floatValue();
			contentTitle = context
					.getString(R.string.prompt_end_of_month_message_title);
			contentText = String.format(context
					.getString(R.string.prompt_end_of_month_message),
					new Object[] { Float.valueOf(flowValue) });
			notificationAction = 7;
			// Passed as a float extra, unlike the month and day values, which are sent as strings.
			startMainIntent
					.putExtra(
							"intent_name_notification_action_prompt_residue_value",
							flowValue);
			new EventLogger(context).logEvent(1, contentText, null);
		} else if (ACTION_PROVINCE_ROAMING == flowPrompt) {
			UserConfig userConfig = UserConfig.getInstance(context);
			int simIndex = userConfig.getCurrentSim();
			// Reads the province code stored for the current SIM's IMSI and turns it into a name
			// for the message.
			String[] imsis = SimInfo.getInstance(context).imsis;
			String imsi = imsis[simIndex];
			String simProvinceCode = UserConfig.getInstance(context)
					.readSimProvinceCode(imsi);
			String simProvinceName = AppUtils
					.getProvinceNameByCode(simProvinceCode);

			contentTitle = context.getString(R.string.notification_title);
			contentText = String.format(context
					.getString(R.string.notification_on_province_roaming),
					new Object[] { simProvinceName });
			new EventLogger(context).logEvent(1, contentText, null);
		} else if (ACTION_AUTO_ORDER == flowPrompt) {
			float flowValue = ((Float) params[0]).floatValue();
			ProductInfo prodInfo = (ProductInfo) params[1];
			contentTitle = context.getString(R.string.notification_title);
			contentText = String.format(context
					.getString(R.string.notification_autoorder_prompt),
					new Object[] { Float.valueOf(flowValue) });
			notificationAction = 8;
			startMainIntent
					.putExtra(
							"intent_name_notification_action_prompt_autoorder_product",
							prodInfo);
			new EventLogger(context).logEvent(1, contentText, null);
		} else if (ACTION_SMS_NOTIFY == flowPrompt) {
			contentTitle = context.getString(R.string.notification_title);
			// The raw SMS body becomes both the notification text and an intent extra.
			contentText = (String) params[0];
			notificationAction = 9;
			startMainIntent.putExtra(
					"CARRIER_NOTIFY_SMS", contentText);

			try {
				new EventLogger(context).logEvent(2, contentText,
						null);
			} catch (Exception e) {
				DebugLog.printThrowable(e);
			}
		} else if (ACTION_PACKAGE_USED == flowPrompt) {
			try {
				contentTitle = context.getString(R.string.notification_title);
				String packageName = (String) params[0];
				contentText = String.format(
						context.getString(R.string.notification_package_empty_message),
						new Object[] { packageName });
				startMainIntent.putExtra(
						"NOTIFY_CONTENT",
						contentText);
				notificationAction = 10;
				new EventLogger(context).logEvent(1, contentText,
						null);
			} catch (Exception e) {
				DebugLog.printThrowable(e);
			}
		}
		// Every action gets this extra, so MainActivity can tell which prompt opened it.
		startMainIntent.putExtra(
				"intent_name_notification_action",
				notificationAction);

		// Vibration is always requested for these prompts.
		postNotification(context, notificationId, iconId, contentTitle, contentText,
				true, startMainIntent);

		// The mobile data shutdown runs only after the notification has been posted, and a failure
		// is logged without undoing the notification.
		if (isDisconnect) {
			try {
				NetUtils.setMobileDataEnabled(context, false);
			} catch (Exception e) {
				DebugLog.printThrowable(e);
			}
		}
	}

	private static void postNotification(Context context, int notificationId,
			int iconId, String contentTitle, String contentText,
			boolean isVibrate, Intent mainIntent) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The ticker text is null, so no scrolling text appears in the status bar when the
		// notification arrives.
		Notification notification = new Notification(iconId, null,
				System.currentTimeMillis());
		// The request code equals the notification id, and FLAG_UPDATE_CURRENT refreshes the
		// extras of an existing PendingIntent with that code, so a tap opens MainActivity with the
		// newest values.
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				notificationId, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		// Assigned rather than OR-ed, so auto-cancel is the only flag set and a tap dismisses the
		// notification.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		if (isVibrate) {
			// In Android's vibrate pattern the first value is a delay, then the values alternate
			// between on and off: wait 100 ms, buzz 250 ms, pause 100 ms, buzz 500 ms.
			notification.vibrate = new long[] { 100L, 250L, 100L, 500L };
		}
		nm.notify(notificationId, notification);
	}
}
