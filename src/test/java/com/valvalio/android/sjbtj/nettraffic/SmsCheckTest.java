/*
 * Checks SMS calibration end to end under Robolectric. checkViaSms sends a query text, and a GSM
 * PDU built here is broadcast as the carrier's reply. The listener counts down a latch once the
 * check ends, and the main looper is then idled so the saves posted by the check run before the
 * asserts. Parsing is also checked directly against the shipped templates. The service is created
 * where its SMS receiver or its observer on the in-memory SmsStore is needed. setUp clears the
 * listed singletons so each test reads and writes through objects bound to its own application.
 */
package com.valvalio.android.sjbtj.nettraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.valvalio.android.sjbtj.SmsParseResultActivity;
import com.valvalio.android.sjbtj.db.TrafficDatabase;
import com.valvalio.android.sjbtj.nettraffic.TrafficChecker.CheckListener;
import com.valvalio.android.sjbtj.nettraffic.TrafficData.PackageUsedTraffic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.AppPrefs;
import unnamed.AppUtils;
import unnamed.DataCache;
import unnamed.DataItem;
import unnamed.UserConfig;

/**
 * SMS calibration: the query sent, the carrier's reply through SMSreceiveandmask, the parse by the
 * shipped templates and what is saved; carrier notices; the SMS store observer's parse result.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsCheckTest {
    /**
     * A float, so MB products are compared as floats with a tolerance of 1 and cast to long for
     * the database fields.
     */
    private static final float MB = 1024f * 1024f;
    private static final String IMSI = "460001234567890";

    private Application app;
    private ServiceController<NetTrafficService> service;
    /**
     * Counted down once, when the check reports its end; each test waits on it before asserting.
     */
    private final CountDownLatch finished = new CountDownLatch(1);
    /**
     * Holds the code the listener last reported; it stays 99 until the listener runs.
     */
    private final int[] result = { 99 };
    private final CheckListener listener = new CheckListener() {
        @Override
        public void onCheckJobFinished(int code) {
            result[0] = code;
            finished.countDown();
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // singletons that keep the previous test's application
        for (Class<?> type : new Class<?>[] { TrafficChecker.class, AppPrefs.class, TrafficDatabase.class,
                DataCache.class, NetTrafficManager.class }) {
            for (Field field : type.getDeclaredFields()) {
                // Nulls only the static fields whose type is the class itself, which is where
                // these classes keep their shared instance.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(IMSI);
    }

    @After
    public void tearDown() {
        if (null != service) {
            service.destroy();
        }
    }

    @Test
    public void volumeCheckSavesTheMonthFromTheCarrierReply() throws Exception {
        // packages already prompted, in a process where no server check loaded them
        TrafficChecker.notifiedPackages = null;
        AppUtils.putObjectToFile(app, new HashMap<String, String>(Collections.singletonMap("a", "a")),
                "emptyPackageNames");
        // SUCCESS here only means the query was sent; the reply comes later through the receiver.
        assertEquals(CheckListener.SUCCESS, TrafficChecker.getInstance(app)
                .checkViaSms(app, "10086", "022", TrafficChecker.TYPE_VOLUME, 0, listener));
        assertSent("10086", "cxll");

        receiveSms("10086", "您本月套餐包含的数据流量共有1GB，已使用300MB，剩余724MB。");
        // Waits for the listener, which fires once the reply has been parsed.
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        // Runs the saves that the check posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CheckListener.SUCCESS, result[0]);
        AppPrefs prefs = AppPrefs.getInstance(app);
        // 1GB in the reply is stored as 1024 MB in bytes.
        assertEquals(1024 * MB, prefs.getGPRS_TOTAL_MONTH(0), 1);
        assertEquals(300 * MB, prefs.getGPRS_USED_MONTH(0), 1);
        // The month row is read back with an empty date argument.
        PackageUsedTraffic month = TrafficDatabase.getPackageUsedTrafficByTime(app, "").get(0);
        assertEquals((long) (1024 * MB), month.month_amound);
        assertEquals((long) (300 * MB), month.month_used);
        assertEquals(1, lastBroadcast("com.smack.sjb.SHOW_NOTIFICATION_UPDATEUI")
                .getIntExtra("SMS_UPDATEUI_MODE", 0));
        assertTrue(TrafficDatabase.getLogSmsItems(app, 10).get(0).getSms().contains("已使用300MB"));
        // A volume check leaves the prompted-package file as it was; only a new month clears it.
        assertEquals(Collections.singletonMap("a", "a"), AppUtils.getObjectFromFile(app, "emptyPackageNames"));
    }

    @Test
    public void volumeCheckOfTheOtherSimSavesUnderThatSim() throws Exception {
        // The SIM index is 1, so all the figures must be stored under SIM 1.
        TrafficChecker.getInstance(app).checkViaSms(app, "10086", "022", TrafficChecker.TYPE_VOLUME, 1, listener);
        receiveSms("10086", "您本月套餐包含的数据流量共有1GB，已使用300MB，剩余724MB。");
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        AppPrefs prefs = AppPrefs.getInstance(app);
        assertEquals(300 * MB, prefs.getGPRS_USED_MONTH(1), 1);
        assertEquals(0f, prefs.getGPRS_USED_MONTH(0), 0);
        // Starts as "none", so that a null can only come from the callback itself.
        final Object[] cached = { "none" };
        DataCache.getInstance(app).getFlowData(items -> cached[0] = items);
        // Null means SIM 0 got no package items from this check.
        assertNull(cached[0]); // the package items went under SIM 1 too
    }

    @Test
    public void pointCheckSavesThePointsAndASecondCheckIsBusy() throws Exception {
        TrafficChecker checker = TrafficChecker.getInstance(app);
        assertEquals(CheckListener.SUCCESS,
                checker.checkViaSms(app, "10086", "022", TrafficChecker.TYPE_POINT, 0, listener));
        assertSent("10086", "cxjf");
        // While the point check waits for its reply, a second check of any type is refused as
        // BUSY.
        assertEquals(CheckListener.BUSY,
                checker.checkViaSms(app, "10086", "022", TrafficChecker.TYPE_VOLUME, 0, null));

        receiveSms("10086", "尊敬的客户，您当前可用积分为1234分。");
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CheckListener.SUCCESS, result[0]);
        // The points are stored as the digits from the reply.
        assertEquals("1234", UserConfig.getInstance(app).readIntegralValueInfo());
        // The extra is read with false as its default, so the assert holds only if the broadcast
        // sets it to true.
        assertTrue(lastBroadcast("com.sjb.action.Bolton_Integral_Broadcast")
                .getBooleanExtra("Bolton_Integral_Update_Error", false));
    }

    /** A reply the template does not read leaves the check waiting until it times out. */
    @Test
    public void replyThatMatchesNoTemplateSavesNothing() throws Exception {
        TrafficChecker.getInstance(app)
                .checkViaSms(app, "10086", "022", TrafficChecker.TYPE_VOLUME, 0, listener);
        receiveSms("10086", "您的话费余额为20.00元。");
        // Waits past the check's own timeout, because a reply that matches no template never ends
        // the check.
        assertTrue(finished.await(TrafficChecker.TIMEOUT_SECONDS + 10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CheckListener.TIMEOUT, result[0]);
        assertEquals(0f, AppPrefs.getInstance(app).getGPRS_USED_MONTH(0), 0);
        assertNull(lastBroadcast("com.smack.sjb.SHOW_NOTIFICATION_UPDATEUI"));
        assertTrue(TrafficDatabase.getPackageUsedTrafficByTime(app, "").isEmpty());
    }

    @Test
    public void volumeTemplateReadsUnitsExcessAndPartialReplies() {
        SmsTemplateManager templates = SmsTemplateManager.getInstance(app);
        // The template key joins the number and the code: "10086" + "022".
        String regex = templates.getRegex(templates.getSmsTemplates("10086022", "0", 0).get("cxll"));

        List<DataItem> items = SmsParser.parseVolume(regex, "您的移动数据流量共有2GB，\n已使用套餐流量2.5GB，剩余0MB，超出512MB。");
        assertEquals(2, items.size());
        // 2.5GB is read as 2.5 × 1024 = 2560 MB, and it is the first item.
        assertEquals(2560 * MB, items.get(0).getDataUsed(), 1);
        DataItem month = items.get(1);
        // The second item is the month summary: a 2 GB total and 512 MB over.
        assertEquals(CheckListener.SUMMARY_TYPE, month.getType());
        assertEquals(2048 * MB, month.getDataAmount(), 1);
        assertEquals(512 * MB, month.getDataExceeded(), 1);

        items = SmsParser.parseVolume(regex, "您本月已累计产生了1,024.5K的流量");
        assertEquals(1, items.size());
        // Reads the thousands separator and K: 1,024.5K gives 1024.5 × 1024 bytes, with no total
        // in the reply, so the amount stays at Float.MAX_VALUE.
        assertEquals(1024.5f * 1024, items.get(0).getDataUsed(), 1);
        assertEquals(Float.MAX_VALUE, items.get(0).getDataAmount(), 0);

        // A reply that matches nothing gives null, not an empty list.
        assertNull(SmsParser.parseVolume(regex, "您的话费余额为20.00元。"));
        // The point parser still returns a result, but with a null point.
        assertNull(SmsParser.parsePoint(templates.getRegex("10086022_point"), "您的话费余额为20.00元。").getPoint());
    }

    @Test
    public void carrierNoticeBecomesANotification() throws Exception {
        service = Robolectric.buildService(NetTrafficService.class).create();
        receiveSms("10086", "您本月已累计产生了512MB的流量，请注意。");

        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1009);
        assertNotNull(notice);
        // The notice's text is the message body unchanged.
        assertEquals("您本月已累计产生了512MB的流量，请注意。", shadowOf(notice).getContentText());
        // The incoming-SMS broadcast is limited to the app's own package.
        assertEquals(app.getPackageName(), lastBroadcast("action_broadcast_incoming_sms").getPackage());
    }

    @Test
    public void parsedInboxReplyOpensTheResultScreenInTheForeground() throws Exception {
        service = Robolectric.buildService(NetTrafficService.class).create();
        // The store is read through the observer, not through the SMS_RECEIVED broadcast.
        storeInboxSms("10086", "您本月套餐包含的数据流量共有1GB，已使用300MB，剩余724MB。");

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SmsParseResultActivity.class.getName(), started.getComponent().getClassName());
        // With the app in the foreground, the parsed used figure, 300 MB in bytes, is handed to
        // the result screen in mode 2.
        assertEquals(2, started.getIntExtra("SMS_UPDATEUI_MODE", 0));
        assertEquals((long) (300 * MB), started.getLongExtra("SMS_UPDATEUI_VALUE", 0));
    }

    @Test
    public void parsedInboxRemainderIsStoredInTheBackground() throws Exception {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        // Marks the app's process as cached, so the app counts as in the background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        service = Robolectric.buildService(NetTrafficService.class).create();
        storeInboxSms("10086", "您已使用套餐优惠流量超过80%，剩余流量1.5GB。");

        // In the background no screen opens; mode 3 and the 1.5GB remainder, 1536 MB in bytes, are
        // stored in the preferences instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(3, AppPrefs.getInstance(app).getGprsReceiverSetMode());
        assertEquals((long) (1536 * MB), AppPrefs.getInstance(app).getGprsReceiverSetValue());
    }

    private void assertSent(String number, String command) {
        // The last text the shadow SmsManager recorded as sent.
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(number, sent.getDestinationAddress());
        assertEquals(command, sent.getText());
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        // Keeps the last match, so the newest broadcast with the action wins; returns null when
        // none was sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /** An SMS_RECEIVED broadcast with one GSM deliver PDU (UCS-2 text). */
    private void receiveSms(String from, String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        // The address length is its digit count, not its byte count.
        pdu.write(from.length());
        pdu.write(0x81);
        // An odd digit count is padded with F. Each pair of digits is written with its nibbles
        // swapped: "10086" becomes 01, 80, F6.
        String digits = (from.length() % 2 == 1) ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00); // protocol id
        pdu.write(0x08); // UCS-2
        // The seven-octet timestamp field that follows the coding scheme.
        pdu.write(new byte[] { 0x62, 0x21, 0x51, 0x21, 0x43, 0x00, 0x23 });
        byte[] body = text.getBytes("UTF-16BE");
        // The user-data length is the body's octet count, two per character: a 35-character reply
        // gives 70.
        pdu.write(body.length);
        pdu.write(body);

        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
        app.sendBroadcast(intent);
        // Runs the receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void storeInboxSms(String from, String text) {
        // Registers the store under the "sms" authority, so the insert below reaches the app's
        // observer.
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        ContentValues values = new ContentValues();
        values.put("address", from);
        values.put("body", text);
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        // Runs the observer's main-thread work before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system SMS store: inbox rows, newest first; an insert notifies its observers. */
    public static class SmsStore extends ContentProvider {
        /**
         * Rows in insertion order, each holding _id, address, body and date.
         */
        private final List<Object[]> rows = new ArrayList<Object[]>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "address", "body", "date" });
            for (int i = rows.size() - 1; i >= 0; i--) {
                cursor.addRow(rows.get(i));
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The _id is 1-based: the first insert gets 1, since the list is still empty when it
            // is computed.
            rows.add(new Object[] { rows.size() + 1, values.getAsString("address"), values.getAsString("body"),
                    System.currentTimeMillis() });
            // After the add, size() equals the new row's _id, so the row URI ends with it.
            Uri row = Uri.withAppendedPath(uri, String.valueOf(rows.size()));
            getContext().getContentResolver().notifyChange(row, null);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
