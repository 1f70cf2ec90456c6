/*
 * Handles a failed SMS-parse broadcast carrying a mode and a traffic value. If this month's total
 * for the current SIM is nonzero, it rewrites the total at once. If the total is zero, it opens
 * SmsParseResultActivity when the app is in the foreground, and otherwise saves the mode and value
 * to AppPrefs. Instance fields carry state from onReceive into the save helpers.
 */
package com.valvalio.android.sjbtj.nettraffic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valvalio.android.sjbtj.SmsParseResultActivity;
import com.valvalio.android.sjbtj.nettraffic.settings.SettingPreferences;

import unnamed.AppPrefs;
import unnamed.AppUtils;
import unnamed.UserConfig;

public class SmsParseResultReceiver extends BroadcastReceiver {
	int mode;
	long value;
	Context context;
	SettingPreferences preferences; 
	@Override
	public void onReceive(Context cont, Intent intent){
		String action = intent.getAction();
		// 1.满足条件-发送对应解析结果至SmsParseResultActivity 并通过该activity跳转对应主页面更新ui
		// 2.不在需要用户交互的情况下-直接更改流量-发送Boardcast进行ui跟新
		this.context = cont;
		if("com.smack.sjb.show_notification_updateui.fail".equals(action)){
			//初始化设置
			mode = intent.getIntExtra("SMS_UPDATEUI_MODE",-1);
			// The float extra is truncated, e.g. 12.7 becomes 12.
			value = (long)intent.getFloatExtra("SMS_UPDATEUI_VALUE",0);
			preferences = SettingPreferences.getPrefereces(context);
			final int simId = UserConfig.getInstance(context).getCurrentSim();
			long trafficThisMonth = preferences.getTrafficTotalThisMonth(simId);
			//是否在前台运行
			boolean foreground = AppUtils.isRunningForeground(cont);
			// Both branches save when the total is nonzero; foreground only matters when the total
			// is zero.
			if(foreground){
				 if(trafficThisMonth != 0){
					 //保存流量使用
					 saveTrafficUsage();
				}else{
					//跳转activity进行校正
					launchResultActivity();
				}
			}else{
				//不在前台运行-直接剪流量更新ui
				if(trafficThisMonth != 0){
					saveTrafficUsage();
				}else{
					//存储解析结果
					saveGprsSettings();
				}
			}
		}
	}
	/**
	 * 保存短信解析结果配置
	 */
	private void saveGprsSettings(){
		AppPrefs.getInstance(context).setGprsReceiverSetMode(mode);
		AppPrefs.getInstance(context).setGprsReceiverSetValue(value);
	}
	/**
	 * 弹出activity 进入流量结果页面
	 */
	private void launchResultActivity(){
        Intent intent = new Intent(context,SmsParseResultActivity.class);
        intent.putExtra("SMS_UPDATEUI_MODE",mode);
        intent.putExtra("SMS_UPDATEUI_VALUE",value);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
	}
	/**
	 * SmsParseResultActivity确认后 同样保存流量使用量 并刷新ui
	 */
	public void saveTrafficUsage(Context cont, int mode, long value){
		// The fields are set before delegating because the private overload reads them rather than
		// parameters.
		this.context = cont;
		this.mode = mode;
		this.value = value;
		preferences = SettingPreferences.getPrefereces(cont);
		saveTrafficUsage();
	}
	/**
	 * 保存流量使用量 并刷新ui
	 */
	private void saveTrafficUsage(){
		final int simId = UserConfig.getInstance(context).getCurrentSim();
		long totalNum = preferences.getTrafficTotalThisMonth(simId);
		long targetTotalNum = 0;
		// Mode 2 sets an absolute total. Mode 3 subtracts, e.g. 500 - 120 = 380. Any other mode
		// stores 0.
		if(mode==2){
			targetTotalNum = value;
		}else if(mode==3){
			targetTotalNum = totalNum - value;
		}
		preferences.putTrafficSumTotalThisMonth(targetTotalNum,simId);

		//存储更新时间
		AppPrefs.getInstance(context).setGPRS_UPDATE_TIME(simId, System.currentTimeMillis());
		sendBroadUICast(context);
	}
	/**
	 * ui更新 通知栏通知
	 * @param context
	 */
	public void sendBroadUICast(Context context){
		Intent intent = new Intent();
		intent.setAction(NetTrafficService.ACTION_SHOW_NOTIFICATION_UPDATE_UI);
		// Overwrites the mode field with 1, which is the value carried by the UI-update broadcast.
		mode = 1;
		intent.putExtra("SMS_UPDATEUI_MODE", mode);
		context.sendBroadcast(intent);
	}
}
