/*
 * Starts NetTrafficService as a started service, opens MainActivity and finishes at once, so back
 * from the main screen does not return to this screen.
 */
package com.valvalio.android.sjbtj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valvalio.android.sjbtj.nettraffic.NetTrafficService;

/**
 * The launcher: starts the traffic service and opens the main screen.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, NetTrafficService.class));
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
