/*
 * Receives incoming-SMS broadcasts, joins the message parts into one body under the first part's
 * sender, and re-broadcasts the message inside this app's package when the sender contains one of
 * a fixed set of numbers. The forwarded intent carries the body, receive time and address under
 * AppConstants keys, which NetTrafficService's action receiver reads when its SMS switch is on.
 */
package com.valvalio.android.sjbtj.nettraffic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import unnamed.AppConstants;
import unnamed.DebugLog;

public class SMSreceiveandmask extends BroadcastReceiver {
	Context appContext;
	private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	
	@Override
	public void onReceive(Context context, Intent intent) {

		DebugLog.debug(getClass().getName(), "SMSreceiveandmask got broadcast");
		appContext = context;
		String action = intent.getAction();

		if (SMS_RECEIVED_ACTION.equals(action)) {
			
			DebugLog.debug(getClass().getName(), "SMSreceiveandmask got incoming sms");
			StringBuilder smsBuilder = new StringBuilder();
			StringBuilder addressBuilder = new StringBuilder();
			Bundle bundle = intent.getExtras();
			// sender numbers whose messages are forwarded to the service
			String[] preNumbers = {
				"10086",
				"10010",
				"10001",
				"1065507714002033",
				"106905502033",
				"106903355502033"
			};
			if (bundle != null) {
				Object[] pdus = null;
				try {
					// pdus holds one raw PDU per part of a multipart message; when it is missing
					// or empty, handling ends.
					pdus = (Object[]) bundle.get("pdus");
					if (pdus == null || pdus.length < 1)return;
					// construct SmsMessage
					SmsMessage[] newMsg = new SmsMessage[pdus.length];
					for (int i = 0; i < pdus.length; i++) {
						newMsg[i] = SmsMessage .createFromPdu((byte[]) pdus[i]);
					}

					for (SmsMessage current : newMsg) {
						// Bodies are appended in PDU order to rebuild the full text.
						smsBuilder.append(current.getDisplayMessageBody());
						// the parts of one message share one sender
						if (0 == addressBuilder.length()) {
							addressBuilder.append(current.getDisplayOriginatingAddress());
						}
					}
					String address = addressBuilder.toString();
					String smsBody = smsBuilder.toString();
					// Drops the first three characters when the address contains +86, e.g.
					// +8610086 becomes 10086.
					if (address != null && address.contains("+86")) {
						address = address.substring(3);
					}
					if (!TextUtils.isEmpty(smsBody)) {
							for (int j=0;j<preNumbers.length;j++) {
									if(!TextUtils.isEmpty(address)){
									  // Substring match, so an address containing a listed number
									  // anywhere qualifies, e.g. 1008611 matches 10086.
									  if (address.indexOf(preNumbers[j]) != -1) {
										Intent forward = new Intent();
										forward.setAction(AppConstants.ACTION_INCOMING_SMS);
										forward.putExtra(AppConstants.EXTRA_SMS_DATA, smsBody); 
										// The time is when this receiver ran, not the message's
										// own timestamp.
										forward.putExtra(AppConstants.EXTRA_TIME, System.currentTimeMillis());
										forward.putExtra(AppConstants.EXTRA_ADDRESS, address);
										// only this app's receivers get the message
										forward.setPackage(context.getPackageName());
										context.sendBroadcast(forward);
									  }
									}
							}
					}

				} catch (Exception e) {
					DebugLog.printThrowable(e);
				}
			}
			}
	}
	
	
}
