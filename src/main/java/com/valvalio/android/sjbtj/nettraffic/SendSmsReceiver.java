/*
 * Runs a repeating traffic-check cycle driven by broadcasts and a one-shot alarm. Every broadcast
 * first takes the shared wake lock held in WakeLockHelper. Config-change and send-message actions
 * are passed on to NetTrafficService. The cancel action removes the pending alarm and releases the
 * lock. scheduleAlarm replaces any pending alarm with one at the next send slot for the configured
 * frequency, and that alarm fires ACTION_SEND_MESSAGE back into this receiver.
 */
package com.valvalio.android.sjbtj.nettraffic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Date;

import unnamed.DebugLog;
import unnamed.UserConfig;

/**
 * It is used to send sms to check the traffic of the current use.
 * 
 */
public class SendSmsReceiver extends BroadcastReceiver {
    private final static String TAG = "SendSmsReceiver";

    private static final long ONE_DAY_MILLIS = AlarmManager.INTERVAL_DAY;

    public final static String ACTION_USER_CONFIG_CHANGE = "intent.action.userconfigchange.correct";
    /**
     * Also the action of the alarm PendingIntent, so a fired alarm re-enters onReceive and is
     * forwarded to the service.
     */
    public final static String ACTION_SEND_MESSAGE = "intent.action.sendmessage";
    public final static String ACTION_SEND_MESSAGE_CANCEL = "intent.action.sendmessage.cancel";

    /**
     * Acquires the wake lock, then forwards config-change and send-message
     * actions to {@link NetTrafficService}; the cancel action cancels the
     * alarm and releases the wake lock.
     * 
     * @param context the context
     * @param intent the intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Taken for every action, including unrecognised ones; WakeLockHelper keeps at most one
        // lock, so repeated broadcasts do not stack.
        WakeLockHelper.acquireWakeLock(context);
        
        handleAction(context, intent);
    }

    private void handleAction(Context context, Intent intent) {
        final String action = intent.getAction();
        if (ACTION_USER_CONFIG_CHANGE.equals(action)
                || ACTION_SEND_MESSAGE.equals(action)) {
            // The service is started with the same action, so it can tell a config change from a
            // scheduled send.
            Intent it = new Intent(context, NetTrafficService.class);
            it.setAction(action);
            context.startService(it);
        } else if (ACTION_SEND_MESSAGE_CANCEL.equals(action)) {
            cancelAlarm(context);
            
            // Frees the lock taken at the top of onReceive; of the actions here, only cancel
            // releases it.
            WakeLockHelper.releaseWakeLock();
        }
    }
    
    private static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // Cancel matches a PendingIntent built the same way (same component, action and request
        // code 0), so it removes any alarm set by scheduleAlarm.
        alarmManager.cancel(createAlarmIntent(context));
    }
    
    static void scheduleAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // Clearing first keeps at most one alarm pending. If the computed time is not in the
        // future (0 after an exception, or an unknown frequency), no new alarm is set and the
        // cycle stops.
        alarmManager.cancel(createAlarmIntent(context));
        
        UserConfig config = UserConfig.getInstance(context);
        long when = computeNextAlarmTime(config);
        if(when > System.currentTimeMillis()) {
            DebugLog.debug(TAG, "message send");
            alarmManager.set(AlarmManager.RTC_WAKEUP, when,
                    createAlarmIntent(context));
        }
    }
    
    /**
     * 根据用户设定的校正频率计算下一次发送时间。
     * 
     * @param config
     * @return
     */
    private static long computeNextAlarmTime(UserConfig config) {
        long nextAlarmTime = 0L;
        try {
            int freq = config.readAutoCorrectFrequency();
            Date d = new Date();
            int hour;
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            // The hour is read before the minutes are zeroed. The chosen slot is the first slot
            // hour strictly after the current hour. With freq 101 at 14:30 the result is 21:00
            // today; at 09:00 it is also 21:00, because 9 > 9 is false; at 21:05 it is 09:00
            // tomorrow.
            hour = cal.get(Calendar.HOUR_OF_DAY);
            
            cal.set(Calendar.MINUTE, 0);// 起始发送时间00
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Slots by frequency are as follows. 100 gives 21:00. 101 gives 09:00 and 21:00. 102
            // gives 03, 09, 15 and 21. 103 gives every four hours from 01. Any other value leaves
            // the current hour with zeroed minutes, e.g. 14:00 at 14:30, which is not after now,
            // so no alarm follows.
            if (100 == freq) {
                
                if(21 > hour) {
                    cal.set(Calendar.HOUR_OF_DAY, 21);//起始发送时间21
                } else {
                    // Adding to DATE rolls the month and year over when needed.
                    cal.add(Calendar.DATE, 1);// 发送第2天21:00
                    cal.set(Calendar.HOUR_OF_DAY, 21);//起始发送时间21
                }
            } else if (101 == freq) {
                
                if(9 > hour) {
                    cal.set(Calendar.HOUR_OF_DAY, 9);//起始发送时间09
                } else if(21 > hour) {
                    cal.set(Calendar.HOUR_OF_DAY, 21);//起始发送时间21
                } else {// 发送第2天09:00
                    cal.add(Calendar.DATE, 1); 
                    cal.set(Calendar.HOUR_OF_DAY, 9);//起始发送时间09
                }
                
            } else if (102 == freq) {
                
                if(3 > hour) {
                    cal.set(Calendar.HOUR_OF_DAY, 3);//起始发送时间3
                } else if(9 > hour) {
                    cal.set(Calendar.HOUR_OF_DAY, 9);//起始发送时间09
                } else if(15 > hour) {
                    cal.set(Calendar.HOUR_OF_DAY, 15);//起始发送时间15
                } else if(21 > hour) {
                    cal.set(Calendar.HOUR_OF_DAY, 21);//起始发送时间21
                } else {// 发送第2天03:00
                    cal.add(Calendar.DATE, 1); 
                    cal.set(Calendar.HOUR_OF_DAY, 3);//起始发送时间03
                }
                
            }  else if (103 == freq) {
                
                if(1 > hour) {
                    cal.set(Calendar.HOUR_OF_DAY, 1);//起始发送时间01
                } else if(5 > hour) {
                    cal.set(Calendar.HOUR_OF_DAY, 5);//起始发送时间05
                } else if(9 > hour) {
                    cal.set(Calendar.HOUR_OF_DAY, 9);//起始发送时间09
                } else if(13 > hour) {
                    cal.set(Calendar.HOUR_OF_DAY, 13);//起始发送时间13
                } else if(17 > hour) {
                    cal.set(Calendar.HOUR_OF_DAY, 17);//起始发送时间17
                } else if(21 > hour) {
                    cal.set(Calendar.HOUR_OF_DAY, 21);//起始发送时间21
                } else {// 发送第2天01:00
                    cal.add(Calendar.DATE, 1); 
                    cal.set(Calendar.HOUR_OF_DAY, 1);//起始发送时间01
                }
            } 
            
            nextAlarmTime = cal.getTimeInMillis();
            DebugLog.debug(TAG,"next alarm at: " + cal.toString());
        }catch(Exception e){
        	DebugLog.printThrowable(e);
        }
        
        return nextAlarmTime;
    }
    
    private static PendingIntent createAlarmIntent(Context context) {
        Intent intent = new Intent(context.getApplicationContext(),
                SendSmsReceiver.class);
        intent.setAction(ACTION_SEND_MESSAGE);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent identity on every
        // call, which cancel relies on.
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
