/*
 * Backs a spinner or list with items of any type. Each row shows the item's toString() in a
 * TextView inflated from spiner_item_layout. Rows are recycled through a ViewHolder stored in the
 * view's tag. refreshData swaps in a new list and clamps the selected index into its range.
 */
package com.valvalio.android.sjbtj.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvalio.android.sjbtj.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SpinnerAdapter<T> extends BaseAdapter {
	private List<T> data = new ArrayList<T>();
	private int selectedIndex = 0;
	private LayoutInflater inflater;
	private Context context;

	public SpinnerAdapter(Context context) {
		init(context);
	}

	/**
	 * 刷新数据，并设置选中项
	 */
	public void refreshData(List<T> data, int selIndex) {
		// Keeps the caller's list reference, and no change notification is sent here.
		this.data = data;
		selIndex = selIndex < 0 ? 0 : selIndex;
		// Examples: with 3 items, an index of 5 becomes 2 and -2 becomes 0; with an empty list the
		// result is -1.
		selIndex = selIndex >= data.size() ? data.size() - 1 : selIndex;
		selectedIndex = selIndex;
	}

	private void init(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int pos) {
		// Returns the item's text, which getView casts back to String.
		return data.get(pos).toString();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.spiner_item_layout, null);
			holder = new ViewHolder();

			holder.label = (TextView) convertView.findViewById(R.id.textView);

			// Storing the holder in the tag lets recycled rows skip findViewById.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String string = (String) getItem(position);
		holder.label.setText(string);

		return convertView;

	}

	public interface OnItemClickListener {
		/**
		 * 当选中某个项时调用
		 * 
		 * @param position
		 *            位置
		 */
		public void onItemClick(int position);
	}

	public static class ViewHolder {
		public TextView label;
	}

}
