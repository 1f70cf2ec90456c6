package com.valvalio.android.sjbtj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.valvalio.android.sjbtj.nettraffic.settings.SettingPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import unnamed.AppPrefs;

/**
 * The SMS parse-result screen applies the remaining volume to the month and leaves for the main page.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsParseResultActivityTest {
    private static final long MB = 1024L * 1024L;

    @Test
    public void confirmAppliesTheFigureAndClearsTheStoredMode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Field instance = AppPrefs.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SettingPreferences prefs = SettingPreferences.getPrefereces(app);
        prefs.putTrafficSumTotalThisMonth(1000 * MB, 0);
        AppPrefs.getInstance(app).setGprsReceiverSetMode(3);
        AppPrefs.getInstance(app).setGprsReceiverSetValue(400 * MB);

        Intent intent = new Intent(app, SmsParseResultActivity.class)
                .putExtra("SMS_UPDATEUI_MODE", 3).putExtra("SMS_UPDATEUI_VALUE", 400 * MB);
        SmsParseResultActivity activity = Robolectric.buildActivity(SmsParseResultActivity.class, intent)
                .setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.sms_parse_result_text)).getText().toString()
                .contains("400.00MB"));
        activity.findViewById(R.id.sms_parse_result_confirm).performClick();

        assertEquals(600 * MB, prefs.getTrafficTotalThisMonth(0));
        assertEquals(0, AppPrefs.getInstance(app).getGprsReceiverSetMode());
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        Intent update = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.smack.sjb.SHOW_NOTIFICATION_UPDATEUI", update.getAction());
    }
}
