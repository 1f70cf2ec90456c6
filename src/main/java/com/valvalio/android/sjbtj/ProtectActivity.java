/*
 * Shows the plain-page layout under the common title bar, titled for traffic protection. The bar's
 * back button is wired to onClick, which finishes the page.
 */
package com.valvalio.android.sjbtj;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.valvalio.android.sjbtj.ui.DensityUtil;

/**
 * Plain page: the traffic protection page. The common title bar; back closes it.
 */
public class ProtectActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plain_page);
		DensityUtil.commondTitleBarConfiguration(this, getString(R.string.protect_title), R.drawable.button_back_selector, 0, this, null);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
