/*
 * Drives a carrier SMS into the inbox store while the home page is open, and follows it to the
 * end. A reply that carries only a remainder starts the parse result screen, and its confirm
 * reopens the home page with that remainder as unused and nothing used. A later reply that carries
 * a used figure is then applied straight to the home page against that remainder.
 */
package com.valvalio.android.sjbtj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.valvalio.android.sjbtj.nettraffic.SmsCheckTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppPrefs;

/**
 * Carrier SMS figures through the app's own start: with no month total a remainder opens the
 * result screen, whose confirm gives the home page that remainder; with a total a used figure is
 * applied at once.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsParseResultActivityTest {

    @After
    public void tearDown() {
        AppRun.stop();
    }

    @Test
    public void inboxFiguresReachTheHomePage() throws Exception {
        AppRun.prepare(false);
        // checked a moment ago: no automatic check holds the carrier's messages
        AppPrefs.getInstance(AppRun.app).setGPRS_UPDATE_TIME(0, System.currentTimeMillis());
        MainActivity main = AppRun.start().get();
        Robolectric.setupContentProvider(SmsCheckTest.SmsStore.class, "sms");

        inboxSms("您已使用套餐优惠流量超过80%，剩余流量612.5MB。");
        // The first message has no month total yet, so the app's reaction is to start the result
        // screen. The intent it started is replayed here to build that screen.
        Intent started = shadowOf(AppRun.app).getNextStartedActivity();
        SmsParseResultActivity screen = Robolectric.buildActivity(SmsParseResultActivity.class, started)
                .setup().get();
        // The screen shows the parsed remainder with two decimals: 612.5 becomes 612.50MB.
        assertTrue(text(screen, R.id.sms_parse_result_text).contains("612.50MB"));
        screen.findViewById(R.id.sms_parse_result_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming hands the remainder on by starting the home page again, not by writing into
        // the open one.
        assertEquals(MainActivity.class.getName(),
                shadowOf(AppRun.app).getNextStartedActivity().getComponent().getClassName());
        // Used starts at zero and unused takes the whole remainder of 612.5.
        assertEquals("0.0", text(main, R.id.textview_use));
        assertEquals("612.5", text(main, R.id.textview_unused));

        inboxSms("您本月已累计产生了300MB的流量");
        // A month total now exists (612.5 from the confirm), so a used figure is applied without a
        // screen: unused becomes 612.5 − 300 = 312.5.
        assertEquals("300.0", text(main, R.id.textview_use));
        assertEquals("312.5", text(main, R.id.textview_unused));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Inserts an inbox row from the carrier number, as the system store would.
     */
    private static void inboxSms(String text) {
        ContentValues values = new ContentValues();
        values.put("address", "10086");
        values.put("body", text);
        AppRun.app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        // Runs the observer's main-thread work before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
