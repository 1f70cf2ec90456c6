/*
 * Shows the line items of one bill: the BillItem arrives serialized in the intent under
 * ACTION_ITEM, and its detail list feeds a ListView through DetailAdapter. The activity closes
 * itself at once when the extra is missing or has no detail items, so the adapter works on a
 * non-empty list.
 */
package com.valvalio.android.sjbtj;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvalio.android.sjbtj.ui.DensityUtil;

import java.util.List;

import unnamed.BillItem;

/**
 * 账单节目详细页面
 *
 */
public class MonthEetailedActivty extends Activity implements View.OnClickListener{

	/**
	 * Intent extra key under which callers put the Serializable BillItem to display.
	 */
	public static final String ACTION_ITEM = "action_item";
	private BillItem billDetail;
	private ListView listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monthdetailed);
		billDetail = (BillItem) getIntent().getSerializableExtra(ACTION_ITEM);
		if (billDetail == null || billDetail.getDetailItemList() == null || billDetail.getDetailItemList().size() <= 0) {
			finish();
			return;
		}
		initViews();
	}

	private void initViews(){
		listView = (ListView)findViewById(R.id.listview);
		// Sets up the shared title bar with the month detail title and a back button whose clicks
		// come back to onClick.
		DensityUtil.commondTitleBarConfiguration(this, getResources().getString(R.string.month_cost_detail_title), R.drawable.button_back_selector, 0, this,
				null);
		listView.setAdapter(new DetailAdapter());
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.commond_imagebutton_title_leftbutton:
				finish();
				break;
		}
	}
	
	private class DetailAdapter extends BaseAdapter{

		LayoutInflater inflater;
		List<BillItem> details;
		
		public DetailAdapter() {
			this.inflater = LayoutInflater.from(MonthEetailedActivty.this);
			details = billDetail.getDetailItemList();
		}
		
		@Override
		public int getCount() {
			return details.size();
		}
		
		@Override
		public Object getItem(int position) {
			return details.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DetailHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_billfee, null);
				holder = new DetailHolder();
				holder.nameView = (TextView)convertView.findViewById(R.id.textview_name);
				holder.valueView = (TextView)convertView.findViewById(R.id.textview_value);
				convertView.setTag(holder);
			}else{
				holder = (DetailHolder)convertView.getTag();
			}
			BillItem item = details.get(position);
			holder.nameView.setText(item.getItemName());
			// Fees are held as hundredths of a yuan and shown with two decimals; for example a fee
			// of 1234 shows as 12.34元.
			holder.valueView.setText(String.format("%.2f",1.0*item.getFee()/100.0) + "元");
			return convertView;		
		}
		
		private class DetailHolder{
			TextView nameView;
			TextView valueView;
		}
	}
	
}
