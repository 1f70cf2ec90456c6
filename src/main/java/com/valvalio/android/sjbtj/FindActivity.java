/*
 * Shows the plain-page layout under the common title bar. The title comes from the
 * INTENT_FIND_TOP_TITLE extra when the caller sets one, and from the find_title string otherwise.
 * The bar's back button finishes the page.
 */
package com.valvalio.android.sjbtj;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.valvalio.android.sjbtj.ui.DensityUtil;

/**
 * Plain page: the find page; a caller may give its title (INTENT_FIND_TOP_TITLE). The common title bar; back closes it.
 */
public class FindActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plain_page);
		String title = getIntent().getStringExtra("INTENT_FIND_TOP_TITLE");
		if (title == null) {
			title = getString(R.string.find_title);
		}
		DensityUtil.commondTitleBarConfiguration(this, title, R.drawable.button_back_selector, 0, this, null);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
