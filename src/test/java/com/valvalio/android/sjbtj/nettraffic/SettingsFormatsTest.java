package com.valvalio.android.sjbtj.nettraffic;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.valvalio.android.sjbtj.nettraffic.settings.SettingPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The traffic service's settings store.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFormatsTest {
	private static final long MB = 1024L * 1024L;

	@Test
	public void parsedRemainderSetsTheMonthTotalOfTheCurrentSim() {
		Application app = RuntimeEnvironment.getApplication();
		SettingPreferences prefs = SettingPreferences.getPrefereces(app);
		prefs.putTrafficSumTotalThisMonth(100 * MB, 0);

		Intent intent = new Intent("com.smack.sjb.show_notification_updateui.fail");
		intent.putExtra("SMS_UPDATEUI_MODE", 3);
		intent.putExtra("SMS_UPDATEUI_VALUE", (float) (30 * MB));
		new SmsParseResultReceiver().onReceive(app, intent);

		assertEquals(70 * MB, prefs.getTrafficTotalThisMonth(0));
		assertEquals(0L, prefs.getTrafficTotalThisMonth(1));
	}
}
