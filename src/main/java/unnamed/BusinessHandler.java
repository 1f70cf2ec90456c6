/*
 * Singleton that talks to the server and holds app-wide switches. callMapp runs the callback's
 * before on the main thread, posts on a new worker thread, then hands the response, or null on any
 * failure, to after on the main thread. post builds the JSON body, signs it, adds the query and
 * sends it with HttpURLConnection, then maps the reply to a class by interface name. The static
 * switches are set once, by the constructor, from UserConfig.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvalio.android.sjbtj.R;
import com.valvalio.android.sjbtj.nettraffic.TrafficChecker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The gateway to the server: posts a request as JSON to the address in the setting
 * mapp.general.server.addr, signed after ApiConstants.SIGN_PARAMS_FORMAT, and reads the reply
 * into the response class whose interface name is the request's method. Also holds the
 * app-wide flags from the settings, the two fonts and the check and account entry points.
 */
public class BusinessHandler
{
    private static final String TAG = "BusinessHandler";

    /** Every response class, found by its interface name. */
    private static final Class<?>[] RESPONSES = { AcctStatResponse.class, AddPointsResponse.class,
            BoltonOrderResponse.class, ConfigResponse.class, DataExchangeResponse.class,
            DataResponse.class, PointsExchangeResponse.class, PointsResponse.class,
            ProductPackageResponse.class, TrafficHistoryResponse.class, TrafficReportsResponse.class,
            UpdateUserAttrResponse.class };

    /**
     * The static switches are filled by the constructor; when no application context was found,
     * they keep their false defaults.
     */
    public static boolean orderSupported;

    public static boolean isDualSim;

    public static boolean bindEnabled;

    public static boolean correctDataSupported;

    public static boolean debugSwitch;

    private static BusinessHandler instance;

    public boolean accountEnabled;

    public Typeface fontLowvetica;

    public Typeface fontDefendTraffic;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reading any static switch loads the class, and this block then runs the constructor that
     * fills them. No field declared above has an initializer that would run later and overwrite
     * what the constructor sets.
     */
    static
    {
        getInstance();
    }

