/*
 * Caches server results and local data as serialized files and hands them to callers through
 * CacheCallback. Most getters load the stored object, deliver it at once if found, then send a
 * request through BusinessHandler.callMapp and overwrite the file when the reply has CODE_SUCCESS;
 * the fresh result reaches the callback only when nothing came from cache, otherwise it only
 * updates the file for the next call. Several keys join the current SIM's IMSI, picked by
 * UserConfig.getCurrentSim, with a file-name constant. All file access goes through saveData and
 * loadData, which use Java object streams and log their own errors.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class DataCache
{
    private static DataCache instance;

    /**
     * Creates the instance on the first call under the class lock and returns it on every later
     * call, ignoring the new context, so the first caller's context is the one used for all file
     * access.
     */
    public static synchronized DataCache getInstance(Context context)
    {
        if (null == instance)
            instance = new DataCache(context);
        return instance;
    }

    /**
     * Public, so code can also build separate instances outside the singleton; each uses the
     * context it is given for UserConfig, SimInfo and AppUtils calls.
     */
    public DataCache(Context context)
    {
        this.context = context;
    }

    // 查询产品与套餐
    @SuppressWarnings("unchecked")
    public void getProductInfo(ProductPackageRequest request, final CacheCallback callBack)
    {
        // Cache then network for the current SIM's product packages; the key is the IMSI plus
        // PRODUCT_PACKAGE_FILE, e.g. IMSI "abc" gives "abc_ProductPackage2.data". An exception
        // before the request, such as a ClassCastException from stored data of another type, is
        // only logged and the callback gets nothing.
        try
        {
            // 使用双SIM卡信息
            final UserConfig userConfig = UserConfig.getInstance(context);
            final int simId = userConfig.getCurrentSim();
            final String imsi = SimInfo.getInstance(context).imsis[simId];
            final String key = String.format("%s_%s", imsi, PRODUCT_PACKAGE_FILE);

            // 1.先回调缓存数据，再执行请求动作
            List<ProductPackage> productInfo = (List<ProductPackage>)loadData(key);
            // Stays true unless a cached list was handed to a non-null callback; it is copied into
            // a final variable so the anonymous callback below can read it.
            boolean callbackNeeded = true;
            // 1.1加载到数据则回调
            if (null != productInfo)
            {
                if (null != callBack)
                {
                    callbackNeeded = false;
                    callBack.OnCacheObject(productInfo);
                }
            }

            // 2.请求服务器数据并更新缓存
            final boolean finalCallbackNeeded = callbackNeeded;
            // after() runs when the call completes; before() is left empty.
            BusinessHandler.getInstance().callMapp(request, new ResponseCallback()
            {
                @Override
                public void before()
                {
                }
                @Override
                public void after(BaseResponse response)
                {
                    try
                    {
                    	// A response of another type makes this cast throw; the catch below then
                    	// delivers null if the callback is still owed a value.
                    	ProductPackageResponse productResponse = response != null ? (ProductPackageResponse) response
								: null;
						if (null != productResponse) {
							if (ApiConstants.CODE_SUCCESS == productResponse
									.getErrorCode()) {
								List<ProductPackage> productInfoResp = productResponse
										.getProductPackageList();
								if (productInfoResp != null
										&& productInfoResp.size() > 0) {
									// Only a non-empty list is saved, so a reply with no packages
									// leaves the previous cache in place.
									saveData(key,productInfoResp);
									String versionDate = productResponse.getVersionDate();
									if(!TextUtils.isEmpty(versionDate)){
										// The version date is stored only together with a saved
										// list, and only when it is not empty.
										userConfig.saveVersionDate2(versionDate);
									}
									if (true == finalCallbackNeeded
											&& null != callBack) {
										callBack.OnCacheObject(productInfoResp);
									}
								} else {
									DebugLog.error(getClass().getName(),
											"no product and package cache found!");
									if (true == finalCallbackNeeded
											&& null != callBack) {
										callBack.OnCacheObject(null);
									}
								}
							} else {
								if (true == finalCallbackNeeded && null != callBack) {
									callBack.OnCacheObject(null);
								}
							}
						} else {
							if (true == finalCallbackNeeded && null != callBack) {
								callBack.OnCacheObject(null);
							}
						}
                    }
                    catch (Exception e)
                    {
                        DebugLog.printThrowable(e);
                        if (true == finalCallbackNeeded && null != callBack)
                        {
                            callBack.OnCacheObject(null);
                            return;
                        }
                    }
                }
            });
        }
        catch (Exception e)
        {
            DebugLog.printThrowable(e);
        }
    }

    /**
     * Same cache-then-network flow for one month's report, keyed by MONTH_REPORT_KEY_PREFIX plus
     * the month argument, e.g. month "m1" gives "month_ReportKey_m1"; the key does not include the
     * SIM.
     */
    public void getTrafficMonthlyReport(TrafficReportsRequest request, final CacheCallback callBack, String month)
    {
        try
        {
            final String key = MONTH_REPORT_KEY_PREFIX.concat(month);

            // 1.先回调缓存数据，再执行请求动作
            TrafficReportsResponse reportsResponse = (TrafficReportsResponse)loadData(key);
            boolean callbackNeeded = true;
            // 1.1加载到数据则回调

            if (null != reportsResponse)
            {
                if (null != callBack)
                {
                    callbackNeeded = false;
                    callBack.OnCacheObject(reportsResponse);
                }
            }

            // 2.请求服务器数据并更新缓存
            final boolean finalCallbackNeeded = callbackNeeded;
            BusinessHandler.getInstance().callMapp(request, new ResponseCallback()
            {
                @Override
                public void before()
                {
                }
                @Override
                public void after(BaseResponse response)
                {
                    try
                    {
						TrafficReportsResponse reportsResponse = response != null ? (TrafficReportsResponse) response
								: null;
						if (null != reportsResponse) {
							if (ApiConstants.CODE_SUCCESS == reportsResponse
									.getErrorCode()) {
								// The saved key is rebuilt from the month the server reports, not
								// from the month argument, so it is the file a later call for that
								// month reads; a null month makes concat throw, and the catch
								// delivers null.
								String key = MONTH_REPORT_KEY_PREFIX
										.concat(reportsResponse.getMonth());
								saveData(key, reportsResponse);

								if (true == finalCallbackNeeded && null != callBack) {
									callBack.OnCacheObject(reportsResponse);
								}
							} else {

								if (true == finalCallbackNeeded && null != callBack) {
									callBack.OnCacheObject(null);
								}
							}
						} else {

							if (true == finalCallbackNeeded && null != callBack) {
								callBack.OnCacheObject(null);
							}

						}
                    }
                    catch (Exception e)
                    {
                        DebugLog.printThrowable(e);
                        if (true == finalCallbackNeeded && null != callBack)
                        {
                            callBack.OnCacheObject(null);
                        }
                        return;
                    }
                }
            });
        }
        catch (Exception e)
        {
            DebugLog.printThrowable(e);
        }
    }
    
    /**
     * Fetches account statistics for the current SIM, cached per SIM slot rather than per IMSI. A
     * request is sent only when more than TRAFFIC_COST_SYNC_INTERVAL ms have passed since that
     * slot's last successful sync; inside the interval the cached object, or null when there is
     * none, is the only result. An exception here logs and delivers null, even when a cached value
     * was already delivered.
     */
    public void getTrafficCost(final CacheCallback callBack)
    {
        try
        {
            // 使用双SIM卡信息
            final UserConfig userConfig = UserConfig.getInstance(context);
            final int simId = userConfig.getCurrentSim();
            final long lastSyncTime = userConfig.getLastCostSyncTime(simId);
            final SimInfo simInfo = SimInfo.getInstance(context);
            final String imsi = simInfo.imsis[simId];
            // Key is the file constant plus the SIM index, e.g. slot 1 gives "TrafficCost.data_1".
            final String key2 = String.format("%s_%d", TRAFFIC_COST_FILE, simId);
            // The MDN stored for this IMSI becomes the request's user id.
            final String mdn = userConfig.getUserMDN(imsi);
            
            // 1.先回调缓存数据，再执行请求动作
            Object obj = loadData(key2);
            boolean callbackNeeded = true;
            // 1.1加载到数据则回调

            if (null != obj)
            {
                if (null != callBack)
                {
                    callbackNeeded = false;
                    callBack.OnCacheObject(obj);
                }
            }
            
            // 增加时间判断，5分钟内不重复同步
            if (TRAFFIC_COST_SYNC_INTERVAL < (System.currentTimeMillis() - lastSyncTime))
            {
                // 2.请求服务器数据并更新缓存
                final AccountDataRequest request = new AccountDataRequest();
                // Reached only when the last sync is more than 300000 ms old, e.g. 6 minutes ago
                // is 360000 ms; a stored time later than the current clock gives a negative
                // difference, so no request is sent.
                request.setUserId(mdn);
                request.setProvince(userConfig.readSimProvinceCode(imsi));
                request.setOperators(userConfig.readSimOperatorCode(imsi));

                final boolean finalCallbackNeeded = callbackNeeded;
                BusinessHandler.getInstance().callMapp(request, new ResponseCallback()
                {
                    @Override
                    public void before()
                    {
                    }

                    @Override
                    public void after(BaseResponse response)
                    {
						AcctStatResponse queryAcctStatResponse = response != null ? (AcctStatResponse) response
								: null;
						if (null != queryAcctStatResponse) {
							if (ApiConstants.CODE_SUCCESS == queryAcctStatResponse
									.getErrorCode()) {
								
								String key2 = String.format("%s_%d",
										TRAFFIC_COST_FILE, simId);

								// The sync time is recorded only after a successful reply, so a
								// failed reply lets the next call retry at once.
								saveData(key2, queryAcctStatResponse);

								// 设置数据同步时间
								userConfig.setLastCostSyncTime(simId,
										System.currentTimeMillis());

								if (true == finalCallbackNeeded
										&& null != callBack) {
									callBack.OnCacheObject(queryAcctStatResponse);
								}

							} else {
								if (true == finalCallbackNeeded && null != callBack) {
									callBack.OnCacheObject(null);
								}
							}
						} else {
							if (true == finalCallbackNeeded && null != callBack) {
								callBack.OnCacheObject(null);
							}
						}
                    }
                });
            } else {
                // Inside the interval with nothing cached: deliver null so the caller still gets
                // an answer.
                if (true == callbackNeeded && null != callBack)
                {
                    callBack.OnCacheObject(null);
                }
            }
        }
        catch (Exception e)
        {
        	 DebugLog.printThrowable(e);		
             if (null != callBack)
             {
                 callBack.OnCacheObject(null);
             }
        }
    }
    

    /**
     * Synchronous: the stored flow items for the current SIM's IMSI, or null when none load, go
     * straight to the callback, and no request is made.
     */
    public void getFlowData(final CacheCallback callBack)
    {
        try
        {
            // 使用双SIM卡信息
            final UserConfig userConfig = UserConfig.getInstance(context);
            final int simId = userConfig.getCurrentSim();
            final String imsi = SimInfo.getInstance(context).imsis[simId];
            final String key = String.format("%s_%s", imsi,FLOW_DATA_FILE);

            List<DataItem> items = (List<DataItem>)loadData(key);

            if (null != callBack)
            {
                callBack.OnCacheObject(items);
            }

        }
        catch (Exception e)
        {
            DebugLog.printThrowable(e);
        }
    }

    /**
     * Stores the items under the IMSI of the given slot, which need not be the current SIM; a
     * simId outside the imsis array is logged and nothing is saved.
     */
    public void setFlowData(List<DataItem> items, int simId)
    {
        try
        {
            final String imsi = SimInfo.getInstance(context).imsis[simId];

            final String key = String.format("%s_%s", imsi, FLOW_DATA_FILE);

            saveData(key, items);
        }
        catch (Exception e)
        {
            DebugLog.printThrowable(e);
        }
    }

    /**
     * 清除产品套餐缓存
     */
    public void cleanCacheProductInfo()
    {
        // Clears without deleting: null is serialized under the current SIM's key, so loadData
        // returns null and the next getProductInfo gets its data only from the server.
        UserConfig userConfig = UserConfig.getInstance(context);
        int simId = userConfig.getCurrentSim();
        String imsi = SimInfo.getInstance(context).imsis[simId];
        String key = String.format("%s_%s", imsi, PRODUCT_PACKAGE_FILE);
        // The stored version date is reset to a fixed early value together with the cache.
        UserConfig.getInstance(context).saveVersionDate2("1900-01-01 00:00:00");
        saveData(key, null);
    }
    
    /**
     * Returns the current SIM's stored portrait, or null when no bytes are stored, because the
     * null array then throws inside the try; decodeByteArray also returns null for bytes it cannot
     * decode.
     */
    public Bitmap getPortrait()
    {
        Bitmap bitmap = null;
        try
        {
            final UserConfig userConfig = UserConfig.getInstance(context);
            final int simId = userConfig.getCurrentSim();
            final String imsi = SimInfo.getInstance(context).imsis[simId];
            final String key = String.format("%s_%s", imsi, PORTRAIT_FILE);
            byte[] bytes = (byte[])loadData(key);
            bitmap = BitmapFactory.decodeByteArray(bytes,0,bytes.length); 
        }
        catch (Exception e)
        {
            DebugLog.printThrowable(e);
        }
        return bitmap;
    }
    
    public void setPortrait(Bitmap bitmap)
    {
        try
        {
            final UserConfig userConfig = UserConfig.getInstance(context);
            final int simId = userConfig.getCurrentSim();
            final String imsi = SimInfo.getInstance(context).imsis[simId];
            final String key = String.format("%s_%s", imsi, PORTRAIT_FILE);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();  
            // Compressed as PNG, for which the quality value is ignored, so getPortrait can decode
            // the stored bytes; a null bitmap throws and nothing is saved.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            saveData(key, baos.toByteArray());
        }
        catch (Exception e)
        {
            DebugLog.printThrowable(e);
        }
    }

	/**
	 * Cache then network for eraser info. The file name is the key itself, so one copy is shared
	 * by every SIM, while the request uses the current SIM's app user id. A null response makes
	 * getErrorCode throw, and the catch delivers null if the callback is still owed a value.
	 */
	public void getEraserInfo(final CacheCallback callBack) {
		try {
			Map<String, String> params = (Map<String, String>) loadData(ERASER_INFO_FILE);
			boolean callbackNeeded = true;

			if (null != params) {
				if (null != callBack) {
					callbackNeeded = false;
					callBack.OnCacheObject(params);
				}
			}

			// 请求服务器
			final UserConfig userConfig = UserConfig.getInstance(context);
			final int simId = userConfig.getCurrentSim();
			final String uid = userConfig.readAppUserId(simId);
			EraserInfoRequest request = new EraserInfoRequest();
			request.setUid(uid);
			final boolean finalCallbackNeeded = callbackNeeded;
			BusinessHandler.getInstance().callMapp(request,
					new ResponseCallback() {
						@Override
						public void before() {
						}

						@Override
						public void after(BaseResponse response) {
							try {
								if (ApiConstants.CODE_SUCCESS == response
										.getErrorCode()) {
									Map<String, String> params = ((DataExchangeResponse) response)
											.getParams();
									// Only a non-empty map is saved; otherwise the old file stays.
									if (params != null && params.size() > 0) {
										saveData(ERASER_INFO_FILE, params);

										if (finalCallbackNeeded && null != callBack) {
											callBack.OnCacheObject(params);
										}
									} else {
										DebugLog.error(getClass().getName(),
												"no eraser info found!");
										if (finalCallbackNeeded && null != callBack) {
											callBack.OnCacheObject(null);
										}
									}
								} else {
									if (finalCallbackNeeded && null != callBack) {
										callBack.OnCacheObject(null);
									}
								}
							} catch (Exception e) {
								DebugLog.printThrowable(e);
								if (finalCallbackNeeded && null != callBack) {
									callBack.OnCacheObject(null);
								}
							}
						}
					});

		} catch (Exception e) {
			DebugLog.printThrowable(e);
		}
	}

    /**
     * Cache then network for traffic history, keyed by the current SIM's IMSI plus
     * TRAFFIC_HISTORY_FILE; the caller builds and passes the request.
     */
    public void getTrafficHistory(TrafficHistoryRequest request, final CacheCallback callBack)
    {
        try
        {
            // 使用双SIM卡信息
            final UserConfig userConfig = UserConfig.getInstance(context);
            final int simId = userConfig.getCurrentSim();
            final String imsi = SimInfo.getInstance(context).imsis[simId];
            final String key = String.format("%s_%s",imsi, TRAFFIC_HISTORY_FILE);

            // 1.先回调缓存数据，再执行请求动作
            TrafficHistoryResponse historyResponse = (TrafficHistoryResponse)loadData(key);
            boolean callbackNeeded = true;
            // 1.1加载到数据则回调

            if (null != historyResponse)
            {
                if (null != callBack)
                {
                    callbackNeeded = false;
                    callBack.OnCacheObject(historyResponse);
                }
            }

            // 2.请求服务器数据并更新缓存
            final boolean finalCallbackNeeded = callbackNeeded;
            BusinessHandler.getInstance().callMapp(request, new ResponseCallback()
            {
                @Override
                public void before()
                {
                }

                @Override
                public void after(BaseResponse response)
                {
                    try
                    {
						TrafficHistoryResponse historyResponse = response != null ? (TrafficHistoryResponse) response
								: null;
						if (null != historyResponse) {
							if (ApiConstants.CODE_SUCCESS == historyResponse
									.getErrorCode()) {
								// Saved under the key computed before the request, so a SIM switch
								// during the call still writes to the first SIM's file.
								saveData(key, historyResponse);

								if (true == finalCallbackNeeded
										&& null != callBack) {
									callBack.OnCacheObject(historyResponse);
								}

							} else {
								DebugLog.error(getClass().getName(),
										"no traffic history cache found!");
								if (true == finalCallbackNeeded
										&& null != callBack) {

									callBack.OnCacheObject(null);

								}
							}
						} else {

							if (true == finalCallbackNeeded && null != callBack) {

								callBack.OnCacheObject(null);

							}

						}
                    }
                    catch (Exception e)
                    {
                        DebugLog.printThrowable(e);
                        if (true == finalCallbackNeeded && null != callBack)
                        {
                            callBack.OnCacheObject(null);
                            return;
                        }
                    }

                }
            });

        }
        catch (Exception e)
        {
            DebugLog.printThrowable(e);
        }
    }

    /**
     * Serializes obj in memory first and only then replaces the file, so an object that cannot be
     * serialized throws before the delete and the old file survives; exceptions are logged, not
     * rethrown.
     */
    private void saveData(String fileName, Object obj)
    {
        try
        {
            // The 1 MB initial size is only a starting buffer; it grows for larger objects.
            ByteArrayOutputStream boutput = new ByteArrayOutputStream(1024 * 1024);
            ObjectOutputStream output = new ObjectOutputStream(new BufferedOutputStream(boutput));

            output.writeObject(obj);
            // Flush before toByteArray, because the BufferedOutputStream would otherwise keep the
            // end of the stream and the saved bytes would be cut short.
            output.flush();
            byte[] bytes = boutput.toByteArray();

            output.close();
            AppUtils.deleteWithProject(context, fileName);
            AppUtils.writeData2Project(context, fileName, bytes);
        }
        catch (Exception e)
        {
            DebugLog.printThrowable(e);
        }
    }

    /**
     * Returns the deserialized object, or null on any exception such as a missing file or bytes
     * that do not deserialize; callers read null as no cache. A stored null also comes back as
     * null.
     */
    private Object loadData(String fileName)
    {
        Object obj = null;
        try
        {
            byte[] buffer = AppUtils.readData2Project(context, fileName);

            ObjectInputStream input = new ObjectInputStream(new BufferedInputStream(new ByteArrayInputStream(buffer)));
            obj = input.readObject();
            input.close();
        }
        catch (Exception e)
        {
            DebugLog.printThrowable(e);
        }

        return obj;
    }
    
    



    /**
     * Set by the constructor and used for every UserConfig, SimInfo and AppUtils call.
     */
    private Context context;

    /**
     * Receives the cached or fetched object, or null; callers cast it to the type the producing
     * method stores.
     */
    public static interface CacheCallback
    {
        public void OnCacheObject(Object obj);
    }

    public static final String TRAFFIC_COST_FILE = "TrafficCost.data";
    public static final String TRAFFIC_HISTORY_FILE = "TrafficHistory.data";
    public static final String PRODUCT_PACKAGE_FILE = "ProductPackage2.data";
    /**
     * Joined with a month string to form the key of that month's report.
     */
    public static final String MONTH_REPORT_KEY_PREFIX = "month_ReportKey_";
    public static final String FLOW_DATA_FILE = "FlowData.data";

    // 当前头像
    public static final String PORTRAIT_FILE = "portrait.data";
    
    // Eraser
    public static final String ERASER_INFO_FILE = "eraserinfo.data";

    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    public static final long TRAFFIC_COST_SYNC_INTERVAL = 5 * 60 * 1000;
}
