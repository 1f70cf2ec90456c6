/*
 * Lets the user type a phone number and, on confirm, saves it as the MDN of the current SIM and
 * marks that SIM bound. Both values are stored in UserConfig under the SIM's IMSI. The title bar's
 * back button and the confirm button share one click handler.
 */
package com.valvalio.android.sjbtj;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.valvalio.android.sjbtj.ui.DensityUtil;

import unnamed.SimInfo;
import unnamed.UserConfig;

/**
 * Stand-in for the carrier's sign-in (account binding) service, which cannot be had: the user
 * enters the phone number; confirming stores it as the current SIM's MDN and marks the SIM bound.
 * An empty number is refused.
 */
public class BindActivity extends Activity implements View.OnClickListener {

	private EditText phoneEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind);
		DensityUtil.commondTitleBarConfiguration(this, getString(R.string.bind_title),
				R.drawable.button_back_selector, 0, this, null);
		phoneEdit = (EditText) findViewById(R.id.et_bind_phone);
		findViewById(R.id.bt_bind_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The only other view wired to this listener is the title bar button set up in onCreate,
		// so any other id just closes the page.
		if (v.getId() != R.id.bt_bind_confirm) {
			finish();
			return;
		}
		String number = phoneEdit.getText().toString().trim();
		if (TextUtils.isEmpty(number)) {
			DensityUtil.showToast(this, getString(R.string.bind_empty_number));
			return;
		}
		UserConfig userConfig = UserConfig.getInstance(this);
		// The current SIM index picks the IMSI from SimInfo. Both writes are keyed by that IMSI,
		// so choosing another SIM later reads a separate record.
		String imsi = SimInfo.getInstance(this).imsis[userConfig.getCurrentSim()];
		userConfig.setUserMDN(imsi, number);
		userConfig.setUserBind(imsi, true);
		DensityUtil.showToast(this, getString(R.string.bind_done));
		finish();
	}
}
