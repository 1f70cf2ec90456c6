/*
 * Lists the bolton products offered for the current SIM and opens an order dialog for the tapped
 * one. showProducts builds a package request from the SIM's stored MDN, operator and province
 * codes, then asks DataCache for the packages. It flattens every package's products into one list
 * of text rows and wires taps to BoltonOrderDialog in confirm mode. The same static method also
 * serves MenuPageFragment. This activity passes itself as the listener, so a finished exchange
 * calls onWorkEnd and rebuilds the list.
 */
package com.valvalio.android.sjbtj;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valvalio.android.sjbtj.ui.DensityUtil;

import java.util.ArrayList;
import java.util.List;

import unnamed.DataCache;
import unnamed.ProductInfo;
import unnamed.ProductPackage;
import unnamed.ProductPackageRequest;
import unnamed.SimInfo;
import unnamed.UserConfig;

/**
 * The bolton page: the products the server offers; a tap opens the order popup.
 */
public class BoltonActivity extends Activity implements WorkListener, View.OnClickListener {

	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plain_page);
		DensityUtil.commondTitleBarConfiguration(this, getString(R.string.bolton_title),
				R.drawable.button_back_selector, 0, this, null);
		listView = (ListView) findViewById(R.id.lv_page_list);
		showProducts(this, listView, this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	/**
	 * A points exchange ended: the offer may have changed, so the list is loaded again.
	 */
	@Override
	public void onWorkEnd() {
		showProducts(this, listView, this);
	}

	/**
	 * Fills the list with the products of every package from DataCache.getProductInfo, one row
	 * each (name, volume, price); a tap opens BoltonOrderDialog to confirm the order.
	 */
	static void showProducts(final Context context, final ListView list, final WorkListener listener) {
		// Every request field is read under the current SIM's IMSI, so the offer follows whichever
		// SIM UserConfig has selected.
		UserConfig userConfig = UserConfig.getInstance(context);
		String imsi = SimInfo.getInstance(context).imsis[userConfig.getCurrentSim()];
		ProductPackageRequest request = new ProductPackageRequest();
		request.setMdn(userConfig.getUserMDN(imsi));
		request.setOperators(userConfig.readSimOperatorCode(imsi));
		request.setProvince(userConfig.readSimProvinceCode(imsi));
		DataCache.getInstance(context).getProductInfo(request,
				new DataCache.CacheCallback() {
					@Override
					public void OnCacheObject(Object object) {
						// A null result returns early, leaving the list as it was; on the first
						// load that means no adapter at all.
						if (object == null) {
							return;
						}
						// products and rows are filled in the same order, so a row's position
						// indexes its ProductInfo in the click handler. For example, packages of 2
						// and 3 products give positions 0 to 4, and position 3 is the second
						// product of the second package.
						final List<ProductInfo> products = new ArrayList<ProductInfo>();
						List<String> rows = new ArrayList<String>();
						for (ProductPackage productPackage : (List<ProductPackage>) object) {
							for (ProductInfo product : productPackage.getProductList()) {
								products.add(product);
								rows.add(product.getProductName() + "  " + product.getProductVolume()
										+ "  " + product.getProductPrice());
							}
						}
						list.setAdapter(new ArrayAdapter<String>(context,
								android.R.layout.simple_list_item_1, rows));
						list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								BoltonOrderDialog dialog = new BoltonOrderDialog(context,
										products.get(position), BoltonOrderDialog.MODE_CONFIRM, null);
								dialog.setWorkListener(listener);
								dialog.showDialogOrderBoltonPackage();
							}
						});
					}
				});
	}
}
