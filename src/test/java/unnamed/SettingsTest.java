/*
 * Robolectric tests that fake the SIM's subscriber id through the shadow TelephonyManager and
 * check what SimInfo, UserConfig, DataCache and EventLogger derive from it. setUp gives every test
 * the same card. Tests that later change or clear the subscriber id check that these classes read
 * the card again instead of keeping what they saw first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
		// The operator code follows the IMSI prefix: 46002 and 46007 give the same code, and 46001
		// and 46003 each give their own.
		assertEquals("10086", config.readSimOperatorCode("460021234567890"));
		assertEquals("10086", config.readSimOperatorCode("460071234567890"));
		assertEquals("10010", config.readSimOperatorCode("460011234567890"));
		assertEquals("10001", config.readSimOperatorCode("460031234567890"));
		// An unknown prefix or an empty IMSI gives an empty string, not null.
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
		// getInstance reflects the cleared subscriber id, so it reads the card on each call rather
		// than keeping the table from the first one.
		assertArrayEquals(new String[] { "", "" }, SimInfo.getInstance(app).imsis);
	}

	@Test
	public void calibratedItemsAreKeptPerCard() {
		// DataCache keeps the calibrated items under the card's IMSI.
		DataItem item = new DataItem();
		item.setItemName("basic");
		new DataCache(app).setFlowData(new ArrayList<DataItem>(Arrays.asList(item)), 0);
		assertEquals("basic", readFlowData().get(0).getItemName());
		// Switching cards makes the same stored data unreachable; the read gives null, not an
		// empty list, since nothing was stored under the new IMSI.
		telephony.setSubscriberId("460019876543210");
		assertNull(readFlowData());
	}

	/**
	 * Relies on getFlowData calling back before it returns; otherwise result stays empty and
	 * get(0) throws IndexOutOfBoundsException.
	 */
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
		// The arguments are a page index and a page size: page 1 of size 1 holds only the older
		// "order" entry, while page 1 of size 6 starts past both entries and is empty.
		assertEquals(1, logger.getDomobLogs(1, 1).size());
		assertTrue(logger.getDomobLogs(1, 6).isEmpty());
	}
}
