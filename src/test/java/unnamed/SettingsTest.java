package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The settings, the SIM table and the shared helpers that the jobs read.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static final String IMSI = "460001234567890";

	private Application app;
	private ShadowTelephonyManager telephony;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		telephony.setSubscriberId(IMSI);
	}

	@Test
	public void simTableAndOperatorComeFromTheImsi() {
		SimInfo sims = SimInfo.getInstance(app);
		assertArrayEquals(new String[] { IMSI, "" }, sims.imsis);

		UserConfig config = UserConfig.getInstance(app);
		assertEquals("10086", config.readSimOperatorCode("460021234567890"));
		assertEquals("10086", config.readSimOperatorCode("460071234567890"));
		assertEquals("10010", config.readSimOperatorCode("460011234567890"));
		assertEquals("10001", config.readSimOperatorCode("460031234567890"));
		assertEquals("", config.readSimOperatorCode("310260000000000"));
		assertEquals("", config.readSimOperatorCode(""));
		// The home page's toast names the operator and province from these codes.
		assertEquals("移动", AppUtils.getOperatorsNameByCode(config.readSimOperatorCode(IMSI)).replace("中国", ""));
		assertEquals("天津", AppUtils.getProvinceNameByCode(config.readSimProvinceCode(IMSI)));

		assertTrue(config.isSimInit(IMSI));
		assertFalse(config.isSimInit(""));
		assertFalse(config.isSimInit("310260000000000"));

		// No card, or no right to read it: both entries empty.
		telephony.setSubscriberId(null);
		assertArrayEquals(new String[] { "", "" }, SimInfo.getInstance(app).imsis);
	}

	@Test
	public void shippedDefaults() {
		UserConfig config = UserConfig.getInstance(app);
		assertTrue(config.readFunctionSwitch(AppConstants.SMS_CALIBRATE));
		assertTrue(config.readFunctionSwitch(AppConstants.FREE_SMS_CHECK));
		assertTrue(config.readFunctionSwitch(AppConstants.CARRIER_SMS_NOTIFY));
		assertTrue(config.readFunctionSwitch(AppConstants.API_CORRECT_DATA));
		assertFalse(config.readFunctionSwitch("DEBUG"));
		assertEquals("1", config.readOpenNotifiBarStatus());
		// Limits are MB text that NetTrafficManager parses; 0 is off.
		assertEquals(0f, Float.valueOf(config.readUserDayFlowValue()), 0f);
		assertEquals(0f, Float.valueOf(config.readUserMonthFlowValue()), 0f);
		assertEquals(0f, Float.parseFloat(config.readAutoPercentAlertFlowValue(0)), 0f);
		assertEquals(100, config.readAutoCorrectFrequency());
		assertEquals(1, config.readCurrentDayAccount(0));
		assertEquals("022", config.readSimProvinceCode(IMSI));
		assertTrue(config.getServerAddr().startsWith("http://127.0.0.1:"));
	}

	@Test
	public void valuesAreKeptPerCard() {
		UserConfig config = UserConfig.getInstance(app);
		String other = "460019876543210";
		config.setUserMDN(IMSI, "13800000000");
		config.setHasPromptAutoOrder(IMSI, true);
		config.setLastCostSyncTime(1, 99L);
		assertEquals("13800000000", config.getUserMDN(IMSI));
		assertEquals("", config.getUserMDN(other));
		assertFalse(config.hasPromptAutoOrder(other));
		assertEquals(0L, config.getLastCostSyncTime(0));
		// The server's user id is the SIM's number.
		assertEquals("13800000000", config.readAppUserId(0));

		// DataCache keeps the calibrated items under the current card's IMSI.
		DataItem item = new DataItem();
		item.setItemName("basic");
		new DataCache(app).setFlowData(new ArrayList<DataItem>(Arrays.asList(item)));
		assertEquals("basic", readFlowData().get(0).getItemName());
		telephony.setSubscriberId(other);
		assertNull(readFlowData());
	}

	private List<DataItem> readFlowData() {
		final List<List<DataItem>> result = new ArrayList<List<DataItem>>();
		new DataCache(app).getFlowData(new DataCache.CacheCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void OnCacheObject(Object obj) {
				result.add((List<DataItem>) obj);
			}
		});
		return result.get(0);
	}

	@Test
	public void roundsHalfUp() {
		assertEquals(1.3f, AppUtils.getFloatFormate(1.25f, 1), 0f);
		// 1.45f is stored as 1.4499999; it still shows as 1.5.
		assertEquals(1.5f, AppUtils.getFloatFormate(1.45f, 1), 0f);
		assertEquals(2.0f, AppUtils.getFloatFormate(1.5f, 0), 0f);
		assertEquals(-0.2f, AppUtils.getFloatFormate(-0.15f, 1), 0f);
	}

	@Test
	public void eventLogPagesThePointsEntriesNewestFirst() {
		EventLogger logger = new EventLogger(app);
		logger.logEvent(1, "calibrated", null);
		logger.logEvent(4, "order", null);
		logger.logEvent(5, "warning", null);

		List<LogEntry> page = logger.getDomobLogs(0, 6);
		assertEquals(2, page.size());
		assertEquals(5, page.get(0).getType());
		assertEquals("order", page.get(1).getEvent());
		assertTrue(page.get(0).getDateTime().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
		assertEquals(1, logger.getDomobLogs(1, 1).size());
		assertTrue(logger.getDomobLogs(1, 6).isEmpty());

		// The money view merges pages in a set and sorts them.
		Set<LogEntry> merged = new HashSet<LogEntry>(page);
		merged.addAll(logger.getDomobLogs(0, 6));
		assertEquals(2, merged.size());
		List<LogEntry> sorted = new ArrayList<LogEntry>(Arrays.asList(
				new LogEntry(4, "a", "2024-01-01 08:00:00"), new LogEntry(4, "b", "2024-01-02 08:00:00")));
		Collections.sort(sorted);
		assertEquals("b", sorted.get(0).getEvent());
	}

	@Test
	public void orderSmsIsSentAndNoted() {
		AppUtils.sendOrderSms(app, "10086", "KTLL10", true, "免费短信");
		shadowOf(Looper.getMainLooper()).idle();

		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("10086", sms.getDestinationAddress());
		assertEquals("KTLL10", sms.getText());
		// BoltonOrderDialog waits for the reply only when the send was noted as done.
		assertTrue(app.getSharedPreferences("isSendPackOK", 0).getString("SEND_SMS_FLAG", "").contains(",发送成功!"));
		assertEquals("免费短信", ShadowToast.getTextOfLatestToast());
	}
}
