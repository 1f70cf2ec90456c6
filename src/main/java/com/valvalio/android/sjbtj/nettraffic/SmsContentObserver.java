/*
 * Reacts to SMS store changes by reading the newest inbox row, skipping rows already handled or
 * dated before the observer started. A message from the current SIM's operator number is parsed
 * with the first volume template for its area in band 0, but only while no TrafficChecker run is
 * busy. A used figure is preferred over a remaining one, and the result goes out as a broadcast.
 * Any failure in the query or the parse is logged and that change is dropped.
 */
package com.valvalio.android.sjbtj.nettraffic;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.util.List;

import unnamed.DataItem;
import unnamed.DebugLog;
import unnamed.SimInfo;
import unnamed.UserConfig;

/**
 * Watches the SMS store. When the newest inbox message comes from the current SIM's carrier number
 * and no check is running, it is parsed with the area's volume template and the figure is sent to
 * SmsParseResultReceiver: mode 2 with the used volume, or mode 3 with the remaining volume when
 * only that is known.
 */
public class SmsContentObserver extends ContentObserver {
    private static final String TAG = "SmsContentObserver";
    private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");
    private static final String ACTION_PARSE_RESULT = "com.smack.sjb.show_notification_updateui.fail";

    private Context context;
    // One message changes the store several times: each inbox message is handled once, and only
    // messages received since the observer started.
    private long lastSmsId = -1;
    /**
     * Messages dated before this moment are ignored even when they are the newest; the SMS date
     * column is in epoch milliseconds like this value.
     */
    private long startTime = System.currentTimeMillis();

    public SmsContentObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(SMS_INBOX,
                    new String[] { "_id", "address", "body", "date" }, null, null, "date desc");
            // Sorting by date descending puts the newest message in the first row, and the id
            // check drops the repeated onChange calls for the same message.
            if (null != cursor && cursor.moveToFirst() && lastSmsId != cursor.getLong(0)
                    && startTime <= cursor.getLong(3)) {
                // The id is recorded before parsing, so a message whose parse throws is not tried
                // again on the next change.
                lastSmsId = cursor.getLong(0);
                onIncomingSms(cursor.getString(1), cursor.getString(2));
            }
        } catch (Exception e) {
            DebugLog.printThrowable(e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    private void onIncomingSms(String address, String body) {
        UserConfig userConfig = UserConfig.getInstance(context);
        String imsi = SimInfo.getInstance(context).imsis[userConfig.getCurrentSim()];
        String operator = userConfig.readSimOperatorCode(imsi);
        // A missing card, an unknown operator code, or a row without address or body ends here.
        if (null == address || null == body || null == operator || 0 == operator.length()) {
            return;
        }
        // The +86 country prefix is cut, so +86123456 is compared as 123456 against the operator
        // code.
        if (address.startsWith("+86")) {
            address = address.substring(3);
        }
        // A running check reads its replies itself (TrafficChecker's receiver).
        if (!address.startsWith(operator) || TrafficChecker.getInstance(context).isCheckerBusy()) {
            return;
        }

        // The area key is the operator code followed by the province code, the same form that
        // SmsTemplateManager looks up.
        String area = operator + userConfig.readSimProvinceCode(imsi);
        SmsTemplateManager templates = SmsTemplateManager.getInstance(context);
        List<String> commands = templates.getSmsCommand(area, "0", TrafficChecker.TYPE_VOLUME);
        // An area with no band-0 volume command has no template to match against.
        if (commands.isEmpty()) {
            return;
        }
        // The template id is the one mapped to the first command, so only that command's regex is
        // tried on the message.
        String templateId = templates.getSmsTemplates(area, "0", TrafficChecker.TYPE_VOLUME)
                .get(commands.get(0));
        List<DataItem> items = SmsParser.parseVolume(templates.getRegex(templateId), body);
        if (null == items) {
            return;
        }

        DataItem item = items.get(0);
        Intent intent = new Intent(ACTION_PARSE_RESULT);
        // items.get(0) is the type-0 item, where Float.MAX_VALUE marks a figure the reply lacked.
        // A reply giving only the remaining volume sends mode 3 with that byte count, and one
        // giving neither figure sends nothing.
        if (Float.MAX_VALUE != item.getDataUsed()) {
            intent.putExtra("SMS_UPDATEUI_MODE", 2);
            intent.putExtra("SMS_UPDATEUI_VALUE", item.getDataUsed());
        } else if (Float.MAX_VALUE != item.getDataRemain()) {
            intent.putExtra("SMS_UPDATEUI_MODE", 3);
            intent.putExtra("SMS_UPDATEUI_VALUE", item.getDataRemain());
        } else {
            return;
        }
        DebugLog.debug(TAG, "parsed carrier sms, mode " + intent.getIntExtra("SMS_UPDATEUI_MODE", 0));
        context.sendBroadcast(intent);
    }
}