    /**
     * synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized BusinessHandler getInstance()
    {
        if (null == instance)
            instance = new BusinessHandler();
        return instance;
    }

    private BusinessHandler()
    {
        Context context = appContext();
        // Without an application context the object has no fonts, accountEnabled stays false and
        // the static switches stay false.
        if (null == context)
            return;
        UserConfig userConfig = UserConfig.getInstance(context);
        orderSupported = userConfig.readFunctionSwitch(AppConstants.API_ORDER);
        bindEnabled = userConfig.readFunctionSwitch(AppConstants.API_BIND_CARRIER);
        correctDataSupported = userConfig.readFunctionSwitch(AppConstants.API_CORRECT_DATA);
        accountEnabled = userConfig.readFunctionSwitch(AppConstants.API_QUERY_ACC_STAT);
        debugSwitch = userConfig.readFunctionSwitch("DEBUG");
        // More than one SIM slot reported by SimInfo counts as dual SIM.
        isDualSim = SimInfo.getInstance(context).slots.length > 1;
        // A font that cannot be loaded is left null, so code that uses these typefaces must allow
        // for null.
        fontLowvetica = loadFont(context, "fonts/DejaVuSans-ExtraLight.ttf");
        fontDefendTraffic = loadFont(context, "fonts/DejaVuSansMono-Bold.ttf");
    }

    /**
     * getInstance() takes no context, so the application is asked for it.
     */
    private static Context appContext()
    {
        try
        {
            // getInstance takes no context, so the current application is fetched by a reflective
            // call; any failure is logged and gives null.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        }
        catch (Exception e)
        {
            DebugLog.printThrowable(e);
            return null;
        }
    }

    private static Typeface loadFont(Context context, String path)
    {
        try
        {
            return Typeface.createFromAsset(context.getAssets(), path);
        }
        catch (Exception e)
        {
            DebugLog.printThrowable(e);
            return null;
        }
    }

    public static boolean isUserBind(Context context)
    {
        UserConfig userConfig = UserConfig.getInstance(context);
        // The bound check uses the IMSI of the SIM currently chosen in UserConfig; that index must
        // lie within SimInfo's imsis array.
        return userConfig.isUserBind(SimInfo.getInstance(context).imsis[userConfig.getCurrentSim()]);
    }

    public void callMapp(BaseRequest request, ResponseCallback callback)
    {
        callMappWithParam(request, callback, null);
    }

    /**
     * As callMapp, with the portrait (if any) sent in the body as base64 PNG under "portrait".
     */
    public void callMappWithParam(final BaseRequest request, final ResponseCallback callback,
            final Bitmap portrait)
    {
        // before is posted to the same main handler that later receives after. Because the worker
        // starts only after this post, before always runs first.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.before();
            }
        });
        // Each call starts its own thread with no queue or limit, so concurrent calls may finish
        // in any order.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                BaseResponse response = null;
                try
                {
                    // Any exception, whether from the network or from parsing, leaves the response
                    // null, so after must accept null.
                    response = post(request, portrait);
                }
                catch (Exception e)
                {
                    DebugLog.printThrowable(e);
                }
                final BaseResponse result = response;
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.after(result);
                    }
                });
            }
        }).start();
    }

    private BaseResponse post(BaseRequest request, Bitmap portrait) throws Exception
    {
        // When no application context is found, getPackageName throws below and the call ends with
        // a null response.
        Context context = appContext();
        String method = request.getMethod();
        String body = JsonUtil.requestMessage(request);
        if (null != portrait)
        {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value has no effect; the image goes into the JSON as
            // base64 with no line breaks.
            portrait.compress(Bitmap.CompressFormat.PNG, 100, png);
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            json.addProperty("portrait", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
            body = json.toString();
        }
        String appId = context.getPackageName();
        String version = AppConstants.VERSION_NAME;
        String timestamp = String.valueOf(System.currentTimeMillis());
        // String.valueOf turns a null ANDROID_ID into the text null, so signing and encoding
        // always get a value.
        String uuId = String.valueOf(Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));
        // The signature covers the final body, so the portrait must be added before signing or the
        // server's check would fail.
        String sign = sign(appId, version, method, timestamp, uuId, body);
        // timestamp and sign are passed unencoded, since digits and hex need no escaping. The
        // language is sent but is not part of the signature.
        String query = String.format(ApiConstants.SIGN_PARAMS_FORMAT, encode(appId), encode(version),
                encode(method), timestamp, encode(uuId), sign, encode(Locale.getDefault().getLanguage()));
        String address = UserConfig.getInstance(context).getServerAddr();
        DebugLog.debug(TAG, "call " + method + " at " + address);

        // The query is joined with & when the configured address already has a query, and with ?
        // otherwise.
        HttpURLConnection conn = (HttpURLConnection) new URL(address
                + (address.contains("?") ? "&" : "?") + query).openConnection();
        try
        {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Status 400 and above is read from the error stream, so a server error JSON is still
            // parsed. A null error stream ends in a null response.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream; the > 0 test also stops on 0, which a blocking
            // stream does not return for a non-empty buffer.
            for (int n; (n = in.read(buffer)) > 0;)
                reply.write(buffer, 0, n);
            in.close();
            String text = reply.toString("UTF-8");
            BaseResponse response = JsonUtil.responseMessage(text, responseType(method));
            // Only config replies carry a portrait. It is decoded from base64 into a Bitmap and
            // stays null if BitmapFactory cannot decode the bytes.
            if (response instanceof ConfigResponse)
            {
                JsonObject json = JsonParser.parseString(text).getAsJsonObject();
                if (json.has("portrait"))
                {
                    byte[] bytes = Base64.decode(json.get("portrait").getAsString(), Base64.DEFAULT);
                    ((ConfigResponse) response).portrait = BitmapFactory.decodeByteArray(bytes, 0,
                            bytes.length);
                }
            }
            return response;
        }
        finally
        {
            // disconnect runs on every path, exceptions included.
            conn.disconnect();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends BaseResponse> responseType(String method) throws Exception
    {
        for (Class<?> type : RESPONSES)
        {
            // Each call builds a fresh instance of each candidate just to read the name its
            // constructor sets. The first match wins, and no match gives BaseResponse.
            if (method.equals(((BaseResponse) type.newInstance()).getInterfaceName()))
                return (Class<? extends BaseResponse>) type;
        }
        return BaseResponse.class;
    }

    private static String encode(String value) throws Exception
    {
        // Form encoding turns spaces into + rather than %20.
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * MD5 (hex) of the other query values and the body, as the server checks it.
     */
    static String sign(String appId, String version, String method, String timestamp, String uuId,
            String body) throws Exception
    {
        // The values are joined with no separators, in this fixed order, and the server must join
        // them the same way. %02x prints a negative byte as its unsigned two hex digits, for
        // example -1 as ff, giving 32 lower-case characters.
        byte[] digest = MessageDigest.getInstance("MD5").digest(
                (appId + version + method + timestamp + uuId + body).getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Starts a calibration of the current SIM: through the server for a bound user when the
     * server supports it, else by SMS. Returns TrafficChecker.CheckListener.SUCCESS when it
     * started, BUSY or FAILED otherwise; the outcome goes to the listener.
     */
    public int checkData(Context context, TrafficChecker.CheckListener listener)
    {
        UserConfig userConfig = UserConfig.getInstance(context);
        int simId = userConfig.getCurrentSim();
        String imsi = SimInfo.getInstance(context).imsis[simId];
        String operator = userConfig.readSimOperatorCode(imsi);
        String province = userConfig.readSimProvinceCode(imsi);
        TrafficChecker checker = TrafficChecker.getInstance(context);
        // The server route is used only when the current SIM's user is bound and the correct-data
        // switch is on; otherwise the SMS route is used. Both routes ask for a volume check.
        if (isUserBind(context) && correctDataSupported)
            return checker.checkViaBoss(context, userConfig.getUserMDN(imsi), operator, province,
                    TrafficChecker.TYPE_VOLUME, simId, listener);
        return checker.checkViaSms(context, operator, province, TrafficChecker.TYPE_VOLUME, simId,
                listener);
    }

    /**
     * Posts what 1000 with the AcctStatResponse (cached or fresh) to the handler, or what 1001.
     */
    public void requestAccountData(Context context, final Handler handler)
    {
        DataCache.getInstance(context).getTrafficCost(new DataCache.CacheCallback()
        {
            @Override
            public void OnCacheObject(Object obj)
            {
                // what is 1000 exactly when the cache callback hands back an object, which is
                // passed on uncast. Otherwise it is 1001 with a null obj.
                Message msg = handler.obtainMessage(null != obj ? 1000 : 1001, obj);
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * The label of the last calibration time of the current SIM.
     */
    public String getCorrectionTimeString(Context context)
    {
        int simId = UserConfig.getInstance(context).getCurrentSim();
        long time = AppPrefs.getInstance(context).getGPRS_UPDATE_TIME(simId);
        // Zero means no calibration time is stored for this SIM, which gets its own label.
        // Otherwise the time is shown as MM-dd HH:mm in the device's zone and locale.
        if (0 == time)
            return context.getString(R.string.correction_time_none);
        return context.getString(R.string.correction_time,
                new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(time)));
    }
}
