/*
 * Runs the app's server jobs (calibration, fees, points, history, monthly report, bolton order,
 * profile and eraser info) through BusinessHandler, DataCache and UserInfoManager against
 * MappServer. It checks the replies and what the jobs save to AppPrefs, UserConfig and the cache.
 * Asynchronous results are collected through callbacks into one-element arrays, or through a
 * main-looper Handler into a message list, and AppRun.await polls a Condition until they arrive.
 * setUp calls AppRun.prepare before every test and tearDown stops MappServer; the last test stops
 * the server early to see the replies that come without one.
 */
package unnamed;

import static com.valvalio.android.sjbtj.AppRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valvalio.android.sjbtj.AppRun;
import com.valvalio.android.sjbtj.AppRun.Condition;
import com.valvalio.android.sjbtj.nettraffic.TrafficChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.MappServer;

/**
 * The server jobs through the first commit's callers, against the server stand-in on a free
 * loopback port: calibration, fees, points, history, report, order, profile, an error reply and
 * no server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest
{
    /**
     * Tests that need an unknown user pass IMSI with another number to config.setUserMDN.
     */
    static final String IMSI = "460001234567890";
    static final String MDN = "13800000001";
    /**
     * Bytes in one megabyte. It is a float so amounts such as 500 * MB compare with float
     * preference values within 1 byte, and it is cast to long where the reply holds longs.
     */
    static final float MB = 1024 * 1024;

    private Application app;
    private UserConfig config;
    /**
     * Copies of every message the handler receives; Message.obtain(msg) copies what, arg1 and obj,
     * so they stay readable after the looper recycles the original.
     */
    private final List<Message> messages = new ArrayList<Message>();
    private final Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            messages.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() throws Exception
    {
        AppRun.prepare(true);
        app = RuntimeEnvironment.getApplication();
        // The same UserConfig the code under test reads, so changing the number here changes which
        // user the jobs ask about.
        config = UserConfig.getInstance(app);
    }

    @After
    public void tearDown()
    {
        MappServer.stop();
    }

    /** callMapp and the reply (or null) handed to after() on the main thread. */
    private BaseResponse call(BaseRequest request) throws Exception
    {
        // The reply and the flags cross from the callback through one-element arrays: state[0]
        // marks before() and state[1] marks after().
        final BaseResponse[] reply = new BaseResponse[1];
        final boolean[] state = new boolean[2];
        BusinessHandler.getInstance().callMapp(request, new ResponseCallback()
        {
            @Override
            public void before()
            {
                state[0] = true;
            }

            @Override
            public void after(BaseResponse response)
            {
                assertTrue("before() first", state[0]);
                // Checks that before() ran first and that after() runs on the main looper; a
                // failure here is thrown inside the callback.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                reply[0] = response;
                state[1] = true;
            }
        });
        // The wait ends once after() has run, even when the reply is null, as it is when no server
        // is running.
        await(new Condition()
        {
            public boolean done()
            {
                return state[1];
            }
        });
        return reply[0];
    }

    /**
     * Waits until a message with the given what has arrived and returns the first such message.
     * Messages are never removed, so a second wait for the same what in one test returns the
     * earlier message.
     */
    private Message awaitMessage(final int what) throws Exception
    {
        await(new Condition()
        {
            public boolean done()
            {
                for (Message m : messages)
                    if (m.what == what)
                        return true;
                return false;
            }
        });
        // The list is scanned again because the Condition only answers whether the message is
        // there.
        for (Message m : messages)
            if (m.what == what)
                return m;
        return null;
    }

    /**
     * Builds the data query for a number, with the same operator and province codes that the
     * calibration check passes to checkViaBoss.
     */
    private static QueryRequest query(String mdn)
    {
        QueryRequest request = new QueryRequest();
        request.setUserId(mdn);
        request.setOperators("10086");
        request.setProvince("022");
        return request;
    }

    /**
     * Asks the cache for the history (kind 0) or the monthly report (any other kind) and returns
     * only what the callback delivered during the call itself. Null therefore means nothing was
     * answered at once, as when nothing is cached yet.
     */
    private static Object cached(DataCache cache, int kind, Object request, String month)
    {
        final Object[] got = new Object[1];
        DataCache.CacheCallback callback = new DataCache.CacheCallback()
        {
            @Override
            public void OnCacheObject(Object obj)
            {
                got[0] = obj;
            }
        };
        if (0 == kind)
            cache.getTrafficHistory((TrafficHistoryRequest) request, callback);
        else
            cache.getTrafficMonthlyReport((TrafficReportsRequest) request, callback, month);
        return got[0];
    }

    @Test
    public void calibrationViaServerSavesTheMonth() throws Exception
    {
        // points are not asked of the server, and the checker stays free
        assertEquals(TrafficChecker.CheckListener.FAILED, TrafficChecker.getInstance(app)
                .checkViaBoss(app, MDN, "10086", "022", TrafficChecker.TYPE_POINT, 0, null));
        // 99 marks that the listener has not been called; the wait ends once it stores any other
        // code.
        final int[] result = { 99 };
        int status = BusinessHandler.getInstance().checkData(app, new TrafficChecker.CheckListener()
        {
            @Override
            public void onCheckJobFinished(int code)
            {
                result[0] = code;
            }
        });
        // The status checkData returns is asserted apart from the result the listener reports
        // later.
        assertEquals(TrafficChecker.CheckListener.SUCCESS, status);
        await(new Condition()
        {
            public boolean done()
            {
                return 99 != result[0];
            }
        });
        assertEquals(TrafficChecker.CheckListener.SUCCESS, result[0]);

        // The same query is sent directly so its reply can be compared with what calibration wrote
        // to AppPrefs.
        DataResponse server = (DataResponse) call(query(MDN));
        AppPrefs prefs = AppPrefs.getInstance(app);
        // AppPrefs slot 0 holds bytes: the plan total of 500 MB and the server's used amount, each
        // within 1 byte.
        assertEquals(500 * MB, prefs.getGPRS_TOTAL_MONTH(0), 1f);
        assertEquals(server.getDataUsed(), prefs.getGPRS_USED_MONTH(0), 1f);
        assertTrue(prefs.getGPRS_UPDATE_TIME(0) > 0);
        assertTrue(BusinessHandler.getInstance().getCorrectionTimeString(app).startsWith("上次校准"));
        // the plan item with its sub-packages, and the summary the checker adds
        DataItem basic = server.getDataList().get(0);
        assertEquals("4G基本套餐", basic.getItemName());
        assertEquals(1, basic.getDetail().size());
    }

    @Test
    public void calibrationOfAnUnknownNumberReportsNoResponse() throws Exception
    {
        // Rebinds the config to a number the server does not know; calibration then ends with
        // NO_RESPONSE and leaves the update time at 0.
        config.setUserMDN(IMSI, "10000000000");
        final int[] result = { 99 };
        BusinessHandler.getInstance().checkData(app, new TrafficChecker.CheckListener()
        {
            @Override
            public void onCheckJobFinished(int code)
            {
                result[0] = code;
            }
        });
        await(new Condition()
        {
            public boolean done()
            {
                return 99 != result[0];
            }
        });
        assertEquals(TrafficChecker.CheckListener.NO_RESPONSE, result[0]);
        assertEquals(0, AppPrefs.getInstance(app).getGPRS_UPDATE_TIME(0));

        // the error reply still comes as the method's response class, with code and message
        BaseResponse reply = call(query("10000000000"));
        assertTrue(reply instanceof DataResponse);
        assertEquals(ApiConstants.CODE_PARAM_ERROR, reply.getErrorCode());
        assertNotNull(reply.getErrorMsg());
    }

    @Test
    public void feesReachTheHandlerAsWhat1000() throws Exception
    {
        // The bill arrives as a Handler message with what 1000; the no-server test waits for what
        // 1001 instead.
        BusinessHandler.getInstance().requestAccountData(app, handler);
        AcctStatResponse bill = (AcctStatResponse) awaitMessage(1000).obj;
        long sum = 0;
        for (BillFeeItem item : bill.getBillFeeList())
            sum += item.getFee();
        assertEquals(4, bill.getBillFeeList().size());
        // The bill's fee is the sum of its four items, and the overage is 10000 minus that fee.
        assertEquals(sum, bill.getFee());
        assertEquals(10000 - bill.getFee(), bill.getOverage());
        assertEquals(3800, bill.getBillFeeList().get(0).getFee());
        assertEquals(2, bill.getBillFeeList().get(2).getDetailItemList().size());
    }

    @Test
    public void carrierPointsAndAnExchange() throws Exception
    {
        AccountRequest points = new AccountRequest();
        points.setUserId(MDN);
        points.setBeginYear("2026");
        points.setEndYear("2026");
        assertEquals(2600, ((PointsResponse) call(points)).getPoints());

        PointsExchangeRequest exchange = new PointsExchangeRequest();
        exchange.setMdn(MDN);
        Map<String, String> params = new HashMap<String, String>();
        params.put("promoid", "JF50");
        params.put("condid", "JF50");
        exchange.setParams(params);
        // The exchange takes the points from 2600 to 2100 and raises the plan amount from 500 MB
        // to 550 MB.
        PointsExchangeResponse done = (PointsExchangeResponse) call(exchange);
        assertEquals(0, done.getErrorCode());
        assertTrue(done.getOrderId().startsWith("JF"));
        // The same points request is sent again to read the balance after the exchange.
        assertEquals(2100, ((PointsResponse) call(points)).getPoints());
        assertEquals(550 * MB, ((DataResponse) call(query(MDN))).getDataAmount(), 1f);
    }

    @Test
    public void historyIsCachedWithItsMonths() throws Exception
    {
        TrafficHistoryRequest request = new TrafficHistoryRequest();
        request.setUserId(MDN);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        String last = new SimpleDateFormat("yyyy-MM").format(c.getTime());
        // last is the previous month; the start goes five months further back, so start to last
        // spans six months in yyyy-MM.
        c.add(Calendar.MONTH, -5);
        request.setStartTime(new SimpleDateFormat("yyyy-MM").format(c.getTime()));
        request.setEndTime(last);
        DataCache cache = DataCache.getInstance(app);
        assertNull(cached(cache, 0, request, null));
        final TrafficHistoryResponse[] got = new TrafficHistoryResponse[1];
        cache.getTrafficHistory(request, new DataCache.CacheCallback()
        {
            @Override
            public void OnCacheObject(Object obj)
            {
                got[0] = (TrafficHistoryResponse) obj;
            }
        });
        await(new Condition()
        {
            public boolean done()
            {
                return null != got[0];
            }
        });
        List<MonthUsage> months = got[0].getTrafficList();
        assertEquals(6, months.size());
        // After the two adds, c holds the start month, so the list's first entry is that month
        // (1-based) and the list runs oldest first.
        assertEquals(c.get(Calendar.MONTH) + 1, months.get(0).getMonth());
        assertEquals(500 * (long) MB, months.get(5).getTotal());
        // saved (MonthUsage is Serializable) and replayed at once on the next call
        TrafficHistoryResponse again = (TrafficHistoryResponse) cached(cache, 0, request, null);
        assertEquals(months.get(5).getUsed(), again.getTrafficList().get(5).getUsed());
    }

    @Test
    public void monthlyReportIsCachedUnderItsMonth() throws Exception
    {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        // The monthly report uses yyyyMM, unlike the yyyy-MM of the history, and the same string
        // is both the request month and the month passed to the cache.
        String month = new SimpleDateFormat("yyyyMM").format(c.getTime());
        TrafficReportsRequest request = new TrafficReportsRequest();
        request.setMdn(MDN);
        request.setMonth(month);
        DataCache cache = DataCache.getInstance(app);
        assertNull(cached(cache, 1, request, month));
        final TrafficReportsResponse[] got = new TrafficReportsResponse[1];
        cache.getTrafficMonthlyReport(request, new DataCache.CacheCallback()
        {
            @Override
            public void OnCacheObject(Object obj)
            {
                got[0] = (TrafficReportsResponse) obj;
            }
        }, month);
        await(new Condition()
        {
            public boolean done()
            {
                return null != got[0];
            }
        });
        TrafficInfo traffic = got[0].getTrafficInfo();
        assertEquals(500 * (long) MB, traffic.getAmount());
        // Amount minus used equals remain minus exceeded, which ties the four traffic figures
        // together.
        assertEquals(traffic.getAmount() - traffic.getUsed(), traffic.getRemain() - traffic.getExceeded());
        assertEquals(3800, got[0].getFeeInfo().getFeeItemList().get(0).getFee());
        TrafficReportsResponse again = (TrafficReportsResponse) cached(cache, 1, request, month);
        assertEquals(traffic.getUsed(), again.getTrafficInfo().getUsed());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void boltonOrderAddsToTheMonthAndNeedsBinding() throws Exception
    {
        // the product list as BoltonActivity gets it; a network product is ordered by its target number
        final Object[] packages = new Object[1];
        DataCache.getInstance(app).getProductInfo(new ProductPackageRequest(), new DataCache.CacheCallback()
        {
            @Override
            public void OnCacheObject(Object obj)
            {
                packages[0] = obj;
            }
        });
        await(new Condition()
        {
            public boolean done()
            {
                return null != packages[0];
            }
        });
        ProductInfo product = ((List<ProductPackage>) packages[0]).get(0).getProductList().get(0);
        assertEquals(1, product.getOrderChannel());
        BoltonOrderRequest order = new BoltonOrderRequest();
        order.setAppUserId(MDN);
        order.setProductId(product.getTargetNum());
        order.setCarrierAuth(0);
        BaseResponse refused = call(order);
        assertTrue(refused instanceof BoltonOrderResponse);
        // With carrierAuth 0 the order is refused with CODE_AUTH_FAILED, and the reply still has
        // the BoltonOrderResponse type.
        assertEquals(ApiConstants.CODE_AUTH_FAILED, refused.getErrorCode());
        assertNotNull(refused.getErrorMsg());

        order.setCarrierAuth(1);
        BoltonOrderResponse done = (BoltonOrderResponse) call(order);
        assertEquals(0, done.getErrorCode());
        assertTrue(done.getOrderContent().contains(product.getProductName()));
        // With carrierAuth 1 the order goes through, and the plan amount read back is 600 MB.
        assertEquals(600 * MB, ((DataResponse) call(query(MDN))).getDataAmount(), 1f);
    }

    @Test
    public void profileRoundTripThroughUserInfoManager() throws Exception
    {
        UserInfoManager manager = new UserInfoManager(app);
        Bitmap portrait = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // Each UserInfoManager call reports on the handler under its own what, with the result
        // code in arg1.
        manager.setPortrait(portrait, handler);
        assertEquals(UserInfoManager.RESULT_SUCCESS, awaitMessage(UserInfoManager.MSG_PORTRAIT).arg1);
        manager.setNickName("新昵称", handler);
        assertEquals(UserInfoManager.RESULT_SUCCESS, awaitMessage(UserInfoManager.MSG_NICKNAME).arg1);

        // The nickname is cleared and the cached portrait replaced by a 1×1 bitmap, so the
        // nickname and the 8 px wide portrait seen afterwards must come back through
        // getUserAttribute.
        config.setUserNickName("");
        DataCache.getInstance(app).setPortrait(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        manager.getUserAttribute(handler);
        assertEquals(UserInfoManager.RESULT_SUCCESS, awaitMessage(UserInfoManager.MSG_USER_ATTRIBUTE).arg1);
        // the zero points added along come back as the total, in obj
        assertEquals(120L, awaitMessage(UserInfoManager.MSG_POINTS).obj);
        assertEquals("新昵称", manager.getNickName());
        assertEquals(8, manager.getPortrait().getWidth());
        assertEquals("爱旅行,爱拍照", config.getUserCharacters());
    }

    /** J20: the eraser figures (cached, then answered from the cache at once) and added points. */
    @Test
    public void eraserInfoIsCachedAndAddedPointsComeBackAsTheNewTotal() throws Exception
    {
        // got[0] is filled by the first request once the server answers. got[1] is filled by the
        // second request, and the assert straight after that call shows it was answered from the
        // cache before getEraserInfo returned.
        final Object[] got = new Object[2];
        DataCache.getInstance(app).getEraserInfo(new DataCache.CacheCallback()
        {
            @Override
            public void OnCacheObject(Object obj)
            {
                got[0] = obj;
            }
        });
        await(new Condition()
        {
            public boolean done()
            {
                return got[0] != null;
            }
        });
        // The points come back as a string inside a map.
        assertEquals("2600", ((Map<?, ?>) got[0]).get("points"));
        DataCache.getInstance(app).getEraserInfo(new DataCache.CacheCallback()
        {
            @Override
            public void OnCacheObject(Object obj)
            {
                got[1] = obj;
            }
        });
        assertEquals(got[0], got[1]);

        // Adding 30 to 120 gives a new total of 150, handed back in obj as a Long and also saved
        // to config as the string "150".
        new UserInfoManager(app).addPoints(handler, 30);
        Message m = awaitMessage(UserInfoManager.MSG_POINTS);
        assertEquals(UserInfoManager.RESULT_SUCCESS, m.arg1);
        assertEquals(150L, m.obj);
        assertEquals("150", config.getUserPoints());
    }

    @Test
    public void eraserInfoOfAnUnknownUserGivesNull() throws Exception
    {
        config.setUserMDN(IMSI, "10000000000");
        final boolean[] called = new boolean[1];
        // With an unknown number the callback still runs, with null, and the wait ends only once
        // it has.
        DataCache.getInstance(app).getEraserInfo(new DataCache.CacheCallback()
        {
            @Override
            public void OnCacheObject(Object obj)
            {
                assertNull(obj);
                called[0] = true;
            }
        });
        await(new Condition()
        {
            public boolean done()
            {
                return called[0];
            }
        });
    }

    @Test
    public void noServerGivesAfterNull() throws Exception
    {
        // The server is stopped before any call: callMapp still calls after(), with null, and
        // requestAccountData sends what 1001 with a null obj.
        MappServer.stop();
        assertNull(call(query(MDN)));
        BusinessHandler.getInstance().requestAccountData(app, handler);
        assertNull(awaitMessage(1001).obj);
    }
}
