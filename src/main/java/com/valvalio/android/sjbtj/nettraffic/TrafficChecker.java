/*
 * Calibrates a SIM's monthly data usage, or reads its points balance, either through one server
 * query (MODE_BOSS) or by sending query SMS commands and parsing the replies (MODE_SMS). The
 * singleton holds at most one CheckJob in currentJob; both check entry points return BUSY while it
 * is set, and the finishing paths clear it after reporting the job's result code to its listener.
 * In SMS mode a registered receiver feeds replies to processIncomingSms, a work thread sends each
 * command and waits on lock, and a monitor thread polls the job's result once a second and wakes
 * the work thread when a reply is parsed or 180 seconds pass. Parsed volume data goes through
 * postVolumeResult, which stores the figures, prompts for used-up extra packages and broadcasts a
 * UI refresh; point values go through postPointResult.
 */
package com.valvalio.android.sjbtj.nettraffic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.valvalio.android.sjbtj.R;
import com.valvalio.android.sjbtj.db.TrafficDatabase;
import com.valvalio.android.sjbtj.nettraffic.settings.SettingPreferences;
import com.valvalio.android.sjbtj.nettraffic.TrafficData.PackageUsedTraffic;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.BaseResponse;
import unnamed.BusinessHandler;
import unnamed.DataCache;
import unnamed.DataItem;
import unnamed.DataResponse;
import unnamed.DataUploader;
import unnamed.DebugLog;
import unnamed.EventLogger;
import unnamed.JsonUtil;
import unnamed.LogSms;
import unnamed.QueryRequest;
import unnamed.ResponseCallback;
import unnamed.AppPrefs;
import unnamed.AppUtils;
import unnamed.SimInfo;
import unnamed.UserConfig;

/**
 * 流量校准管理
 */
public class TrafficChecker {
    /**
     * Extra packages already prompted, keyed and valued by package name. It is static and
     * persisted under the file name "emptyPackageNames", so one prompt per package survives
     * restarts until that file is changed.
     */
    public static HashMap<String, String> notifiedPackages = null;
    private static final String LOG_TAG = "com.valvalio.android.sjbtj";
    /**
     * Created by the first getInstance call with the context passed then; contexts passed to later
     * calls are ignored.
     */
    private static TrafficChecker instance = null;
    private Context context;
    @SuppressWarnings("unused")
	private ConfigManager configManager;
    /**
     * The single in-flight check; null means idle. isCheckerBusy and isChecking read it, and the
     * work thread, the monitor thread and the receiver all read and write its fields.
     */
    private CheckJob currentJob;
    /**
     * Monitor object the work thread waits on and the monitor thread notifies, once per command.
     */
    private Object lock = new Object();
    /**
     * Cleared by the monitor on a timeout so that both threads stop before the remaining commands;
     * checkViaSms sets it back to true for each new job.
     */
    private boolean running = true;
    /**
     * One receiver object reused by every SMS job; registered when a job starts and unregistered
     * by the work thread when it ends.
     */
    private SmsReceiver smsReceiver = new SmsReceiver();
    /**
     * Codes passed to onCheckJobFinished are SUCCESS (0) or one of the negative failure codes
     * below.
     */
    public interface CheckListener{
        public static final int SUCCESS = 0;
        public static final int FAILED = -1;
        public static final int BUSY = -2;
        public static final int TIMEOUT = -3;
        public static final int NO_RESPONSE = -4;
        public static final int NO_VALID_DATA = -5;

        /**
         * DataItem type of the summary item built in checkViaBoss; postVolumeResult turns only
         * items of this type into stored PackageUsedTraffic rows.
         */
        public static final int SUMMARY_TYPE = 9;

        public void onCheckJobFinished(int result);
    }

    /**
     * The job type selects the SMS parser (parseVolume or parsePoint) and the post step
     * (postVolumeResult or postPointResult).
     */
    public static final int TYPE_VOLUME = 0;
    public static final int TYPE_POINT = 1;

    /**
     * The mode decides only whether postVolumeResult writes a check log; that happens for MODE_SMS
     * alone.
     */
    public final static int MODE_SMS = 0;
    public final static int MODE_BOSS = 1;

    /**
     * Counted in one-second sleeps by the monitor, so each command waits about three minutes for
     * its reply.
     */
    public static final int TIMEOUT_SECONDS = 180;

