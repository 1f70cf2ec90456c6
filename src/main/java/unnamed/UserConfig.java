/*
 * Wraps one SharedPreferences file with typed getters and setters, one pair per setting, and falls
 * back to a Properties table loaded once from the app's assets. A string read returns the stored
 * value first, then the asset's text, then "". Per-card and per-slot settings build their keys
 * from a base name plus the IMSI or the slot index. Writes use commit, so each setter blocks until
 * the file is written. SimInfo and AppPrefs are asked only for the few values that depend on the
 * cards.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.Properties;

/**
 * The user's settings: one private preferences file. Values per SIM card are keyed by its IMSI
 * ("%s_%s"), values per SIM index by the index ("%s_%d"). What has not been stored yet comes from
 * the shipped defaults in assets/settings.properties.
 */
public class UserConfig {
	private static final String PREFS_NAME = "user_config";
	private static final String DEFAULTS_FILE = "settings.properties";

	private static UserConfig instance;
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Stays empty if the asset cannot be read, and every default then comes back as "" or 0.
	 */
	private Properties defaults = new Properties();

	private UserConfig(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		try {
			InputStream in = context.getAssets().open(DEFAULTS_FILE);
			defaults.load(in);
			in.close();
		} catch (Exception e) {
			// A missing or broken defaults file is logged, not thrown, so the object still works
			// with stored values alone.
			DebugLog.printThrowable(e);
		}
	}

	/**
	 * One per application; a new application context (a new process or test) gets a new one.
	 */
	public static synchronized UserConfig getInstance(Context context) {
		// Falls back to the given context when no application context is returned.
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// This compares identity: the same application context reuses the instance, and any other
		// context builds a new one and reloads the defaults.
		if (instance == null || instance.context != app) {
			instance = new UserConfig(app);
		}
		return instance;
	}

	private String def(String key) {
		return defaults.getProperty(key, "");
	}

	private String read(String key) {
		// The asset text doubles as the fallback, so a key present only in the asset still reads
		// as set.
		return prefs.getString(key, def(key));
	}

	private void save(String key, String value) {
		// commit writes on the calling thread before returning; do not call this where blocking
		// matters.
		prefs.edit().putString(key, value).commit();
	}

	private static String perImsi(String key, String imsi) {
		return String.format("%s_%s", key, imsi);
	}

	private static String perSim(String key, int simId) {
		// Index keys, for example: perSim("APP_USER_ID", 1) gives "APP_USER_ID_1".
		return String.format("%s_%d", key, simId);
	}

