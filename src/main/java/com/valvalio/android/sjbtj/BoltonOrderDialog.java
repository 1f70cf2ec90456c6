/*
 * Drives ordering of an add-on product: it validates the product, shows a confirm or auto-order
 * prompt, and on acceptance either sends an order SMS or calls a network order service, depending
 * on the product's order channel. The shared confirmListener runs the order, records it in the
 * user config and logs an event. Network callbacks re-enable the optional commit button and show
 * the result. A successful network order starts a five-minute delayed data check that runs on
 * checkHandler. The caller may set the commit button and work listener before the user accepts so
 * the callbacks can reach them.
 */
package com.valvalio.android.sjbtj;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

import com.valvalio.android.sjbtj.ui.DensityUtil;

import unnamed.AppPrefs;
import unnamed.AppUtils;
import unnamed.Analytics;
import unnamed.BaseResponse;
import unnamed.BoltonOrderRequest;
import unnamed.BoltonOrderResponse;
import unnamed.BusinessHandler;
import unnamed.DebugLog;
import unnamed.EventLogger;
import unnamed.NetUtils;
import unnamed.PointsExchangeRequest;
import unnamed.PointsExchangeResponse;
import unnamed.ProductInfo;
import unnamed.ResponseCallback;
import unnamed.SimInfo;
import unnamed.UserConfig;

public class BoltonOrderDialog {
    /**
     * MODE_CONFIRM and MODE_DIRECT share the value 1, so both take the confirm branch in
     * showDialogOrderBoltonPackage; any other value shows no dialog.
     */
    public static final int MODE_AUTO_ORDER = 0;
    public static final int MODE_CONFIRM = 1;
    public static final int MODE_DIRECT = 1;

    /**
     * Used twice: as the delay before the post-order check (300 s × 1000 = 300000 ms), and as the
     * age, in seconds, that the last data update must pass before checkHandler runs a new check.
     */
    private static final long CHECK_INTERVAL_SECONDS = 300L;

    /**
     * Product type that selects the points-exchange texts and request instead of the traffic ones.
     */
    private static final int PRODUCT_TYPE_POINTS = 6;
    /**
     * Created lazily on the first confirm click, then reused.
     */
    private SharedPreferences sendStatusPrefs;

    private Button commitButton;
    private Context context;

    private int mode;

    private ProductInfo productInfo;

    private UserConfig simManager;

    /**
     * Used as the accept button of both prompts. Channel 0 sends an SMS, channel 1 calls the
     * network service, and any other channel sends nothing. The order record and the event log are
     * still written in every case.
     */
    private DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Disabled so the order cannot be sent twice; only the network callbacks turn it back
            // on.
            if (commitButton != null)
                commitButton.setEnabled(false);
            int orderChannel = productInfo.getOrderChannel();

            String commandString = productInfo.getProductCommand();

            if (orderChannel == 0) {
                if (PRODUCT_TYPE_POINTS == productInfo.getProductType()) {
                    String msgPoint = context.getString(R.string.bolt_order_sms_points_for_traffic);
                    AppUtils.sendOrderSms(context, productInfo
                            .getTargetNum(), commandString, true, msgPoint);
                }else{
                    String msgTraffic = context.getString(R.string.bolt_order_sms_traffic);
                    AppUtils.sendOrderSms(context, productInfo
                            .getTargetNum(), commandString, true, msgTraffic);
                }

            } else if (1 == orderChannel) {
                if (PRODUCT_TYPE_POINTS == productInfo.getProductType()) {
                    orderPointsBolton();
                } else {
                    orderTrafficBolton();
                }
            }
            //保存定单信息
            String infosString = productInfo.getProductId() + "," + "1" + "," + System.currentTimeMillis() + ";";
            simManager.appendBoltonOrderInfo(infosString);

