/*
 * Keeps the app's settings in one private SharedPreferences file through a process-wide singleton,
 * with a getter and setter for each value. Per-SIM values use keys built from a base key, an
 * underscore and the SIM index. IMSI and slot values instead pick a primary or an extra key from a
 * type of 0 or anything else. Every setter writes through one shared editor and commits at once,
 * so the value is on disk when the setter returns. Getters fall back to fixed defaults, so they
 * return something even before any setter has run.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.text.TextUtils;

import com.valvalio.android.sjbtj.nettraffic.settings.SettingPreferences;

public class AppPrefs {
	private String brandKey = "brand_data";
	private String chooseCityKey = "chooseedcity";
	private String cityKey = "city_data";
	/**
	 * Context from the first getInstance call, kept for the singleton's lifetime and also used to
	 * reach SettingPreferences.
	 */
	Context context;
	private String currentCityKey = "currentCity";
	private String currentCityIdKey = "currentCityid";
	private String currentNetKey = "currentNet";
	private String currentPinpaiKey = "currentPinpai";
	private String currentPinpaiIdKey = "currentPinpaiid";
	private String currentProvinceKey = "currentProvince";
	private String currentProvinceIdKey = "currentProvinceid";
	private String currentYunyingshKey = "currentYunyingsh";
	private String currentYunyingshIdKey = "currentYunyingshid";
	private static AppPrefs instance;
	/**
	 * Name of the one preferences file behind every key below; changing it would leave all earlier
	 * stored values in a file that is no longer read.
	 */
	private String prefsName = "allprefs";
	private String provinceIdKey = "province_id";
	private String smsNumKey = "sms_num";
	private String smsTextKey = "sms_text";
	/**
	 * One editor reused by every setter. A put stays pending in it until the next commit, and that
	 * commit flushes whatever any caller has put.
	 */
	SharedPreferences.Editor prefsEditor;
	SharedPreferences prefs;

	private String  gprsUsedMonthKey="GPRS_USED_MONTH";
	private String  gprsTotalMonthKey="GPRS_TOTAL_MONTH";
	private String  gprsResidueMonthKey="GPRS_RESIDUE_MONTH";
	private String lastCheckTimeKey="LAST_CHECK_TIME";
	private String currentDayAccountKey="CURRENT_DAY_ACCOUNT";
	private String actualUsedMonthKey="ACTUAL_USED_MONTH";
	private String  gprsOfflineKey="GPRS_OFFLINE";
	private String gprsOfflineFirstKey="GPRS_OFFLINE_FIRST";
	private final String smsSendLogKey="SMS_SEND_LOG";
	
	private String	gprsLocalAfterSmsCurrentKey="GPRS_LOCAL_AFTER_SMS_CURRENT";
	
	private String gprsReceiverSetKey="GPRS_RECEIVER_SET";
	private String gprsReceiverSetValueKey="GPRS_RECEIVER_SET_VALUE";
	
	private String notificationKey="NOTIFICATION";
	
	private String commandKey ="COMMAND";
	private String regexKey ="REGEX";
	private String tsKey="TS";
	private static final String KEY_IMSI = "IMSI";
	private static final String KEY_IMSI_EXTRA = "IMSI_EXTRA";
	private static final String KEY_SLOT = "SLOT";
	private static final String KEY_SLOT_EXTRA = "SLOT_EXTRA";
	
	private static final String KEY_OVER_FLOW = "OVER_FLOW";

	private static final String KEY_LOGIN_STATE = "LOGIN_STATE";
	private static final String KEY_HISTORY_NUM="HISTORY_NUM"; 
	private static final String KEY_HOME_GUIDE="IS_Home_Guide";
	/**
	 * Opens the same named file twice, once for reading and once to obtain the editor; both refer
	 * to one preferences file.
	 */
	private AppPrefs(Context context) {
		this.context = context;
		prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		prefsEditor = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
	}

	/**
	 * Creates the instance lazily under the class lock, so concurrent first calls build only one;
	 * the context passed on later calls is ignored.
	 */
	public static synchronized AppPrefs getInstance(Context context){
		if(instance== null){
			instance = new AppPrefs(context);
		}
		return instance;
	}

	/**
	 * Reads the per-SIM last check time in milliseconds. For SIM 1 the key is LAST_CHECK_TIME_1,
	 * and 0 means nothing was stored.
	 */
	public long  getGPRS_UPDATE_TIME(int simId){
		String laseCheckTime_Key=String.format("%s_%d", lastCheckTimeKey,simId);
		return prefs.getLong(laseCheckTime_Key, 0);
	}
	public void  setGPRS_UPDATE_TIME(int simId,long time){
		SettingPreferences settingPreferences = SettingPreferences.getPrefereces(context);
		// A first correction time is stored in SettingPreferences, formatted from the millisecond
		// value, only while none exists for that SIM; later calls leave it unchanged.
		if(TextUtils.isEmpty(settingPreferences.getFirstCorrectionTime(simId))){
			settingPreferences.putFirstCorrectionTime(AppUtils.getDateTimeByMillisecond(String.valueOf(time)), simId);
		}
		String laseCheckTime_Key=String.format("%s_%d", lastCheckTimeKey,simId);
		prefsEditor.putLong(laseCheckTime_Key, time);
		prefsEditor.commit();
	}
	public int getCURRENT_DAY_ACCOUNT(){
		return prefs.getInt(currentDayAccountKey, 0);
	}
	public void setCURRENT_DAY_ACCOUNT(int account){
		prefsEditor.putInt(currentDayAccountKey, account);
		prefsEditor.commit();
	}

	public long getGPRS_LOCAL_AFTER_SMS_CURRENT(){
		// With nothing stored, the default is the mobile rx plus tx byte count since boot, read
		// fresh on each call, so the result can differ between calls until a value is saved.
		return prefs.getLong(gprsLocalAfterSmsCurrentKey, TrafficStats.getMobileRxBytes()+TrafficStats.getMobileTxBytes());
	}
	public void setGPRS_LOCAL_AFTER_SMS_CURRENT(long current){
		prefsEditor.putLong(gprsLocalAfterSmsCurrentKey, current);
		prefsEditor.commit();
	}


	/**
	 * The used, total and residue values are per-SIM floats defaulting to 0; their unit is
	 * whatever callers store.
	 */
	public float getGPRS_TOTAL_MONTH(int simId){
		String gprsTotalMonth_Key=String.format("%s_%d", gprsTotalMonthKey,simId);
		return prefs.getFloat(gprsTotalMonth_Key, 0);
	}
	public void setGPRS_TOTAL_MONTH(int simId,float gprsTotalMonth){
		String gprsTotalMonth_Key=String.format("%s_%d", gprsTotalMonthKey,simId);
		prefsEditor.putFloat(gprsTotalMonth_Key, gprsTotalMonth);
		prefsEditor.commit();
	}

	public float getGPRS_USED_MONTH(int simId){
		String gprsUsedMonth_key=String.format("%s_%d", gprsUsedMonthKey,simId);
		return prefs.getFloat(gprsUsedMonth_key, 0);
	}
	public void setGPRS_USED_MONTH(int simId,float gprsUsedMonth){
		String gprsUsedMonth_key=String.format("%s_%d", gprsUsedMonthKey,simId);
		prefsEditor.putFloat(gprsUsedMonth_key, gprsUsedMonth);
		prefsEditor.commit();
	}

	public float getGPRS_RESIDUE_MONTH(int simId){
		String gprsResidueMonth_key=String.format("%s_%d", gprsResidueMonthKey,simId);
		return prefs.getFloat(gprsResidueMonth_key, 0);
	}
	public void setGPRS_RESIDUE_MONTH(int simId,float gprsResidueMonth){
		String gprsResidueMonth_key=String.format("%s_%d",gprsResidueMonthKey,simId);
		prefsEditor.putFloat(gprsResidueMonth_key, gprsResidueMonth);
		prefsEditor.commit();
	}

	/**
	 * Unlike the per-SIM values above, this one has a single key shared by all SIMs.
	 */
	public float getGPRS_ACTUAL_USED_MONTH(){
		return prefs.getFloat(actualUsedMonthKey, 0);
	}
	public void setGPRS_ACTUAL_USED_MONTH(float actualUsed){
		prefsEditor.putFloat(actualUsedMonthKey, actualUsed);
		prefsEditor.commit();
	}


	public String getBrand() {
		return prefs.getString(brandKey, "");
	}

	/**
	 * This getter and the ones below return fixed default strings until the matching setter stores
	 * a value.
	 */
	public String getChooseCity() {
		return prefs.getString(chooseCityKey, "北京--神州行");
	}

	public String getCity() {
		return prefs.getString(cityKey, "请选择地区");
	}

	public String getCurrentCity() {
		return prefs.getString(currentCityKey,"北京" );
	}

	public int getCurrentCityID() {
		return prefs.getInt(currentCityIdKey, 0);
	}

	public String getCurrentPinpai() {
		return prefs.getString(currentPinpaiKey, "神州行");
	}

	public int getCurrentPinpaiID() {
		return prefs.getInt(currentPinpaiIdKey, 0);
	}

	public String getCurrentNet() {
		return prefs.getString(currentNetKey, "3G");
	}



	public boolean getIsFirstRegulate() {
		// The key is a literal here and in setIsFirstRegulate, so both spellings must stay
		// identical. This flag defaults to true, while the receive and send flags default to
		// false.
		boolean  is=prefs.getBoolean("IS_FIRST_REGULAT", true);
		return is;
	}

	public boolean getIsReceive() {
		boolean  is=prefs.getBoolean("IS_RECEIVE", false);
		return is;
	}

	public boolean getIsSend() {
		boolean  is=prefs.getBoolean("IS_SEND", false);
		return is;
	}


	public String getSmsNum() {
		return prefs.getString(smsNumKey, "");
	}

	public String getSmsText() {
		return prefs.getString(smsTextKey, "");
	}
	public void setChooseCity(String chooseCity) {
		prefsEditor.putString(chooseCityKey, chooseCity);
		prefsEditor.commit();
	}
	public void setCurrentCity(String city) {
		prefsEditor.putString(currentCityKey, city);
		prefsEditor.commit();
	}
	public void setCurrentCityID(int cityID) {
		prefsEditor.putInt(currentCityIdKey, cityID);
		prefsEditor.commit();
	}

	public void setCurrentPinpai(String Pinpai) {
		prefsEditor.putString(currentPinpaiKey, Pinpai);
		prefsEditor.commit();
	}
	public void setCurrentPinpaiID(int PinpaiID) {
		prefsEditor.putInt(currentPinpaiIdKey, PinpaiID);
		prefsEditor.commit();
	}

	public void setCurrentNet(String net) {
		prefsEditor.putString(currentNetKey, net);
		prefsEditor.commit();
	}



	public void setIsFirstRegulate(Boolean es) {
		prefsEditor.putBoolean("IS_FIRST_REGULAT", es);
		prefsEditor.commit();
	}

	public void setIsReceive(Boolean es) {
		prefsEditor.putBoolean("IS_RECEIVE", es);
		prefsEditor.commit();
	}

	public void setIsSend(Boolean es) {
		prefsEditor.putBoolean("IS_SEND", es);
		prefsEditor.commit();
	}

	/**
	 * Stages five values on the shared editor and commits once, so they land in a single write;
	 * smsNum and smsText can also be changed alone below.
	 */
	public void setPhoneInfo(String city, String brand, int provinceId,
			String smsNum, String smsText) {
		prefsEditor.putString(cityKey, city);
		prefsEditor.putString(brandKey, brand);
		prefsEditor.putInt(provinceIdKey, provinceId);
		prefsEditor.putString(smsNumKey, smsNum);
		prefsEditor.putString(smsTextKey, smsText);
		prefsEditor.commit();
	}
	public void setSmsNum(String smsNum) {
		prefsEditor.putString(smsNumKey, smsNum);
		prefsEditor.commit();
	}

	public void setSmsText(String smsText) {
		prefsEditor.putString(smsTextKey, smsText);
		prefsEditor.commit();
	}
	public boolean getSMS_SEND_LOG(){
		return prefs.getBoolean(smsSendLogKey, false);
	}
	public void setSMS_SEND_LOG(boolean flag){
		prefsEditor.putBoolean(smsSendLogKey, flag);
		prefsEditor.commit();
	}

	boolean gprsOfflineFlag=false; 
	public boolean getGprsOffline(){
		return prefs.getBoolean(gprsOfflineKey, false);
	}

	public void setGprsOffline(boolean flag){
		prefsEditor.putBoolean(gprsOfflineKey, flag);
		prefsEditor.commit();
	}

	public boolean getNOTIFICATION(){
		// Notifications default to on until setNOTIFICATION stores false.
		return prefs.getBoolean(notificationKey, true);
	}
	public void setGprsReceiverSetMode(int mode){
		prefsEditor.putInt(gprsReceiverSetKey, mode);
		prefsEditor.commit();
	}
	public int getGprsReceiverSetMode(){
		// Receiver mode and value both default to 0 when never set.
		return prefs.getInt(gprsReceiverSetKey, 0);
	}
	public void setGprsReceiverSetValue(long value){
		prefsEditor.putLong(gprsReceiverSetValueKey, value);
		prefsEditor.commit();
	}
	public long getGprsReceiverSetValue(){
		return prefs.getLong(gprsReceiverSetValueKey, 0);
	}

	public void setNOTIFICATION(boolean notification){
		prefsEditor.putBoolean(notificationKey, notification);
		prefsEditor.commit();
	}

	public String getCommand(){
		return prefs.getString(commandKey, "");
	}
	public void setCommand(String s){
		prefsEditor.putString(commandKey, s);
		prefsEditor.commit();
	}
	public String getRegex(){
		return prefs.getString(regexKey, "");
	}
	public void setRegex(String s){
		prefsEditor.putString(regexKey, s);
		prefsEditor.commit();
	}
	public String getTs(){
		return prefs.getString(tsKey, "");
	}
	public void setTs(String s){
		prefsEditor.putString(tsKey, s);
		prefsEditor.commit();
	}
	/**
	 * Type 0 reads the primary IMSI key and any other type reads the extra key; the result is an
	 * empty string when nothing was stored.
	 */
	public synchronized String getImsi(int type){
		String imsi = "";
		if (type == 0)
			imsi = this.prefs.getString("IMSI", "");
		else {
			imsi = this.prefs.getString("IMSI_EXTRA", "");
		}
		return imsi;
	}

	public synchronized void setImsi(int type, String imsi){
		if (type == 0)
			this.prefsEditor.putString("IMSI", imsi);
		else
			this.prefsEditor.putString("IMSI_EXTRA", imsi);
		this.prefsEditor.commit();
	}
	/**
	 * Slot lookups split on type the same way as getImsi and default to 0.
	 */
	public synchronized int getSlot(int type){
		int slot = 0;
		if (type == 0)
			slot = this.prefs.getInt("SLOT", 0);
		else {
			slot = this.prefs.getInt("SLOT_EXTRA", 0);
		}
		return slot;
	}
	public synchronized void setSlot(int type, int slot){
		if (type == 0)
			this.prefsEditor.putInt("SLOT", slot);
		else
			this.prefsEditor.putInt("SLOT_EXTRA", slot);
		this.prefsEditor.commit();
	}
	/**
	 * Checks the primary slot first, so when both stored slots equal the given slot, or both are
	 * unset at 0 and slot is 0, the answer is 0. With SLOT 1 and SLOT_EXTRA 2, slot 2 gives 1, and
	 * slot 5 also gives 0 because nothing matches.
	 */
	public synchronized int getSimBySlot(int slot){
		int type = 0;
		if (slot == this.prefs.getInt("SLOT", 0))
			type = 0;
		else if (slot == this.prefs.getInt("SLOT_EXTRA", 0)){
			type = 1;
		}
		return type;
	}
	public synchronized int getSlotBySim(int type){
		int slot = 0;
		if (type == 0)
			slot = this.prefs.getInt("SLOT", 0);
		else {
			slot = this.prefs.getInt("SLOT_EXTRA", 0);
		}
		return slot;
	}
	public boolean isSimLogin(String imsi){
		// Login state is kept per IMSI under LOGIN_STATE, an underscore and the IMSI. The literal
		// here equals KEY_LOGIN_STATE used by setSimLogin, so both address one key.
		String loginKey = String.format("%s_%s", new Object[] { "LOGIN_STATE", imsi });
		return this.prefs.getBoolean(loginKey, false);
	}
	public void setSimLogin(String imsi, boolean state){
		String loginKey = String.format("%s_%s", new Object[] { KEY_LOGIN_STATE, imsi });
		this.prefsEditor.putBoolean(loginKey, state);
		this.prefsEditor.commit();
	}
	

	public void setHistoryTransferNum(int num){
		prefsEditor.putInt(KEY_HISTORY_NUM, num);
		prefsEditor.commit();
	}
	public int getHistoryTransferNum(){
		return prefs.getInt(KEY_HISTORY_NUM, 0);
		
	}
	
	

	/**
	 * Plain in-memory fields; unlike the keyed values, they do not survive a process restart.
	 */
	int simCount=0;
	long lastTxBytes=0;
	long lastRxBytes=0;
	int overFlowCount=0;
	int historyTransferNum=0;
	int pendingCount=0;
	long lastCheckTime;

	
	private String pushBindImsiKey="PUSH_BIND_IMSI";
	public String getPushBindImsi(){
		return prefs.getString(pushBindImsiKey, "");
	}
	public void setPushBindImsi(String s){
		prefsEditor.putString(pushBindImsiKey, s);
		prefsEditor.commit();
	}
	
	public synchronized void setOverFlow(int overFlow){
		this.prefsEditor.putInt("OVER_FLOW", overFlow);
		this.prefsEditor.commit();
	}
	/**
	 * Overflow defaults to 0 and is read and written under the instance lock, like the IMSI and
	 * slot methods.
	 */
	public synchronized int getOverFlow(){
		int overFlow = this.prefs.getInt("OVER_FLOW", 0);
		return overFlow;
	}
	
	public boolean isHomeGuide(){
		// The home guide flag defaults to false until setHomeGuide stores true.
		return prefs.getBoolean(KEY_HOME_GUIDE, false);
	}
	public void setHomeGuide(boolean flag){
		prefsEditor.putBoolean(KEY_HOME_GUIDE, flag);
		prefsEditor.commit();
	}
	
}