	private int readInt(String key) {
		try {
			// Trimming first means " 3 " parses as 3; an empty or non-numeric value gives 0, which
			// is the fallback for every int default.
			return Integer.parseInt(read(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getServerAddr() {
		// The asset's server address applies until setServerAddr stores another.
		return read(AppConstants.API_MAPP_GENERAL_SERVER_ADDR);
	}

	public void setServerAddr(String address) {
		save(AppConstants.API_MAPP_GENERAL_SERVER_ADDR, address);
	}

	/** The index into SimInfo's arrays of the SIM the app shows. */
	public int getCurrentSim() {
		// Defaults to 0, the first card; this key has no asset default.
		return prefs.getInt("CURRENT_SIM", 0);
	}

	public String getUserMDN(String imsi) {
		// No asset default here: a card with no number stored reads as "".
		return prefs.getString(perImsi(AppConstants.USER_MDN, imsi), "");
	}

	public void setUserMDN(String imsi, String mdn) {
		save(perImsi(AppConstants.USER_MDN, imsi), mdn);
	}

	public boolean isUserBind(String imsi) {
		// A per-card flag; a card never bound reads false.
		return prefs.getBoolean(perImsi("USER_BIND", imsi), false);
	}

	public void setUserBind(String imsi, boolean bind) {
		prefs.edit().putBoolean(perImsi("USER_BIND", imsi), bind).commit();
	}

	/**
	 * The stored code, else the code of the IMSI's MCC+MNC (46000 gives "10086"), else "".
	 */
	public String readSimOperatorCode(String imsi) {
		// The null default tells an absent key from a stored empty one: a stored "" is returned as
		// it is and stops the lookup.
		String stored = prefs.getString(perImsi(AppConstants.USER_OPERATORS, imsi), null);
		if (stored != null) {
			return stored;
		}
		// Mobile country and network codes are the first five digits, which a null or shorter IMSI
		// cannot give.
		if (imsi == null || imsi.length() < 5) {
			return "";
		}
		// Looked up in the asset table under "operator." plus those digits; a code that is not
		// listed gives "".
		return def("operator." + imsi.substring(0, 5));
	}

	public String readSimProvinceCode(String imsi) {
		// When nothing is stored for the card, every card shares the same asset default province.
		return prefs.getString(perImsi(AppConstants.USER_PROVINCE, imsi), def(AppConstants.USER_PROVINCE));
	}

	/** A known card whose operator and province are set. */
	public boolean isSimInit(String imsi) {
		// An empty IMSI fails first, so no lookup runs for a missing card.
		return !TextUtils.isEmpty(imsi) && !TextUtils.isEmpty(readSimOperatorCode(imsi))
				&& !TextUtils.isEmpty(readSimProvinceCode(imsi));
	}

	/** The user's id at the server: stored, else the SIM's number. */
	public String readAppUserId(int simId) {
		// A per-slot key with "" as default; an empty stored id falls through to the card's stored
		// number.
		String stored = prefs.getString(perSim("APP_USER_ID", simId), "");
		if (!TextUtils.isEmpty(stored)) {
			return stored;
		}
		// SimInfo rereads the cards, so telephony is queried each time no id is stored.
		String[] imsis = SimInfo.getInstance(context).imsis;
		// An index outside the two entries gives "" instead of throwing.
		return simId >= 0 && simId < imsis.length ? getUserMDN(imsis[simId]) : "";
	}

	public boolean readFunctionSwitch(String key) {
		// Only exactly "1" counts as on; "", "0" and " 1" are all off.
		return "1".equals(read(key));
	}

	public String readUserFlowAutoCorrectStatus() {
		return read("USER_FLOW_AUTO_CORRECT_STATUS");
	}

	public String readOpenNotifiBarStatus() {
		return read("OPEN_NOTIFI_BAR_STATUS");
	}

	public String readUserDropzoneStatus() {
		return read("USER_DROPZONE_STATUS");
	}

	public String readUserDropzoneDesktopStatus() {
		return read("USER_DROPZONE_DESKTOP_STATUS");
	}

	public String read3gChangePrompt() {
		return read("PROMPT_3G_CHANGE");
	}

	/** "1" pending, "2" shown. */
	public String readBindNotification() {
		return read("BIND_NOTIFICATION");
	}

	public void putBindNotification(String status) {
		save("BIND_NOTIFICATION", status);
	}

	public String readAutoDisconnectByInternationalRoamingPromptStatus() {
		return read("INTERNATIONAL_ROAMING_PROMPT_STATUS");
	}

	public boolean readProvinceRoamingNotice() {
		return readFunctionSwitch("PROVINCE_ROAMING_NOTICE");
	}

	/** "1" to prompt, "2" prompted today. */
	public String readProvinceRoamingPromptStatus() {
		return read("PROVINCE_ROAMING_PROMPT_STATUS");
	}

	public void saveProvinceRoamingPromptStatus(String status) {
		save("PROVINCE_ROAMING_PROMPT_STATUS", status);
	}

	/** "1" turns the day and month limit prompts on. */
	public String readUserFlowPromptStatus() {
		return read("USER_FLOW_PROMPT_STATUS");
	}

	/** "1" turns the month-excess and package-used prompts on. */
	public String getExcessDisconnectStatus() {
		return read("EXCESS_DISCONNECT_STATUS");
	}

	/**
	 * Boolean flags default to false and have no asset default. Each key must keep the type it was
	 * written with, because SharedPreferences throws ClassCastException when a key is read with
	 * another getter.
	 */
	public boolean getISPROMPTDAY() {
		return prefs.getBoolean("ISPROMPTDAY", false);
	}

	public void setISPROMPTDAY(boolean prompted) {
		prefs.edit().putBoolean("ISPROMPTDAY", prompted).commit();
	}

	public boolean getISPROMPTMONTH() {
		return prefs.getBoolean("ISPROMPTMONTH", false);
	}

	public void setISPROMPTMONTH(boolean prompted) {
		prefs.edit().putBoolean("ISPROMPTMONTH", prompted).commit();
	}

	public boolean getISPROMPTMONTHEXCESS() {
		return prefs.getBoolean("ISPROMPTMONTHEXCESS", false);
	}

	public void setISPROMPTMONTHEXCESS(boolean prompted) {
		prefs.edit().putBoolean("ISPROMPTMONTHEXCESS", prompted).commit();
	}

	/** MB as decimal text; "0" is off. */
	public String readUserDayFlowValue() {
		return read("USER_DAY_FLOW_VALUE");
	}

	public String readUserMonthFlowValue() {
		return read("USER_MONTH_FLOW_VALUE");
	}

	public String readAutoPercentAlertFlowValue(int simId) {
		// A per-slot value that falls back to the shared asset default, never to another slot's
		// value.
		return prefs.getString(perSim("AUTO_PERCENT_ALERT_FLOW_VALUE", simId), def("AUTO_PERCENT_ALERT_FLOW_VALUE"));
	}

	/** 0..2 for 80, 90 or 95 percent. */
	public int readAutoPercentAlertIndex(int simId) {
		// Stored as an int per slot; the shared fallback is the asset text parsed as a number, or
		// 0 when absent.
		return prefs.getInt(perSim("AUTO_PERCENT_ALERT_INDEX", simId), readInt("AUTO_PERCENT_ALERT_INDEX"));
	}

	public String readOpenAutoOrder(String imsi) {
		// A per-card string with a shared asset default.
		return prefs.getString(perImsi("OPEN_AUTO_ORDER", imsi), def("OPEN_AUTO_ORDER"));
	}

	public boolean hasPromptAutoOrder(String imsi) {
		return prefs.getBoolean(perImsi("PROMPT_AUTO_ORDER", imsi), false);
	}

	public void setHasPromptAutoOrder(String imsi, boolean prompted) {
		prefs.edit().putBoolean(perImsi("PROMPT_AUTO_ORDER", imsi), prompted).commit();
	}

	/** The product kept for auto-order (a file "autoorder_<imsi>"), null when none. */
	public ProductInfo readAutoOrderProductInfo(String imsi) {
		// Deserialized from a per-IMSI file; a missing file or an object of another type gives
		// null.
		Object product = AppUtils.getObjectFromFile(context, "autoorder_" + imsi);
		return product instanceof ProductInfo ? (ProductInfo) product : null;
	}

	/** 100..103: 1, 2, 4 or 6 checks a day. */
	public int readAutoCorrectFrequency() {
		return readInt("AUTO_CORRECT_FREQUENCY");
	}

	/** The free-time package's window {start, end} in hours of the day; it may cross midnight. */
	public int[] readFreeTimeHours() {
		// Each hour missing from both stores reads 0, so an unset window is {0, 0}.
		return new int[] { readInt("FREE_TIME_START_HOUR"), readInt("FREE_TIME_END_HOUR") };
	}

	/** The day of the month the carrier's month starts on. */
	public int readCurrentDayAccount(int simId) {
		// A per-slot int, falling back to the asset value parsed, or 0.
		return prefs.getInt(perSim("CURRENT_DAY_ACCOUNT", simId), readInt("CURRENT_DAY_ACCOUNT"));
	}

	/** At the month's change: the used and remaining figures the last SMS gave are void. */
	public void cleanPackageDataFromSms(Context context, int simId) {
		// Reaches AppPrefs through the passed context, not the one held here; both figures for
		// that slot become 0.
		AppPrefs appPrefs = AppPrefs.getInstance(context);
		appPrefs.setGPRS_USED_MONTH(simId, 0);
		appPrefs.setGPRS_RESIDUE_MONTH(simId, 0);
	}

	public String getCurrentMonthMoney() {
		return read("CURRENT_MONTH_MONEY");
	}

	public void setCurrentMonthMoney(String money) {
		save("CURRENT_MONTH_MONEY", money);
	}

	public String getCurrentOverrage() {
		return read("CURRENT_OVERRAGE");
	}

	public void setCurrentOverrage(String money) {
		save("CURRENT_OVERRAGE", money);
	}

	public String getCurrentFlowMoney() {
		return read("CURRENT_FLOW_MONEY");
	}

	public void setCurrentFlowMoney(String money) {
		save("CURRENT_FLOW_MONEY", money);
	}

	public String readIntegralValueInfo() {
		return read("INTEGRAL_VALUE");
	}

	public void saveIntegralValueInfo(String points) {
		save("INTEGRAL_VALUE", points);
	}

	/** yyyy-MM-dd */
	public void saveIntegralDateInfo(String date) {
		save("INTEGRAL_DATE", date);
	}

	public String getUserPoints() {
		return read("user.points");
	}

	public void setUserPoints(String points) {
		save("user.points", points);
	}

	public String getUserNickName() {
		return read(AppConstants.USER_NICKNAME);
	}

	public void setUserNickName(String nickName) {
		save(AppConstants.USER_NICKNAME, nickName);
	}

	/** Comma-separated. */
	public String getUserCharacters() {
		return read(AppConstants.USER_PERSONALITY);
	}

	public void setUserCharacters(String characters) {
		save(AppConstants.USER_PERSONALITY, characters);
	}

	/** Name of the QR-code image in the app's files. */
	public String getCodePicName() {
		return read("CODE_PIC_NAME");
	}

	public int getScore() {
		// A stored int wins; otherwise the asset text is parsed, and 0 is used when it is absent
		// or not a number.
		return prefs.getInt("SCORE", readInt("SCORE"));
	}

	public boolean readNearMonthEndNotice() {
		return readFunctionSwitch("NEAR_MONTH_END_NOTICE");
	}

	public boolean hasShownPullguide() {
		return prefs.getBoolean("PULL_GUIDE_SHOWN", false);
	}

	/** True while the bottle tip has not been dismissed. */
	public boolean readBottleTips() {
		// Defaults to true, so the tip shows until saveBottleTips stores false.
		return prefs.getBoolean("BOTTLE_TIPS", true);
	}

	public void saveBottleTips() {
		prefs.edit().putBoolean("BOTTLE_TIPS", false).commit();
	}

	public boolean readTextTips() {
		// Works like the bottle tip: true until saveTextTips stores false.
		return prefs.getBoolean("TEXT_TIPS", true);
	}

	public void saveTextTips() {
		prefs.edit().putBoolean("TEXT_TIPS", false).commit();
	}

	public long getLastCostSyncTime(int simId) {
		// 0 means the cost figures of that slot have never been synced.
		return prefs.getLong(perSim("LAST_COST_SYNC_TIME", simId), 0);
	}

	public void setLastCostSyncTime(int simId, long time) {
		prefs.edit().putLong(perSim("LAST_COST_SYNC_TIME", simId), time).commit();
	}

	public void saveVersionDate2(String date) {
		save("VERSION_DATE2", date);
	}

	/** Entries "productId,1,millis;" appended in order. */
	public void appendBoltonOrderInfo(String info) {
		// Reads the whole string and writes it back longer, so every entry stays in one growing
		// value.
		save("BOLTON_ORDER_INFO", prefs.getString("BOLTON_ORDER_INFO", "") + info);
	}

	public boolean hasReportFirstSmsParse(String imsi) {
		// A per-card flag that reads false until setHasReportFirstSmsParse stores true for that
		// IMSI.
		return prefs.getBoolean(perImsi("REPORT_FIRST_SMS_PARSE", imsi), false);
	}

	public void setHasReportFirstSmsParse(String imsi, boolean reported) {
		prefs.edit().putBoolean(perImsi("REPORT_FIRST_SMS_PARSE", imsi), reported).commit();
	}
}