            if (sendStatusPrefs == null)
                sendStatusPrefs = context.getSharedPreferences("isSendPackOK", Context.MODE_PRIVATE);
            // An unset flag reads as "", which never contains the success marker, so no message is
            // posted.
            String sendSMSFlag = sendStatusPrefs.getString("SEND_SMS_FLAG", "");
            if (null != resultHandler && sendSMSFlag.contains(",发送成功!") == true) {
                // Tells the caller, with what 1 after five seconds, that the order SMS was
                // reported sent; skipped when no handler was given.
                resultHandler.sendEmptyMessageDelayed(1, 5000);
            }

            String event = String.format(context.getString(R.string.event_log_order_product),
                    productInfo.getProductName());
            new EventLogger(context).logEvent(3, event,
                    null);
        }

    };

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so the
     * object must be built on a thread with a Looper, such as the main thread.
     */
    Handler checkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long lastestUpdateTime = 0L;

            try {
                int currentSim = simManager.getCurrentSim();
                // Time of the last data update recorded for the SIM now in use.
                lastestUpdateTime = AppPrefs.getInstance(context).getGPRS_UPDATE_TIME(currentSim);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // Age in seconds. For example, an update 120 s ago gives 120 and no check, while one
            // 400 s ago gives 400 and a check.
            long diff = (System.currentTimeMillis() - lastestUpdateTime) / 1000;

            if (diff > CHECK_INTERVAL_SECONDS) {
                BusinessHandler.getInstance().checkData(context, null);
            }
        }
    };

    private Handler resultHandler;

    private WorkListener workListener;

    /**
     * Stores its arguments without checking them. A null productInfo is only reported later, by
     * showDialogOrderBoltonPackage. resultHandler may be null.
     */
    public BoltonOrderDialog(Context context, ProductInfo productInfo, int mode, Handler resultHandler) {
        this.context = context;
        this.simManager = UserConfig.getInstance(context);

        this.productInfo = productInfo;
        this.mode = mode;
        this.resultHandler = resultHandler;
    }

    /**
     * Orders a points-for-traffic exchange for the MDN of the current SIM. The request reuses
     * productInfo fields: the target number becomes "promoid" and the command becomes "condid".
     */
    private void orderPointsBolton() {
        String loadingBoltingInfo = context.getString(R.string.bolt_loading_points_buying);
        DensityUtil.showToast(context, loadingBoltingInfo);
        int currentSim = simManager.getCurrentSim();
        String imsi = SimInfo.getInstance(context).imsis[currentSim];

        String acceptMdn = simManager.getUserMDN(imsi);
        // An unknown MDN is sent as an empty string rather than null.
        if (acceptMdn == null)
            acceptMdn = "";

        PointsExchangeRequest req = new PointsExchangeRequest();
        req.setMdn(acceptMdn);
        req.setOperators(simManager.readSimOperatorCode(imsi));
        req.setProvince(simManager.readSimProvinceCode(imsi));

        String promoid = productInfo.getTargetNum();
        String condid = productInfo.getProductCommand();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("promoid", promoid);
        paramsMap.put("condid", condid);
        req.setParams(paramsMap);

        BusinessHandler.getInstance().callMapp(req, new ResponseCallback() {
            @Override
            public void before() {
            }

            @Override
            public void after(BaseResponse response) {
                // Runs on every response, including a null one, so the button is available again
                // for a retry.
                if (commitButton != null)
                    commitButton.setEnabled(true);

                String dialogText;
                String titleString;
                // A null response only shows a network-error toast, with no dialog and no check
                // scheduled.
                if (response == null) {
                    DensityUtil.showToast(context, context.getString(R.string.net_error));
                } else {
                    String btnOkString = context.getString(R.string.button_ok);
                    if (response.getErrorCode() == 0) {
                        // The cast assumes a zero error code always comes with a
                        // PointsExchangeResponse.
                        PointsExchangeResponse pointsRes = (PointsExchangeResponse) response;
                        dialogText = String.format("订单号:%s\n%s", pointsRes.getOrderId(),
                                pointsRes.getOrderContent());
                        titleString = context.getString(R.string.bolt_dialog_title_order_ok);

                        // 开启自动统计
                        scheduleTrafficCheck();

                        String event = String.format(context.getString(R.string.event_log_order_product),
                                productInfo.getProductName(), productInfo.getProductVolume(),
                                productInfo.getProductPrice());
                        new EventLogger(context).logEvent(3, event, null);

                        // Only the points path notifies the work listener; the traffic path does
                        // not.
                        if (workListener != null)
                            workListener.onWorkEnd();

                    } else {
                        dialogText = response.getErrorMsg();
                        titleString = context.getString(R.string.bolt_dialog_title_order_info);
                    }
                    DensityUtil.showYesNoAlertDialog(context, titleString, dialogText, btnOkString, null, null, null);
                }
            }
        });
    }

    /**
     * Orders a traffic add-on for the current SIM's MDN. The product's target number is sent as
     * the product id, and null values become empty strings.
     */
    private void orderTrafficBolton() {
        String loadingBoltingInfo = context.getString(R.string.bolt_loading_buying);
        DensityUtil.showToast(context, loadingBoltingInfo);

        int currentSim = simManager.getCurrentSim();
        String imsi = SimInfo.getInstance(context).imsis[currentSim];

        String acceptMdn = simManager.getUserMDN(imsi);
        if (acceptMdn == null) {
            acceptMdn = "";
        }

        String targetNum = productInfo.getTargetNum();
        if (targetNum == null) {
            targetNum = "";
        }

        BoltonOrderRequest req = new BoltonOrderRequest();
        req.setAppUserId(acceptMdn);
        req.setProductId(targetNum);

        int authInt = 0;
        // Carrier authorisation is sent as 1 when the user is bound and 0 otherwise.
        if (true == BusinessHandler.isUserBind(context)) {
            authInt = 1;
        }

        req.setCarrierAuth(authInt);
        req.setOperators(simManager.readSimOperatorCode(imsi));
        req.setProvince(simManager.readSimProvinceCode(imsi));

        BusinessHandler.getInstance().callMapp(req, new ResponseCallback() {
            @Override
            public void before() {
            }

            @Override
            public void after(BaseResponse response) {
                if (commitButton != null) {
                    commitButton.setEnabled(true);
                }

                String dialogText;
                String titleString;
                if (response == null) {
                    DensityUtil.showToast(context, context.getString(R.string.net_error));
                } else {
                    String btnOkString = context.getString(R.string.button_ok);

                    // Success shows the order id and content, schedules the delayed data check and
                    // logs the order. Any other code shows the service's error message under an
                    // info title.
                    if (response.getErrorCode() == 0) {
                        BoltonOrderResponse trafficRes = (BoltonOrderResponse) response;
                        dialogText = String.format("订单号:%s\n%s", trafficRes.getOrderId(),
                                trafficRes.getOrderContent());
                        titleString = context.getString(R.string.bolt_dialog_title_order_ok);

                        String event = String.format(context.getString(R.string.event_log_order_product),
                                productInfo.getProductName(), productInfo.getProductVolume(),
                                productInfo.getProductPrice());
                        EventLogger logger = new EventLogger(context);

                        scheduleTrafficCheck();
                        logger.logEvent(3, event, null);

                    } else {
                        dialogText = response.getErrorMsg();
                        titleString = context.getString(R.string.bolt_dialog_title_order_info);
                    }
                    DensityUtil.showYesNoAlertDialog(context, titleString, dialogText, btnOkString, null, null, null);
                }
            }
        });
    }

    /**
     * Entry point. It stops with a toast when there is no product or the target number is null or
     * empty, because both order channels need that number.
     */
    public void showDialogOrderBoltonPackage() {
        if (productInfo == null) {
            DensityUtil.showToast(context, context
                    .getString(R.string.bolt_error_no_order_package));
            return;
        }
        if (productInfo.getTargetNum() == null || productInfo.getTargetNum().length() == 0) {
            DensityUtil.showToast(context, context
                    .getString(R.string.bolt_error_no_order_target_num));
            return;
        }

        switch (mode) {
            case MODE_AUTO_ORDER:
                showAutoOrderDialog();
                break;
            case MODE_CONFIRM:
                showConfirmDialog();
                break;
        }
    }

    /**
     * The dialog text depends on whether network ordering is supported. If not, it uses the SMS
     * text whatever the product type; if so, it picks the points or traffic text using the product
     * name.
     */
    private void showConfirmDialog() {
        String messageString = null;
        if (true == BusinessHandler.orderSupported) {
            if (productInfo.getProductType() == PRODUCT_TYPE_POINTS) {
                messageString = String.format(
                        context.getString(R.string.bolt_order_bind_dialog_message_point),
                        productInfo.getProductName());
            } else {
                messageString = String.format(
                        context.getString(R.string.bolt_order_bind_dialog_message),
                        productInfo.getProductName());
            }
        } else {
            messageString = context.getString(R.string.bolt_order_sms_dialog_message);
        }

        String btnOk = context.getString(R.string.button_ok);
        String btnCancel = context.getString(R.string.button_cancel);

        // Only OK runs confirmListener; Cancel has no listener.
        DensityUtil.showYesNoAlertDialog(context, context.getString(R.string.notification_title),
                messageString, btnOk, btnCancel, confirmListener, null);

        Analytics.onEnvent(context, "event_clickOrderFlow");
    }

    /**
     * Auto-order prompt showing the product volume and price, e.g. "500MB 10". When network
     * ordering is unsupported, the SMS text is added after "。".
     */
    private void showAutoOrderDialog() {
        String tempstr = String.format(context
                .getString(R.string.notification_auto_order_bolton_dialog_message),
                productInfo.getProductVolume() + " " + productInfo.getProductPrice());
        String messageString = null;
        if (true != BusinessHandler.orderSupported) {
            messageString = tempstr + "。" + context.getString(R.string.bolt_order_sms_dialog_message);
        } else {
            messageString = tempstr;
        }

        DialogInterface.OnClickListener middleOnClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                try {
                    // The middle button turns mobile data off. Any failure is logged and swallowed
                    // so the click does not crash.
                    NetUtils.setMobileDataEnabled(context, false);
                } catch (Exception e) {
                    DebugLog.printThrowable(e);
                }
            }
        };

        String btnRenewOrder = context
                .getString(R.string.notification_button_renew_order);
        String btnDisconnetion = context.getString(R.string.notification_button_disconnection);
        String btnKnown = context.getString(R.string.notification_button_know);

        String titleString = context.getString(R.string.notification_title);

        // With auto-disconnect on, a three-button dialog offers renew, disconnect or dismiss.
        // Otherwise only renew or dismiss is offered.
        boolean isAutoDisconnect = simManager.readFunctionSwitch("PROTECT_AUTO_DISCONNECT");

        if (isAutoDisconnect) {
            DensityUtil.showAlertDialog(context, titleString, messageString,
                    btnRenewOrder, confirmListener,
                    btnDisconnetion, middleOnClick,
                    btnKnown, null);
        } else {
            DensityUtil.showYesNoAlertDialog(context, titleString, messageString, btnRenewOrder, btnKnown,
                    confirmListener, null);
        }

        Analytics.onEnvent(context, "event_clickOrderFlow");
    }

    /**
     * Shows a toast, then waits the check interval on a new thread before posting to checkHandler.
     * The interval check therefore runs on checkHandler's Looper thread, not on the sleeping
     * thread.
     */
    private void scheduleTrafficCheck() {
        DensityUtil.showToast(context, context.getString(R.string.sms_checker_affter_buy_ok));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(CHECK_INTERVAL_SECONDS * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Message msg = checkHandler.obtainMessage();
                checkHandler.sendMessage(msg);
            }
        });

        t.start();
    }

    /**
     * Optional. When set, the button is disabled during a confirmed order and re-enabled when a
     * network response arrives.
     */
    public void setCommitButton(Button boltonCommitButton) {
        this.commitButton = boltonCommitButton;
    }

    /**
     * Optional listener, notified only after a successful points exchange.
     */
    public void setWorkListener(WorkListener listener) {
        this.workListener = listener;
    }
}