    private TrafficChecker(Context context){
        this.context = context;
        initConfigManager();
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized TrafficChecker getInstance(Context context){
        if(null == instance){
            instance = new TrafficChecker(context);
        }

        return instance;
    }

    /**
     * Returns at once: SUCCESS when the server request was dispatched, BUSY when a job is running,
     * FAILED for a type other than TYPE_VOLUME or on an exception. The final code reaches the
     * listener later from the response callback, not through this return value.
     */
    public int checkViaBoss(Context context, String mdn, String operator,
                            String province, int type, int simId, CheckListener listener) {
        DebugLog.debug(LOG_TAG, String.format("check(mdn=%s, operator=%s, province=%s, type=%d, simId=%d)",
                mdn, operator, province, type, simId));
        int result = CheckListener.SUCCESS;
        try {
        	 // notifiedPackages is loaded from file here, or by postVolumeResult when no server
        	 // check loaded it. postVolumeResult reads it and writes it back under the same file name.
        	 loadNotifiedPackages();
            if (null == currentJob) {
                currentJob = new CheckJob();
                currentJob.mode = MODE_BOSS;
                currentJob.simId = simId;
                currentJob.listener = listener;
                currentJob.type = type;
                // Only volume queries go to the server; points can be checked only by SMS.
                if (type == TYPE_VOLUME) {
                    QueryRequest request = new QueryRequest();
                    request.setUserId(mdn);
                    request.setOperators(operator);
                    request.setProvince(province);
                    // The job stays set until after() runs, so further checks get BUSY until the
                    // server answers.
                    BusinessHandler.getInstance().callMapp(request, new ResponseCallback() {
                        @Override
                        public void before() {

                        }

                        @Override
                        public void after(BaseResponse response) {
                            try {
                            	DataResponse calibrationDataResponse = (DataResponse) response;
                                // Error code 0 is the only accepted response; a null response or
                                // any other code yields NO_RESPONSE without storing anything.
                                if (null != calibrationDataResponse && 0 == calibrationDataResponse.getErrorCode()) {
                                    List<DataItem> dataItems = calibrationDataResponse.getDataList();
                                    // The response's totals are added as a type-9 item so
                                    // postVolumeResult can store them; for example amount 1024,
                                    // used 300 and exceeded 0 later become month_amound 1024 and
                                    // month_used 300.
                                    DataItem summaryItem = new DataItem();
                                    summaryItem.setType(CheckListener.SUMMARY_TYPE);
                                    summaryItem.setDataAmount(calibrationDataResponse.getDataAmount());
                                    summaryItem.setDataUsed(calibrationDataResponse.getDataUsed());
                                    summaryItem.setDataExceeded(calibrationDataResponse.getDataExceeded());
                                    // The summary item is appended to the list the response
                                    // returned, so it is the last item postVolumeResult sees and
                                    // becomes its basicTypeItem.
                                    dataItems.add(summaryItem);
                                    currentJob.result = dataItems;
                                    // postVolumeResult may set resultCode to NO_VALID_DATA, which
                                    // the finally block then reports.
                                    postVolumeResult();
                                }else{
                                    currentJob.resultCode = CheckListener.NO_RESPONSE;
                                }
                            } catch (Exception e) {
                                DebugLog.printThrowable(e);
                                currentJob.resultCode = CheckListener.FAILED;
                            } finally {
                                try {
                                    // The listener gets whichever code the branches above left;
                                    // its own exceptions are caught so the job is still cleared
                                    // below.
                                    if (null != currentJob.listener) {
                                        currentJob.listener.onCheckJobFinished(currentJob.resultCode);
                                    }
                                } catch (Exception e) {
                                    DebugLog.printThrowable(e);
                                }
                                // Cleared only after the listener returns, so a new check started
                                // from inside onCheckJobFinished gets BUSY.
                                currentJob = null;
                            }
                        }
                    });
                } else {
                    // Nothing is sent for other types, so no job is left running.
                    currentJob = null;
                    result = CheckListener.FAILED;
                }
            } else {
                // busy
                result = CheckListener.BUSY;
            }
        } catch (Exception e) {
            DebugLog.printThrowable(e);
            result = CheckListener.FAILED;
        }
        DebugLog.debug(LOG_TAG, String.format("check()=%d", result));
        return result;

    }

    /**
     * The four lookups use operator and province joined with no separator as the area key and "0"
     * as the band. The command and target number lists are paired by index, while templates and
     * validValues are keyed by command text. Returns SUCCESS once both threads are started; the
     * final code reaches the listener from the work thread.
     */
    public int checkViaSms(Context context, String operator, String province,
    		int type, int simId, CheckListener listener) {
        DebugLog.debug(LOG_TAG, String.format("check(operator=%s, province=%s, type=%d, simId=%d)",
                operator, province, type, simId));
        int result = CheckListener.SUCCESS;
        if (null == currentJob) {
        	SmsTemplateManager smsTemplates = SmsTemplateManager.getInstance(context.getApplicationContext());
        	
        	currentJob = new CheckJob();
            currentJob.mode = MODE_SMS;
            currentJob.simId = simId;
            currentJob.listener = listener;
            currentJob.type = type;
            currentJob.commands = smsTemplates.getSmsCommand(operator + province, "0", type);
            currentJob.targetNumbers = smsTemplates.getTargetNumber(operator + province, "0", type);
            currentJob.templates = smsTemplates.getSmsTemplates(operator + province, "0", type);
            currentJob.validValues = smsTemplates.getValidValues(operator + province, "0", type);
            
            DebugLog.debug(LOG_TAG, String.format("job created:"));
            // These log lines call toString on each lookup result, so all four lookups must return
            // non-null values.
            DebugLog.debug(LOG_TAG, String.format("targetNumbers=%s[%d]", currentJob.targetNumbers.toString(), currentJob.targetNumbers.size()));
            DebugLog.debug(LOG_TAG, String.format("commands=%s[%d]", currentJob.commands.toString(), currentJob.commands.size()));
            DebugLog.debug(LOG_TAG, String.format("templates=%s[%d]", currentJob.templates.toString(), currentJob.templates.size()));
            DebugLog.debug(LOG_TAG, String.format("validValues=%s[%d]", currentJob.validValues.toString(), currentJob.validValues.size()));
            
            // A previous timeout leaves running false; without this reset the work thread of a new
            // job would stop after its first command.
            running = true;
            try {
                // Registered before the first command is sent so an early reply is not missed;
                // registration also sets the receiver's startTime that filters older broadcasts.
                registerSmsReceiver();
                
                DebugLog.debug(LOG_TAG, String.format("starting work thread....."));
                new Thread(new WorkTask()).start();
                DebugLog.debug(LOG_TAG, String.format("work thread started"));
                
                // The pause gives the work thread time to set currentJob.command for the first
                // command before the monitor reads it for its log key.
                Thread.sleep(1000);
                DebugLog.debug(LOG_TAG, String.format("starting monitor thread....."));
                new Thread(new MonitorTask()).start();
                DebugLog.debug(LOG_TAG, String.format("monitor thread started"));
            } catch (Exception e) {
                DebugLog.printThrowable(e);
                result = CheckListener.FAILED;
            }

        } else {
            // busy
            result = CheckListener.BUSY;
        }

        DebugLog.debug(LOG_TAG, String.format("check()=%d", result));
        return result;
    }

    /** The packages already prompted this month, from their file; empty when there is none. */
    private void loadNotifiedPackages() {
        // The stored object is cast to the map type; anything else throws ClassCastException to
        // the caller.
        Object object = AppUtils.getObjectFromFile(context, "emptyPackageNames");
        if (object != null) {
            notifiedPackages = (HashMap<String, String>) object;
        } else {
            notifiedPackages = new HashMap<String, String>();
        }
    }

    /**
     * Returns SUCCESS whatever sendSms does. needShow is true and a type-specific label is passed
     * for both known types, and any other type sends with needShow false and the generic label.
     */
    private int sendCommand(String command, String targetNumber, int type, int simId){
    	int result = CheckListener.SUCCESS;
    	
    	boolean needShow = false;
    	String showMsg = "免费短信";
    	if (type == TrafficChecker.TYPE_POINT) {
    		showMsg = "免费查询积分短信";
    		needShow = true;
    	}else if(type == TrafficChecker.TYPE_VOLUME){
    		showMsg = "免费查询流量短信";
    		needShow = true;
    	}

    	AppUtils.sendSms(context, targetNumber, command, needShow, showMsg, simId);
        return result;
    }

    private void registerSmsReceiver() {
        // Broadcasts stamped earlier than this moment are ignored by onReceive, so replies to an
        // earlier job cannot be taken as this job's answer.
        smsReceiver.startTime = System.currentTimeMillis();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SmsReceiver.ACTION_BROADCAST_INCOMING_SMS);
        // From API 33 the receiver is registered as not exported, so other apps cannot deliver
        // this action to it; older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(smsReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(smsReceiver, intentFilter);
        }
    }

    /**
     * Synchronized on the instance, like postVolumeResult, so a reply cannot be parsed while a
     * result is being posted. With no job, or null or empty text, nothing happens. Otherwise the
     * reply is parsed with the regex of the template mapped to the command currently sent, and a
     * non-null result is what the monitor thread waits for.
     */
    public synchronized void processIncomingSms(String sms){
        DebugLog.debug(LOG_TAG, String.format("processIncomingSms(sms=%s)", sms));
        try {
            if(null != currentJob && null != sms && sms.length() > 0){
                // Kept so saveCheckLog can record the raw reply text.
                currentJob.smsText = sms;

                String templateId = currentJob.templates.get(currentJob.command);
                String validValue = currentJob.validValues.get(currentJob.command);
                DebugLog.debug(LOG_TAG, String.format("processIncomingSms(): use templateId[%s] parse sms for %s",
                        null != templateId ? templateId : "null",
                        null != validValue ? validValue : "null"));
                SmsTemplateManager templateManager = SmsTemplateManager.getInstance(context);
                // The template id comes from the current command; a command with no template entry
                // gives a null id, and the lookup result is passed to the parser as it is.
                String regex = templateManager.getRegex(templateId);

                DebugLog.debug(LOG_TAG, "=====================");
                DebugLog.debug(LOG_TAG, null != regex ? regex : "null");
                DebugLog.debug(LOG_TAG, "=====================");

                if (currentJob.type == TrafficChecker.TYPE_VOLUME ) {
                    currentJob.result = SmsParser.parseVolume(regex, sms);
                } else if ( TrafficChecker.TYPE_POINT == currentJob.type) {
                    ParseResult resultBean = SmsParser.parsePoint(regex, sms);
                    // postPointResult later casts this value to Integer.
                    currentJob.result = resultBean.getPoint();
                }
            }
        } catch (Exception e) {
            DebugLog.printThrowable(e);
        }

        DebugLog.debug(LOG_TAG, String.format("processIncomingSms()"));
    }

    public boolean isCheckerBusy(){
        return null != currentJob;
    }

    /**
     * Builds a job for TYPE_VOLUME on SIM 0 with an empty area code and band "0", then parses the
     * empty string, which processIncomingSms ignores, so only the template lookups run. The
     * finally block clears the job either way.
     */
    public void testChecker(){
        try {
        	String sms = prepareTestJob();

            processIncomingSms(sms);
        } catch (Exception e) {
            DebugLog.printThrowable(e);
        } finally {
            currentJob = null;
        }
    }

    private String prepareTestJob(){
        String sms = "";
        int simId = 0;
        int type = 0;
        String areaCode = "";
        String band = "0";
        try {
            SmsTemplateManager smsTemplates = SmsTemplateManager.getInstance(context.getApplicationContext());

            currentJob = new CheckJob();
            currentJob.simId = simId;
            currentJob.type = type;
            currentJob.commands = smsTemplates.getSmsCommand(areaCode, band, type);
            currentJob.targetNumbers = smsTemplates.getTargetNumber(areaCode, band, type);
            currentJob.templates = smsTemplates.getSmsTemplates(areaCode, band, type);
            currentJob.validValues = smsTemplates.getValidValues(areaCode, band, type);
            // Throws when the command list is empty; the exception is logged and the partly filled
            // job is kept until testChecker clears it.
            currentJob.command = currentJob.commands.get(0);
        } catch (Exception e) {
            DebugLog.printThrowable(e);
        }

        return sms;
    }

    /**
     * Walks every data item of the job, derives usage where only the remaining amount is known,
     * builds stored rows from summary items and counts items with and without a usage figure. On
     * success it stores the figures per SIM and broadcasts a UI update with mode 1; otherwise it
     * broadcasts mode -1 and sets NO_VALID_DATA. SMS jobs also get a check log.
     */
    private synchronized void postVolumeResult(){
        DebugLog.debug(LOG_TAG, String.format("postVolumeCheck()"));
        try{
            ArrayList<PackageUsedTraffic> packageDatas = new ArrayList<PackageUsedTraffic>();
            List<DataItem> dataItems = (List<DataItem>)currentJob.result;
            DataItem basicTypeItem = null;
            int validItemCount = 0;
            int invalidItemCount = 0;
            for(int i=0; i<dataItems.size(); i++){
                DataItem dataItem = dataItems.get(i);
                DebugLog.debug(LOG_TAG, String.format("postVolumeCheck(): entry[%d], name=%s, type=%d, total=%.2f, used=%.2f, unused=%.2f, exceed=%.2f",
                        i, dataItem.getItemName(),
                        dataItem.getType(), dataItem.getDataAmount(), dataItem.getDataUsed(), dataItem.getDataRemain(), dataItem.getDataExceeded()));

                // Float.MAX_VALUE marks a figure the reply did not contain. With amount missing,
                // 200 remaining and a user-set monthly total of 1024, used becomes 824.
                if(  0 ==  dataItem.getType() ){
                    basicTypeItem = dataItem;

                    // 总量无效、剩余量有效时，用用户设置的总量减去剩余量得出已用量
                    if(Float.MAX_VALUE == dataItem.getDataAmount() &&  Float.MAX_VALUE != dataItem.getDataRemain()){
                        SettingPreferences pref = SettingPreferences.getPrefereces(context);
                        long total = pref.getTrafficTotalThisMonth(currentJob.simId);

                        // A total of zero or less means the user has set none, so used stays as
                        // parsed.
                        if(0 < total){
                            float used = total - dataItem.getDataRemain();
                            dataItem.setDataUsed(used);
                        }
                    }
                }else if(CheckListener.SUMMARY_TYPE  == dataItem.getType() ){
                    // A summary item also becomes basicTypeItem, so whichever type-0 or type-9
                    // item comes last is the one whose totals are saved below.
                    basicTypeItem = dataItem;
                    PackageUsedTraffic packageData = new PackageUsedTraffic();
                    packageData.type = 0;
                    // Float to long casts drop any fraction.
                    packageData.month_amound = (long)dataItem.getDataAmount();

                    // With overage reported, usage is amount plus overage and the used figure is
                    // ignored: amount 1024 and exceeded 50 give month_used 1074.
                    if (0 < dataItem.getDataExceeded()) {
                        packageData.month_used = (long) (dataItem.getDataAmount() + dataItem.getDataExceeded());
                    } else {
                        packageData.month_used = (long)dataItem.getDataUsed();
                    }

                    packageData.simId = currentJob.simId;

                    DebugLog.debug(LOG_TAG, String.format("save: type=%d, simId=%d, total=%d, used=%d",
                            packageData.type, packageData.simId, packageData.month_amound, packageData.month_used));

                    packageDatas.add(packageData);

                    // 记录校准事件
                    EventLogger eventLogger = new EventLogger(context);
                    eventLogger.logEvent(1,
                            String.format(context.getResources().getString(R.string.event_log_xiaozhun),
                                    Formatter.formatFileSize(context, packageData.month_amound),
                                    Formatter.formatFileSize(context, packageData.month_used)),
                            null);
                }

                // Checked case by case, an item counts as invalid exactly when its used figure is
                // Float.MAX_VALUE, whatever its amount; every other item counts as valid.
                if(Float.MAX_VALUE == dataItem.getDataAmount() &&
                   Float.MAX_VALUE ==  dataItem.getDataUsed()){
                    invalidItemCount ++;
                }else if( Float.MAX_VALUE != dataItem.getDataAmount() &&
                        Float.MAX_VALUE == dataItem.getDataUsed() &&
                        Float.MAX_VALUE == dataItem.getDataUsed()){
                    invalidItemCount ++;
                } else {
                    validItemCount ++;
                }
				try {
                    String excessDisconnectStatus = UserConfig.getInstance(context).getExcessDisconnectStatus();
				    // Only when the excess-disconnect status is "1". For each data item, the first
				    // detail whose used amount reaches its amount and was not prompted before gets
				    // a prompt and is recorded; the whole map is written back to the file after
				    // each item.
				    if("1".equals(excessDisconnectStatus)){
	                    if (null == notifiedPackages) {
	                        loadNotifiedPackages();
	                    }
	                    boolean isFinished = false;
	                    List<DataItem> itemDetails = dataItem.getDetail();
	                    int size = itemDetails.size();
                        for (int j = 0; j < size; j++) {
                            DataItem item = itemDetails.get(j);
                            String packageName = item.getItemName();
                            if (item.getDataUsed() >= item.getDataAmount() &&
                                    true != notifiedPackages.containsKey(packageName) &&
                                    true != isFinished) {
                                isFinished = true; // 同一个流量项校准，只提示一个
                                notifiedPackages.put(packageName, packageName);
                                TrafficPromptManager.onExtraPackageUsed(context,packageName);
                            }
                        }
                        AppUtils.putObjectToFile(context, notifiedPackages,
                        		"emptyPackageNames");
                    }
                } catch (Exception e) {
                    DebugLog.printThrowable(e);
                }
            }

            // 校准成功
            if( 0 < validItemCount && null != basicTypeItem){
                // The preferences below and the database refresh use the job's SIM.
                int simId = currentJob.simId;
                // packageDatas holds rows only for type-9 items, so an SMS reply parsed into
                // type-0 items alone refreshes the month with an empty list.
                TrafficDatabase.refreshPackageUsedTrafficInMonth(context, packageDatas, currentJob.simId);
                SettingPreferences pref = SettingPreferences.getPrefereces(context);
                // The first correction value is recorded once per SIM, only while no
                // first-correction time is stored for it.
                if(TextUtils.isEmpty(pref.getFirstCorrectionTime(simId))){
                    pref.putFirstCorrectionValue((long) basicTypeItem.getDataUsed(), simId);
                }

                DataCache dataCache = DataCache.getInstance(context);
                dataCache.setFlowData(dataItems, simId);

                // 保存校准的数据
                AppPrefs appPrefrence = AppPrefs.getInstance(context);
                appPrefrence.setGPRS_UPDATE_TIME(simId, System.currentTimeMillis());
                appPrefrence.setGPRS_TOTAL_MONTH(simId, basicTypeItem.getDataAmount());
                appPrefrence.setGPRS_USED_MONTH(simId, basicTypeItem.getDataUsed());

                Intent intent = new Intent();
                intent.setAction(NetTrafficService.ACTION_SHOW_NOTIFICATION_UPDATE_UI);
                // Mode 1 tells the UI that calibration succeeded; the failure branch sends -1.
                intent.putExtra("SMS_UPDATEUI_MODE", 1);
                context.sendBroadcast(intent);
            }else{
                // 校准失败，通知下UI
                Intent intent = new Intent();
                intent.setAction(NetTrafficService.ACTION_SHOW_NOTIFICATION_UPDATE_UI);
                intent.putExtra("SMS_UPDATEUI_MODE", -1);
                context.sendBroadcast(intent);

                // Set without stopping the job; in SMS mode the work thread still sends the
                // remaining commands.
                currentJob.resultCode = CheckListener.NO_VALID_DATA;
            }

            // 只记录短信方式
            if(MODE_SMS == currentJob.mode) {

                // 有无效项,或者没有有效项, 上传到服务器
                if (0 >= invalidItemCount && null != basicTypeItem) {
                    // 只记录首次解析成功的短信
                    UserConfig userConfig = UserConfig.getInstance(context);
                    // simId indexes the IMSI array, so it must lie within that array's bounds.
                    String imsi = SimInfo.getInstance(context).imsis[currentJob.simId];
                    if (true != userConfig.hasReportFirstSmsParse(imsi)) {
                        saveCheckLog();
                        userConfig.setHasReportFirstSmsParse(imsi, true);
                    }
                }else{
                    saveCheckLog();
                }
            }

        }catch (Exception e){
            DebugLog.printThrowable(e);
        }

        DebugLog.debug(LOG_TAG, String.format("postVolumeCheck() invoked"));
    }

    /**
     * Records one SMS check: all commands joined with a trailing "|" each, so ["A", "B"] becomes
     * "A|B|", plus the SIM's operator and province codes, the reply text, the current command's
     * regex, the serialized result and the result code. The record is inserted into the database
     * and an upload is requested; any exception is logged and swallowed.
     */
    private void saveCheckLog(){
        try {
            LogSms logSms = new LogSms();
            logSms.setBusinessBrand("");

            StringBuffer buffer = new StringBuffer();
            if(null != currentJob.commands) {
                for (int i = 0; i < currentJob.commands.size(); i++) {
                    buffer.append(currentJob.commands.get(i) + "|");
                }
            }
            logSms.setCommand(buffer.toString());
            logSms.setDate(AppUtils.getDateTimeByMillisecond(String.valueOf(System.currentTimeMillis())));

            String imsi =  SimInfo.getInstance(context).imsis[currentJob.simId];
            logSms.setOperators(UserConfig.getInstance(context).readSimOperatorCode(imsi));
            logSms.setProvinceCode(UserConfig.getInstance(context).readSimProvinceCode(imsi));
            logSms.setSms(currentJob.smsText);

            SmsTemplateManager templateManager = SmsTemplateManager.getInstance(context);
            String regex = templateManager.getRegex(currentJob.templates.get(currentJob.command));
            logSms.setTemplate(regex);
            logSms.setResultData(JsonUtil.requestMessage(currentJob.result));
            logSms.setResult(currentJob.resultCode);

            TrafficDatabase.insertLogSmsItem(context, logSms);
            DataUploader dataUploader= DataUploader.getInstance(context);
            dataUploader.sendPickData2Server(9);
        }catch (Exception e){
            DebugLog.printThrowable(e);
        }
    }

    /**
     * Acts only when the job's SIM is the currently selected SIM; otherwise the value is dropped.
     * A non-negative value is saved with today's date and broadcast with the extra true, while
     * null or a negative value broadcasts false.
     */
    private void postPointResult(){
        UserConfig userConfig = UserConfig.getInstance(context);
        int currentSimId = userConfig.getCurrentSim();

        if(currentJob.simId == currentSimId) {
            Integer integral = (Integer) currentJob.result;
            if (null != integral && 0 <= integral) {
                long currentTimeMills = System.currentTimeMillis();
                // The date uses the device's default time zone and locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String date = dateFormat.format(new Date(currentTimeMills));
                userConfig.saveIntegralValueInfo(String.valueOf(integral));
                userConfig.saveIntegralDateInfo(date);

                // BroadcastReceiver通知刷新界面
                Intent intent = new Intent();
                intent.setAction("com.sjb.action.Bolton_Integral_Broadcast");
                intent.putExtra("Bolton_Integral_Update_Error", true);
                context.sendBroadcast(intent);
            }  else{
                // BroadcastReceiver通知刷新界面
                Intent intent = new Intent();
                intent.setAction("com.sjb.action.Bolton_Integral_Broadcast");
                intent.putExtra("Bolton_Integral_Update_Error", false);
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Receives the app's internal broadcast carrying a reply's text and time and passes it to
     * processIncomingSms.
     */
    private class  SmsReceiver extends BroadcastReceiver{
        public final static String ACTION_BROADCAST_INCOMING_SMS = "action_broadcast_incoming_sms";
        public final static String INTENT_DATA_SMS = "intent_data_sms";
        public final static String INTENT_DATA_TIME = "intent_data_time";

        public long startTime = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if(ACTION_BROADCAST_INCOMING_SMS.equals(intent.getAction())){
                    String sms = intent.getStringExtra(INTENT_DATA_SMS);
                    // A broadcast without a time defaults to startTime, so it passes the filter
                    // below.
                    long time = intent.getLongExtra(INTENT_DATA_TIME, startTime);

                    if(time >= startTime){
                        processIncomingSms(sms);
                    }
                }
            } catch (Exception e) {
                DebugLog.printThrowable(e);
            }
        }
    }

    /**
     * Runs once per command: polls the job each second for up to TIMEOUT_SECONDS, then marks the
     * command answered and wakes the work thread, whether or not a reply came. A timeout while the
     * code is still SUCCESS records TIMEOUT and stops both threads. The finally block wakes the
     * work thread again so it cannot stay blocked if this loop throws.
     */
    private class MonitorTask implements Runnable{

        public MonitorTask(){

        }

        @Override
        public void run() {
            try{
                for(int i=0; i<currentJob.commands.size(); i++){
                    int waitTime = 0;
                    int timeout = TIMEOUT_SECONDS;

                    // 发送1个命令，等待1个值返回
                    String key =  currentJob.validValues.get(currentJob.command);
                    DebugLog.debug(LOG_TAG, String.format("monitor thread >> check %s for %s", currentJob.command, key));

                    boolean hasValue = false;
                    while(waitTime < timeout){
                        DebugLog.debug(LOG_TAG, String.format("monitor thread >> sleep"));
                        Thread.sleep(1000);
                        DebugLog.debug(LOG_TAG, String.format("monitor thread >> wakeup"));

                        // A non-null result is the only signal that a reply was parsed. If the
                        // parser returns null, waiting goes on until the timeout. The previous
                        // command's result counts only once the work thread has posted and
                        // cleared it.
                        if(true != currentJob.answered && null != currentJob.result){
                            hasValue = true;
                            break;
                        }

                        waitTime++;
                    }

                    DebugLog.debug(LOG_TAG, String.format("monitor thread >> %s[%s] checking finished [%s]",
                                    null != key ? key : "null",
                                    currentJob.command,
                                    hasValue));
                    // When resultCode already holds another code, such as NO_VALID_DATA, a timeout
                    // neither overwrites it nor stops the loop.
                    if(true != hasValue && CheckListener.SUCCESS == currentJob.resultCode){
                        currentJob.resultCode = CheckListener.TIMEOUT;
                        running = false;
                    }

                    DebugLog.debug(LOG_TAG, String.format("monitor thread >> notifying work thread"));
                    // answered is set under the lock before notify, so the work thread's loop sees
                    // it even if it was not yet waiting when notify ran.
                    synchronized (lock){
                        try{
                            currentJob.answered = true;
                            lock.notify();
                        }catch(Exception e){
                            DebugLog.printThrowable(e);
                        }
                    }
                    DebugLog.debug(LOG_TAG, String.format("monitor thread >> work thread notified"));

                    // After a timeout the remaining commands are not monitored; the work thread
                    // sees running false and stops sending as well.
                    if(true != running){
                        break;
                    }

                }
            }catch(Exception e){
                DebugLog.printThrowable(e);
            }finally{
                synchronized (lock){
                    try{
                        currentJob.answered = true;
                        lock.notify();
                    }catch(Exception e){
                        DebugLog.printThrowable(e);
                    }
                }
            }

            DebugLog.debug(LOG_TAG, String.format("monitor thread >> end"));
        }

    }

    /**
     * Sends each command to its paired number, waits until the monitor marks it answered, posts
     * the result by job type and resets the job for the next command. Its finally block ends every
     * SMS job: it unregisters the receiver, reports the result code to the listener and clears
     * currentJob.
     */
    private class WorkTask implements Runnable{

        public WorkTask(){

        }

        @Override
        public void run() {
            try {
                for(int i=0; i<currentJob.commands.size(); i++){
                    // The command is stored before sending so that processIncomingSms and the
                    // monitor look up this command's template and valid value.
                    String cmd = currentJob.command = currentJob.commands.get(i);
                    String targetNumber = currentJob.targetNumbers.get(i);
                    DebugLog.debug(LOG_TAG, String.format("work thread >> check use command=%s, targetNumber=%s",
                            cmd, targetNumber));

                    int result = sendCommand(cmd, targetNumber, currentJob.type, currentJob.simId);

                    if(CheckListener.SUCCESS == result){
                        DebugLog.debug(LOG_TAG, String.format("work thread >> command %s sent", cmd));

                        if(i < currentJob.commands.size()){
                            DebugLog.debug(LOG_TAG, String.format("work thread >> wait"));
                            synchronized (lock){
                                try{
                                    // The monitor may have notified while this thread was
                                    // still posting or sending.
                                    while(true != currentJob.answered && running){
                                        lock.wait();
                                    }
                                }catch(Exception e){
                                    DebugLog.printThrowable(e);
                                    break;
                                }
                            }
                            DebugLog.debug(LOG_TAG, String.format("work thread >> wakeup"));

                            // A timeout ends the job here; unsent commands are dropped and the
                            // listener receives TIMEOUT.
                            if(true != running){
                                DebugLog.debug(LOG_TAG, String.format("work thread >> stop abnormally"));
                                break;
                            }

                            //当所有值都返回，直接返回结果
                            DebugLog.debug(LOG_TAG, String.format("work thread >> all value ready, result=%s",
                                     currentJob.result));

                            if(currentJob.type == TrafficChecker.TYPE_VOLUME){
                                postVolumeResult();
                            }else if( TrafficChecker.TYPE_POINT == currentJob.type){
                                postPointResult();
                            }
                            // The next command waits for a reply of its own.
                            currentJob.result = null;
                            currentJob.answered = false;

                            DebugLog.debug(LOG_TAG, String.format("work thread >> all check finished"));
                        }

                    }else{
                        // Stops the job without sending the remaining commands.
                        currentJob.resultCode = CheckListener.NO_RESPONSE;
                        break;
                    }
                }
            } catch (Exception e) {
                DebugLog.printThrowable(e);
                currentJob.resultCode = CheckListener.FAILED;
            } finally{
                try{
                    // Unregistered before the listener runs, so no later reply reaches
                    // processIncomingSms; clearing currentJob after the listener returns means a
                    // check started from the listener gets BUSY.
                    context.unregisterReceiver(smsReceiver);

                    if(null != currentJob.listener){
                        currentJob.listener.onCheckJobFinished(currentJob.resultCode);
                    }
                }catch(Exception e){
                    DebugLog.printThrowable(e);
                }
                currentJob = null;
            }

            DebugLog.debug(LOG_TAG, String.format("work thread >> end"));
        }
    }

    private void initConfigManager(){
        // The field stores the ConfigManager instance for this context.
        configManager = ConfigManager.getInstance(context);
    }


    /**
     * State of one check, shared by the calling thread, the receiver, the work thread and the
     * monitor thread.
     */
    private class CheckJob{
        public int simId;
        public int mode;
        public CheckListener listener;
        public int type;
        /**
         * Starts at SUCCESS; failure paths overwrite it, and the final value is what the listener
         * receives.
         */
        public int resultCode = CheckListener.SUCCESS;
        /**
         * A List of DataItem for volume checks or the parsed point value for point checks; null
         * means no reply has been parsed for the current command.
         */
        public Object result;
        // Set by the monitor when it is done with a command, cleared by the work thread once it
        // has posted that command's result.
        public volatile boolean answered;

        /**
         * Raw text of the last reply, logged by saveCheckLog.
         */
        public String smsText;
        /**
         * The command currently being sent; key into templates and validValues.
         */
        public String command;
        /**
         * Paired by index with commands.
         */
        public List<String>targetNumbers;
        public List<String>commands;
        /**
         * Both maps are keyed by command text: templates gives a template id, validValues the
         * value name logged by the monitor.
         */
        public Map<String, String> templates;
        public Map<String, String> validValues;
    }

	/**
	 * True only when a job exists for the same simId; areaId, band and type are not compared.
	 */
	public boolean isChecking(String areaId, String band, int type, int simId) {
		boolean result = false;
		if (null != currentJob) {
			if (simId == currentJob.simId) {
				result = true;
			}
		}
		
		return result;
	}
}
