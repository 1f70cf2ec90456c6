/*
 * Runs a long-lived background service that keeps a traffic manager running, watches network state
 * and the SMS store, and keeps an ongoing notification with this month's mobile data use. onCreate
 * wires the pieces together: the traffic manager gets the network monitor and a listener that
 * turns threshold events into prompts, a receiver handles shutdown, UI refresh, minute ticks and
 * forwarded carrier SMS, and a Handler repaints the notification every two minutes while it is
 * switched on. Other components steer the service through startService intents routed in
 * dispatchAction, and bound clients read figures through NetTrafficBinder. releaseResources tears
 * everything down once, whether shutdown or onDestroy comes first.
 */
package com.valvalio.android.sjbtj.nettraffic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.valvalio.android.sjbtj.R;
import com.valvalio.android.sjbtj.SplashActivity;
import com.valvalio.android.sjbtj.nettraffic.TrafficChecker.CheckListener;
import com.valvalio.android.sjbtj.nettraffic.TrafficData.AppTraffic;
import com.valvalio.android.sjbtj.nettraffic.TrafficData.PackageUsedTraffic;
import com.valvalio.android.sjbtj.ui.FloatWindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.AppConstants;
import unnamed.AppPrefs;
import unnamed.AppUtils;
import unnamed.BusinessHandler;
import unnamed.DebugLog;
import unnamed.SimInfo;
import unnamed.UserConfig;

public class NetTrafficService extends Service {
	
	private static final String TAG = "NetTrafficService";

	/**
	 * Time between notification repaints while the bar is on: 1000 * 60 * 2 = 120000 ms.
	 */
	private static final long NOTIFY_INTERVAL_MS = 1000 * 60 * 2;

	// startForeground needs an id other than 0
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Message codes for messageHandler; the show message re-posts itself, and the hide message
	 * removes the pending show before cancelling.
	 */
	private static final int MSG_SHOW_NOTIFICATION = 1;
	private static final int MSG_HIDE_NOTIFICATION = 2;

	/**
	 * Created in onCreate and given the traffic manager; the binder reads connection type,
	 * subtype, roaming and free-time state from it.
	 */
	NetworkStateMonitor networkMonitor;
	
	private SmsContentObserver smsObserver;

	/**
	 * Non-null from onCreate until releaseResources, which uses null as its "already released"
	 * marker, so onBind returns null after teardown.
	 */
	private NetTrafficBinder binder;

	private NetTrafficManager trafficManager;

	/**
	 * Built lazily by the first updateNotification call that finds the SIM initialised, then
	 * reused so later calls only rewrite its content view; the hide path checks it for null before
	 * cancelling.
	 */
	private Notification notification;
	private NotificationManager notificationManager;

	private UserConfig settings;

	private FloatWindowManager floatWindowManager;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public NetTrafficBinder getBinder() {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		networkMonitor = new NetworkStateMonitor(getApplicationContext());
		
		// The manager is started before the binder exists, because every binder method delegates
		// to it.
		trafficManager = NetTrafficManager.getInstance(this);
		trafficManager.start();
		binder = new NetTrafficBinder();
		networkMonitor.setNetTrafficManager(trafficManager);

		// cache the user settings
		settings = UserConfig.getInstance(this);
		// Must follow the settings lookup, since the filter reads a function switch from settings.
		registerActionReceiver();
		// observe sms database change
		smsObserver = new SmsContentObserver(new Handler(), this);
		getContentResolver().registerContentObserver(
				Uri.parse("content://sms"), true, smsObserver);
		// Posts the first show or hide message; updateNotification relies on trafficManager and
		// settings being set above.
		scheduleNotificationUpdate();
		// register listener
		trafficManager.setTrafficActionListener(trafficListener);
		initFloatWindow();
		// Only the exact string "1" counts as on, the same rule getSwitch applies.
		if ("1".equals(settings.readUserFlowAutoCorrectStatus())) { // 开启上次校准之后时间推送
			// 触发校准短信
			SendSmsReceiver.scheduleAlarm(this);
		}
		
		}

	/**
	 * Handled both as a broadcast, which also resets the excess flag and repaints, and as a start
	 * command, which only refreshes the local record.
	 */
	public final static String ACTION_SHOW_NOTIFICATION_UPDATE_UI = "com.smack.sjb.SHOW_NOTIFICATION_UPDATEUI";	

	private void registerActionReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SHUTDOWN);
		filter.addAction(ACTION_SHOW_NOTIFICATION_UPDATE_UI);
		filter.addAction(Intent.ACTION_TIME_TICK);
		// The incoming-SMS action is subscribed only if the switch is on when the service is
		// created; the filter is built once, so a later change takes effect only after the service
		// is recreated.
		if(true == settings.readFunctionSwitch("CARRIER_SMS_NOTIFY")){
			filter.addAction(AppConstants.ACTION_INCOMING_SMS);
		}
		registerReceiver(actionReceiver, filter);
	}

	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Dropping null intents and actions lets handleBroadcast use the action without
			// checks.
			if (intent == null || intent.getAction() == null)
				return;
			handleBroadcast(context, intent);

		}

		private void handleBroadcast( Context context, Intent intent) {
			final String action = intent.getAction();
			if (Intent.ACTION_SHUTDOWN.equals(action)) {
				// onDestroy may still run after this; releaseResources returns early the second
				// time.
				releaseResources();
				DebugLog.debug(TAG, "device is shutdown");
			} else if (ACTION_SHOW_NOTIFICATION_UPDATE_UI.equals(action)) {
				// 刷新通知栏 
				int simId = settings.getCurrentSim();
				long total = trafficManager.getTotalThisMonth(simId);
				long used = trafficManager.getTrafficUsedThisMonth(simId, 0);			
				// Clears the month-excess flag when the total now exceeds usage, e.g. a total
				// raised to 1 GB with 600 MB used; with 500 MB total and 600 MB used the flag
				// stays.
				if (total > used) {
					// user increase the total flow this moth
					settings.setISPROMPTMONTHEXCESS(false);
				}
				
				// refresh user config
				trafficManager.refreshUserConfig();
				trafficManager.refreshLocalRecord();
				final String notifiBarOpen = "1";
				if (notifiBarOpen.equals(settings.readOpenNotifiBarStatus()))
					updateNotification();
			} else if (Intent.ACTION_TIME_TICK.equals(action)) {
				// Runs once a minute with the system tick, giving the manager a regular chance to
				// check the date and save.
				trafficManager.checkDateAndSaveData();
			}else if(AppConstants.ACTION_INCOMING_SMS.equalsIgnoreCase(action)){
				// Extras are those put by SMSreceiveandmask; the time defaults to 0 if absent.
				String sms = intent.getStringExtra(AppConstants.EXTRA_SMS_DATA);
				long time = intent.getLongExtra(AppConstants.EXTRA_TIME, 0);
				String address = intent.getStringExtra(AppConstants.EXTRA_ADDRESS);
				TrafficPromptManager.onSmsNotifyIncoming(NetTrafficService.this, sms, time, address);
			}
		}

	};

	/**
	 * Chooses show or hide from the notification-bar setting; a show message starts a
	 * self-repeating cycle in messageHandler.
	 */
	private void scheduleNotificationUpdate() {
		final String notifiBarOpen = "1";
		// 根据是否显示通知栏来确定
		if (notifiBarOpen.equals(settings.readOpenNotifiBarStatus())) {
			messageHandler.sendEmptyMessage(MSG_SHOW_NOTIFICATION);

		} else {
			messageHandler.sendEmptyMessage(MSG_HIDE_NOTIFICATION);

		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread creating the service, the main
	 * thread, so notification work runs there.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_NOTIFICATION: {
				updateNotification();
				// Re-posting keeps the notification refreshing every NOTIFY_INTERVAL_MS until a
				// hide message or releaseResources removes the pending message.
				messageHandler.sendEmptyMessageDelayed(MSG_SHOW_NOTIFICATION,
						NOTIFY_INTERVAL_MS);
				break;
			}
			case MSG_HIDE_NOTIFICATION:
				messageHandler.removeMessages(MSG_SHOW_NOTIFICATION);
				if (notification != null)
					notificationManager.cancel(NOTIFICATION_ID);
				// Passing true also removes the notification that updateNotification placed in the
				// foreground.
				stopForeground(true);
				break;
			default:
				break;
			}
		}
	};

	private void releaseResources() {
		// already released by the shutdown broadcast
		if (binder == null)
			return;
		DebugLog.debug(TAG, "on release");
		// Stops the repaint cycle first so no queued message touches the stopped manager.
		messageHandler.removeMessages(MSG_SHOW_NOTIFICATION);
		trafficManager.stop();
		unregisterReceiver(actionReceiver);
		networkMonitor.clear();
		getContentResolver().unregisterContentObserver(smsObserver);
		// Nulling the binder last marks teardown as done for the next call.
		binder=null;
		WakeLockHelper.releaseWakeLock();
	}
	
	@Override
	public void onDestroy() {
		releaseResources();
		
		DebugLog.debug(TAG, "onDestroy()");
		super.onDestroy();
	}

	public static final String ACTION_CHANGE_NOTIFICATION = "action_sjb_changenotification";
	public static final String ACTION_USER_SETTING_CHANGE = "action_sjb_usersettingchange";
	public static final String ACTION_SEND_MESSAGE_SETTING_CHANGE = "action_sendmessage_settingchange";
	public static final String ACTION_SEND_MESSAGE = "action_sendmessage";
	public static final String ACTION_SEND_MESSAGE_FIRST = "action_sendmessage_first";
	public static final String ACTION_SAVE_NOW = "action_savenow";
	public static final String ACTION_FLOAT_WINDOW_CHANGE = "action_float_window_change";

	/**
	 * on startCommand when calling startService(Intent intent) service is
	 * started and onCreate() is called but calling startService after service
	 * is creates does not invoke onCreate()
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		dispatchAction(intent);
		// START_STICKY has the system recreate the service after it is killed, and the restart
		// delivers a null intent, which dispatchAction ignores.
		return START_STICKY;
	}

	private void dispatchAction(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CHANGE_NOTIFICATION.equals(action)) {
				scheduleNotificationUpdate();
			} else if (ACTION_SHOW_NOTIFICATION_UPDATE_UI.equals(action)) {
				trafficManager.refreshLocalRecord();
			} else if (ACTION_SAVE_NOW.equals(action)) {
				trafficManager.saveData();
			} else if (ACTION_FLOAT_WINDOW_CHANGE.equals(action)) {
				refreshFloatWindow();
			} else if (SendSmsReceiver.ACTION_USER_CONFIG_CHANGE
					.equals(action)) {
				DebugLog.debug(TAG, "setting change");
				// Re-arms the SMS alarm for the new settings and releases the wake lock, since no
				// check runs on this path.
				SendSmsReceiver.scheduleAlarm(this);
				WakeLockHelper.releaseWakeLock();
			} else if (SendSmsReceiver.ACTION_SEND_MESSAGE.equals(action)) {
				SendSmsReceiver.scheduleAlarm(this);
				// The alarm is re-armed before the check, so the next cycle is scheduled whether
				// or not this check runs.
				checkDataIfDue();
			} else if (ACTION_USER_SETTING_CHANGE.equals(action)) {
				trafficManager.refreshUserConfig();
			}
		}
	}

	/**
	 * Runs a data check through BusinessHandler unless the current SIM's last update is at most
	 * five minutes old. The wake lock is released at once when the check is skipped or checkData
	 * returns anything but SUCCESS; on SUCCESS the listener releases it when the job finishes.
	 */
	private void checkDataIfDue() {
		try {

			AppPrefs sharedPrefrence = AppPrefs.getInstance(this);
			long lastCheck = sharedPrefrence.getGPRS_UPDATE_TIME(settings
					.getCurrentSim());

			// skip the check if the last one was less than 5 minutes ago
			if ((1000 * 60 * 5) < (System.currentTimeMillis() - lastCheck)) {
				if (CheckListener.SUCCESS != BusinessHandler.getInstance().checkData(this,
						new CheckListener() {
							@Override
							public void onCheckJobFinished(int result) {
								DebugLog.debug(TAG,"Scheduled check finished, status="+ String.valueOf(result));
								WakeLockHelper.releaseWakeLock();
							}
						})) {
					WakeLockHelper.releaseWakeLock();
				}

			} else {
				DebugLog.debug(TAG, "Too frequently, Scheduled check cancel");
				WakeLockHelper.releaseWakeLock();
			}
		} catch (Exception E) {
			DebugLog.printThrowable(E);
		}
	}

	/**
	 * Gives bound clients access to the service's data by delegating to trafficManager and
	 * networkMonitor; one-argument overloads pass 0 as the type.
	 */
	public class NetTrafficBinder extends Binder {
		public List<AppTraffic> getAppTraffics() {
			return trafficManager.getAppTraffics();
		}
		
		public List<AppTraffic> getAppTrafficsForDay() {
			return trafficManager.getAppTrafficsForDay();
		}

		public Map<String, AppTraffic> getAppTrafficsForPkg(String pkg) {
			return trafficManager.getAppTrafficsForPkg(pkg);
		}
		
		public long getTrafficUsedToday(int simid) {
			return trafficManager.getTrafficUsedToday(simid, 0);
		}
		
		public long getTrafficUsedToday(int simid,int type) {
			return trafficManager.getTrafficUsedToday(simid,type);
		}

		public long getTrafficUsedThisMonth(int simid) {
			return trafficManager.getTrafficUsedThisMonth(simid,0);
		}
		public long getTrafficUsedThisMonth(int simid,int type) {
			return trafficManager.getTrafficUsedThisMonth(simid,type);
		}

		public long getTotalThisMonth(int simid) {
			return trafficManager.getTotalThisMonth(simid);
		}

		public boolean setPromptForApp(int uid, long prompt, int simid) {
			return trafficManager.setPromptForApp(uid, prompt,simid);
		}

		// When the usersettings change, need to reload settings
		public void refreshUserConfig() {
			trafficManager.refreshUserConfig();
		}

		/**
		 * Repaints at once, outside the two-minute cycle and without checking the bar switch, and
		 * updateNotification also puts the service back in the foreground.
		 */
		public void refreshNotification() {
			updateNotification();
		}

		public int getConnectionType() {
			return networkMonitor.getConnectionType();
		}

		/**
		 * Returns the connection subtype from the monitor, not the connection type.
		 */
		public int getNetworkType() {
			return networkMonitor.getConnectionSubtype();
		}

		public long getNetworkSpeed() {
			return trafficManager.getNetworkSpeed();
		}
		
		public long getNetworkUpSpeed() {
			return trafficManager.getNetworkUpSpeed();
		}
		
		public long getNetworkDownSpeed() {
			return trafficManager.getNetworkDownSpeed();
		}
		
		public boolean isOnProvinceRoaming(){
			return networkMonitor.isOnProvinceRoaming();
		}
		
		public boolean isOnRoaming(){
			return networkMonitor.isOnRoaming();
		}
		
		public boolean isOnFreeTime(){
			return networkMonitor.isOnFreeTime();
		}

		// 获取应用流量信息table列表
		public ArrayList<PackageUsedTraffic> getAllPackageUsedData() {
			return trafficManager.getPackageUsedTraffics();
		}
		
		public void resetData() {
			trafficManager.reset();
		}
		

	}
	

	/**
	 * Callbacks the traffic manager fires when usage conditions are met; the implementation below
	 * forwards most of them to TrafficPromptManager.
	 */
	public interface TrafficActionListener {
		// Hook the actions when these condition meet
		void OnExtraDayUsed();

		void OnExtraMonthUsed();

		void OnExtraAppUsed(AppTraffic traffic);

		void OnEndOfMonth();

		void OnExtraMonthExcess();

		void OnHighSpeed(); // wait 5 min and check use data
		
		void OnExtraMonthRefillUsed();
	}

	/**
	 * Registered on trafficManager in onCreate.
	 */
	private TrafficActionListener trafficListener = new TrafficActionListener() {

		@Override
		public void OnExtraDayUsed() {
			DebugLog.debug(TAG, "OnExtraDayUsed");
			TrafficPromptManager.onExtraDayUsed(NetTrafficService.this);
		}

		@Override
		public void OnExtraMonthUsed() {
			DebugLog.debug(TAG, "OnExtraMonthUsed");
			TrafficPromptManager.onExtraMonthUsed(NetTrafficService.this);
		}

		@Override
		public void OnExtraAppUsed(AppTraffic traffic) {
			DebugLog.debug(TAG, "OnExtraAppUsed " + traffic.packageName);
			TrafficPromptManager.onExtraAppUsed(NetTrafficService.this, traffic);
		}

		@Override
		public void OnEndOfMonth() {
			int currentSim = UserConfig.getInstance(NetTrafficService.this).getCurrentSim();
			// Remaining MB = (total − used) / 1048576, rounded to two decimals; e.g. 524288000
			// total and 419430400 used give 100.00, and the value goes negative once usage exceeds
			// the total.
			float remainFlow = (float) (trafficManager.getTotalThisMonth(currentSim)
					- trafficManager.getTrafficUsedThisMonth(currentSim, 0))
					/ (1024 * 1024);
			remainFlow = AppUtils.getFloatFormate(remainFlow, 2);
			TrafficPromptManager.onEndOfMonth(NetTrafficService.this,remainFlow);
		}

		@Override
		public void OnExtraMonthExcess() {
			DebugLog.debug(TAG, "OnExtraMonthExcess");
			// Passes the monthly total in MB, not the amount over it: e.g. 1073741824 bytes gives
			// 1024.0.
			float excessFlow = (float) (trafficManager
					.getTotalThisMonth(settings.getCurrentSim())* 1.0)
					/ 1024.0f / 1024.0f;
			TrafficPromptManager.onExtraMonthExcess(NetTrafficService.this, excessFlow);
		}

		@Override
		public void OnHighSpeed() {
			DebugLog.debug(TAG, "OnHighSpeed trigged");

			// 提示 最高速时 要求判断用户是否暂停
			if (BusinessHandler.isUserBind(NetTrafficService.this)
					&& BusinessHandler.correctDataSupported) {
				DebugLog.debug(TAG, "OnHighSpeed will checkdata via boss interface");

				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							DebugLog.debug(TAG, "OnHighSpeed waiting 5 * 60 * 1000");
							Thread.sleep(5 * 60 * 1000);
							DebugLog.debug(TAG, "OnHighSpeed wakeup");
							BusinessHandler.getInstance().checkData(NetTrafficService.this, null);
						} catch (Exception e) {
							DebugLog.printThrowable(e);
						}
					}

				}).start();
			}
		}

		@Override
		public void OnExtraMonthRefillUsed() {
			DebugLog.debug(TAG, "OnExtraMonthRefillUsed");
			TrafficPromptManager.onReachAutoOrder(NetTrafficService.this);
		}

	};

	/**
	 * Rebuilds the persistent notification for the current SIM and posts it in the foreground,
	 * returning with no change when that IMSI's SIM isn't initialised. The second line shows a
	 * set-plan prompt, the stored monthly figures when operator plus province code equals
	 * "10086022" and the package name matches, or otherwise today's use with month remaining or
	 * exceeded. The third line shows time since the last update for that same case, otherwise the
	 * app with the most mobile traffic this month.
	 */
	private void updateNotification() {
		
		int currentSim = settings.getCurrentSim();
		String imsi = SimInfo.getInstance(this).imsis[currentSim];
		String operCode = settings.readSimOperatorCode(imsi);
		String provCode = settings.readSimProvinceCode(imsi);
		// 当前用户没有缓存自己/的卡信息时不能显示通知栏
		if (!settings.isSimInit(imsi)){
			return;
		}

		RemoteViews remoteViews;
		// The first build creates the view and click intent; later calls reuse
		// notification.contentView so only texts and progress change.
		if (notification == null) {
			notification = new Notification();
			// 第一步，创建NotoficationManager
			notificationManager = (NotificationManager) this
					.getSystemService(NOTIFICATION_SERVICE);
			remoteViews = new RemoteViews(getPackageName(),
					R.layout.notice);
			notification.icon = R.drawable.icon_notification ;
			notification.flags = Notification.FLAG_INSISTENT | Notification.FLAG_NO_CLEAR;
			// 点击时跳转到我们的主界面
			Intent myIntent = new Intent(this, SplashActivity.class);
			myIntent.setAction(Intent.ACTION_MAIN);
			myIntent.addCategory(Intent.CATEGORY_LAUNCHER);			
			// Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent for the launcher
			// intent, updated rather than duplicated.
			PendingIntent pIntent = PendingIntent.getActivity(this, 0,
					myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			remoteViews.setImageViewResource(R.id.image,R.drawable.icon_notification); 
			remoteViews.setTextViewText(R.id.textUp,
					getResources().getString(R.string.app_name)+"正在保护您手机流量安全");

			notification.contentIntent = pIntent;

		} else {
			remoteViews = notification.contentView;
		}
		long totalThisMonth = trafficManager.getTotalThisMonth(currentSim);
		// A zero total means no plan is set, and taking this branch also keeps the byte branch
		// below from dividing by zero.
		if (0 == totalThisMonth) {
			remoteViews.setTextViewText(R.id.textDown, "设置流量套餐");
		} else if(true == "10086022".equals(operCode+provCode) && true == "COM.AILK.ANDROID.SJBTJ".equalsIgnoreCase(this.getPackageName())){ //公众版
			AppPrefs sharedPrefrence = AppPrefs.getInstance(this);
			float totalThisMonthMb = sharedPrefrence.getGPRS_TOTAL_MONTH(currentSim);
			float usedThisMonthMb = sharedPrefrence.getGPRS_USED_MONTH(currentSim);
			float availableMb = totalThisMonthMb - usedThisMonthMb;
			// A whole percent of stored used over stored total, e.g. 300 of 1024 gives 29.
			int progress = (int)(100.0f * usedThisMonthMb / totalThisMonthMb); 
            //设置流量显示
			remoteViews.setInt(R.id.probar_down, "setProgress", progress); //已用流量进度条
			remoteViews.setInt(R.id.probar_down, "setSecondaryProgress", 0);
			// A negative remainder means usage is over the total; the excess is shown as a
			// positive amount.
			if(availableMb < 0){ //已超出月总额，计算超出的流量
				remoteViews.setTextViewText(R.id.textDown, "已用流量"+DateUtils.getTrafficShowMessage((long)usedThisMonthMb)+",超出流量"+DateUtils.getTrafficShowMessage((long)-availableMb));
			}else{ //未超出，计算剩余流量
				remoteViews.setTextViewText(R.id.textDown, "已用流量"+DateUtils.getTrafficShowMessage((long)usedThisMonthMb)+",剩余流量"+DateUtils.getTrafficShowMessage((long)availableMb));
			}
		} else {
			long usedFlowByMonth = trafficManager.getTrafficUsedThisMonth(currentSim, 0);
			long availableBytes = totalThisMonth - usedFlowByMonth;
			// Computed in long before the cast: e.g. 314572800 used of 1073741824 gives 29; usage
			// over the total gives values above 100.
			int progress = (int) (100 * usedFlowByMonth / totalThisMonth);
			remoteViews.setInt(R.id.probar_down, "setProgress", progress); //已用流量进度条
			remoteViews.setInt(R.id.probar_down, "setSecondaryProgress", 0);
			long usedFlowByDay = trafficManager.getTrafficUsedToday(currentSim,0);
			if (availableBytes < 0)
				remoteViews
						.setTextViewText(R.id.textDown, "今日已用" + DateUtils.getTrafficShowMessage(usedFlowByDay) + ",本月超"
								+ DateUtils.getTrafficShowMessage(-availableBytes));
			else
				remoteViews.setTextViewText(R.id.textDown, "今日已用" + DateUtils.getTrafficShowMessage(usedFlowByDay)+ ",本月剩余"
						+ DateUtils.getTrafficShowMessage(availableBytes) );
		}
		
		// 本月消耗最高应用流量值取代校准时间提示，公众版除外
		if(true == "10086022".equals(operCode+provCode) && true == "COM.AILK.ANDROID.SJBTJ".equalsIgnoreCase(this.getPackageName())){ //公众版
			AppPrefs sharedPrefrence = AppPrefs.getInstance(this);
			//获取上次更新时间
			long lastCheckTime = sharedPrefrence.getGPRS_UPDATE_TIME(currentSim);
			long currentTime = System.currentTimeMillis();
			long gap=currentTime-lastCheckTime;
			int elapsedDay = (int) (gap / (1000 * 60 * 60 * 24));
			// Splits the gap into days, hours and minutes; e.g. 93784000 ms gives 1 day, 2 hours,
			// 3 minutes, and the 1000L factors keep the products in long.
			int elapsedHour = (int) ((gap-elapsedDay*(1000L * 60 * 60 * 24)) / (1000 * 60 * 60));
			int elapsedMin = (int) ((gap-elapsedDay*(1000L * 60 * 60 * 24)-elapsedHour*(1000L * 60 * 60)) / (1000 * 60));		
		    //设置校准时间	
				remoteViews.setViewVisibility(R.id.textThird, View.VISIBLE);
				// Day and hour parts are left out when zero; minutes always appear.
				remoteViews.setTextViewText(R.id.textThird, String.format("距离上次校准时间已经过去%s%s%s",elapsedDay>0?elapsedDay+"天":"",elapsedHour>0?elapsedHour+"小时":"",elapsedMin+"分钟"));
		}else{
			
			List<AppTraffic> appTrafics = trafficManager.getAppTraffics();
			currentSim = settings.getCurrentSim();
            if(null == appTrafics || 0 == appTrafics.size()){
				remoteViews.setViewVisibility(R.id.textThird, View.GONE);
			}else{
				AppTraffic maxAppTraffic = null;
				long maxAppTraffics;
				// Linear scan for the app with the largest up plus down mobile traffic on the
				// current SIM; on a tie the earlier entry stays.
				for(int k = 0, size = appTrafics.size(); k < size; k++){
					AppTraffic traffic = appTrafics.get(k);
					if(null == maxAppTraffic){
						maxAppTraffic = traffic;
					}else{
						if((maxAppTraffic.mobileRecord.up_flow[currentSim]+maxAppTraffic.mobileRecord.down_flow[currentSim]) <
								(traffic.mobileRecord.up_flow[currentSim]+traffic.mobileRecord.down_flow[currentSim])){
							maxAppTraffic = traffic;
						}
					}
				}
				maxAppTraffics = maxAppTraffic.mobileRecord.up_flow[currentSim]+maxAppTraffic.mobileRecord.down_flow[currentSim];
				// An all-zero leader means no app used mobile data this month, so the line is
				// hidden.
				if(0 == maxAppTraffics){
					remoteViews.setViewVisibility(R.id.textThird, View.GONE);
				}else{
					remoteViews.setViewVisibility(R.id.textThird, View.VISIBLE);
					String strAppFlow = "";
					// Unit by size: below 1024 in bytes, below 1048576 in KB with two decimals,
					// else MB; e.g. 1536 shows 1.50 KB.
					if(1024 > maxAppTraffics){
						strAppFlow = String.format("%s %d Byte", getResources().getString(R.string.app_flow_title), maxAppTraffics);
					}else if( 1024 * 1024 > maxAppTraffics){
						strAppFlow = String.format("%s %.2f KB", getResources().getString(R.string.app_flow_title), (maxAppTraffics * 1d / 1024));
					}else{
						strAppFlow = String.format("%s %.2f MB", getResources().getString(R.string.app_flow_title),(maxAppTraffics * 1d / (1024 * 1024)));
					}
					PackageManager pm = getPackageManager();// 包管理器
					ApplicationInfo appInfo;
					try {
						// A package no longer installed throws NameNotFoundException, and the line
						// is then hidden.
						appInfo = pm.getApplicationInfo(maxAppTraffic.packageName, PackageManager.GET_ACTIVITIES);
						remoteViews.setTextViewText(R.id.textThird, "本月消耗最高："+appInfo.loadLabel(pm)+"  "+strAppFlow);
					} catch (PackageManager.NameNotFoundException e) {
						DebugLog.printThrowable(e);
						remoteViews.setViewVisibility(R.id.textThird, View.GONE);
					}
				}
			}
		}
		
		

		notification.contentView = remoteViews;
		// notify and startForeground use the same id, so one notification is both shown and tied
		// to the foreground service.
		notificationManager.notify(NOTIFICATION_ID, notification);
		
		this.startForeground(NOTIFICATION_ID, notification);
	}

	/**
	 * Creates the manager once and applies the current switches.
	 */
	private void initFloatWindow() {
		// 此处没有考虑相关开关，直接在此处判断
		if (floatWindowManager == null)
			floatWindowManager = FloatWindowManager.getInstance(this);
		refreshFloatWindow();
	}

	private void refreshFloatWindow() {

		// The dropzone switch decides whether the panel exists; the desktop switch then picks
		// desktop-only or everywhere.
		if (getSwitch(settings.readUserDropzoneStatus())) {
			floatWindowManager.addFloatWindow("FloatWindowTrafficPanel");
			if (getSwitch(settings.readUserDropzoneDesktopStatus())) {
				floatWindowManager
						.showOnlyOnDesktop("FloatWindowTrafficPanel");
			} else {
				floatWindowManager.showEveryWhere("FloatWindowTrafficPanel");
			}
		} else {
			floatWindowManager.removeFloatWindow("FloatWindowTrafficPanel");
		}
	}

	/**
	 * Only the exact string "1" counts as on; any other value, such as "0" or "true", is off.
	 */
	public static boolean getSwitch(String swValue) {
		return swValue.equals("1") ? true : false;
	}
}
