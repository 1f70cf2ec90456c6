/*
 * Lists the data packages for the current account. Each row shows a name, the used amount, the
 * remaining amount, the total and a progress bar of the remaining share. Every onResume rebuilds
 * the list: fetchPackageItems flattens the detail items from DataCache into FlowInfo objects, and
 * PackageAdapter renders them, converting bytes to whole megabytes through getFlowUnitM. Rows
 * cycle through six colors by position, and tapping a row switches its name to marquee scrolling.
 */
package com.valvalio.android.sjbtj;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvalio.android.sjbtj.nettraffic.NetTrafficService;
import com.valvalio.android.sjbtj.ui.ChatView;
import com.valvalio.android.sjbtj.ui.DensityUtil;
import com.valvalio.android.sjbtj.ui.ScrollAlwaysTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import unnamed.AppUtils;
import unnamed.BusinessHandler;
import unnamed.DataCache;
import unnamed.DataItem;
import unnamed.DebugLog;
import unnamed.FlowInfo;

public class TrafficMonthFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	private final static String TAG = "TrafficMonthFragment";

	/**
	 * These view fields are overwritten by PackageAdapter.getView for each row it builds, so they
	 * refer to the most recently built row.
	 */
	private TextView residueView;
	private TextView flowSizeView;
	private ListView packageList;
	private ScrollAlwaysTextView packageNameView;
	private NetTrafficService.NetTrafficBinder trafficService;
	/**
	 * Six progress drawables, chosen by row position modulo 6.
	 */
	private static final int[] progressDrawables = {
			R.drawable.progressbar_notify_0, R.drawable.progressbar_notify_1,
			R.drawable.progressbar_notify_2, R.drawable.progressbar_notify_3,
			R.drawable.progressbar_notify_4, R.drawable.progressbar_notify_5 };
	ProgressBar progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(
				R.layout.fragment_model_flow_detail_analyze, null);

		bindViews(mainView);
		// refreshPackages does nothing while this binder is null.
		trafficService = ((TrafficDetailsActivity) getActivity()).trafficBinder;
		return mainView;
	}

	@Override
	public void onResume() {

		// Reloading here rebuilds the list each time the fragment comes back to the foreground.
		refreshPackages();
		super.onResume();
	}

	private void bindViews(View main) {
		packageList = (ListView) main.findViewById(R.id.lv_package);
		packageList.setOnItemClickListener(this);
	}

	private void refreshPackages() {
		if (trafficService != null) {
			Context context = getActivity();
			List<FlowInfo> aListItemPackages = fetchPackageItems(context);
			// fetchPackageItems always returns a list object, so this branch sets a new adapter on
			// every refresh.
			if (aListItemPackages != null) {
				PackageAdapter adapterFlowPackage = new PackageAdapter(context,
						aListItemPackages);
				packageList.setAdapter(adapterFlowPackage);
				packageList.setOnItemClickListener(this);
			}
		}
	}

	private List<FlowInfo> fetchPackageItems(final Context context) {

		// The returned list is the same object the callback appends to, so it holds rows only once
		// DataCache has called back.
		List<FlowInfo> itemPackages = new ArrayList<FlowInfo>();
		DataCache.getInstance(context).getFlowData(new DataCache.CacheCallback() {

			@Override
			public void OnCacheObject(Object object) {
				// Any failure while casting or reading, including a null object, is caught and
				// logged. The list keeps whatever rows were added before the failure.
				try {
					List<DataItem> listItem = (List<DataItem>) object;
					int size = listItem.size();
					for (int i = 0; i < size; i++) {
						DataItem item = listItem.get(i);

						List<DataItem> listDetail = item.getDetail();
						// Only nested detail items become rows; a top-level item adds nothing by
						// itself.
						if (listDetail != null) {
							for (int j = 0; j < listDetail.size(); j++) {
								FlowInfo itemPackage = null;
								DataItem dataItemDetail = listDetail.get(j);
								itemPackage = new FlowInfo();
								String itemName = dataItemDetail.getItemName();
								// An empty or null name falls back to a string resource.
								if (TextUtils.isEmpty(itemName)) {
									itemName = context
											.getString(R.string.default_package_item_name);
								}
								itemPackage.setName(itemName);
								itemPackage.setFlowSize((long) dataItemDetail
										.getDataAmount());

								// The remaining amount is total minus used. For example,
								// 104,857,600 minus 31,457,280 bytes gives 73,400,320 bytes. The
								// result is negative when used exceeds the total.
								itemPackage
										.setResidue(((long) dataItemDetail
												.getDataAmount() - (long) dataItemDetail
												.getDataUsed()));
								itemPackage.setUsed((long) dataItemDetail
										.getDataUsed());
								// The adapter shows the current-package icon only when this status
								// is 1.
								itemPackage
										.setStatus(dataItemDetail.getStatus());
								itemPackages.add(itemPackage);
							}
						}
					}
				} catch (Exception e) {
					DebugLog.printThrowable(e);
				}
			}

		});

		return itemPackages;
	}

	public float getFlowUnitM(long bytes) {
		float mb = 0;

		// Amounts of 1,048,576 bytes or less keep mb at 0. The check below then turns any positive
		// amount into 1, so 500,000 bytes gives 1, 3,145,728 gives 3, and negative or zero bytes
		// give 0.
		if (bytes > 1048576) {
			mb = bytes / (float) (1024 * 1024);
		}
		mb = AppUtils.getFloatFormate(mb, 0);

		// any non-empty amount shows at least 1 MB
		if (mb == 0 && bytes > 0)
			return 1;
		return mb;
	}

	public FlowSizeData getFlowItemData(long bytes) {
		FlowSizeData item = new FlowSizeData();
		item.size = getFlowUnitM(bytes);
		item.unit = "MB";
		return item;
	}

	class FlowSizeData {
		float size;
		String unit;
	}

	public class PackageAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<FlowInfo> items;
		private ImageView currentIcon;
		private TextView usedView, reusedTitleView, mbView;

		public PackageAdapter(Context context, List<FlowInfo> packages) {
			inflater = LayoutInflater.from(context);
			items = packages;
		}

		@Override
		public int getCount() {

			return items.size();
		}

		@Override
		public Object getItem(int position) {

			return items.get(position);
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		public String getFlowUnit(long bytes) {
			String unit;
			float value = 0;
			// The thresholds are strict, so exactly 1,048,576 bytes falls into the KB branch as
			// 1024.0KB. 1536 bytes gives 1.5KB, and amounts of 1024 or less keep value 0 with unit
			// B.
			if (bytes > 1024 * 1024 * 1024) {
				value = bytes / (float) (1024 * 1024 * 1024);
				unit = "GB";
			} else if (bytes > 1048576) {
				value = bytes / (float) (1024 * 1024);
				unit = "MB";
			} else if (bytes > 1024) {
				value = bytes / (float) (1024);
				unit = "KB";
			} else
				unit = "B";
			value = AppUtils.getFloatFormate(value, 1);
			return value + unit;
		}

		@Override
		public View getView(final int position, View viewContent, ViewGroup parent) {
			// A new row is inflated on every call and the recycled view is not used. Each call
			// therefore sets the adapter and fragment fields to the new row's views.
			View view = inflater.inflate(R.layout.item_package_flow, null);

			packageNameView = (ScrollAlwaysTextView) view
					.findViewById(R.id.tv_package_name);

			packageNameView.setTag(position);
			currentIcon = (ImageView) view
					.findViewById(R.id.iv_current_package);
			usedView = (TextView) view.findViewById(R.id.tv_package_used);
			residueView = (TextView) view
					.findViewById(R.id.tv_package_residue);
			mbView = (TextView) view.findViewById(R.id.tv_mb);
			// position % 6 cycles through the same six slots as the progress drawables.
			mbView.setTextColor(ChatView.textColors[position % 6]);
			reusedTitleView = (TextView) view
					.findViewById(R.id.tv_package_reused_title);
			reusedTitleView.setTextColor(ChatView.textColors[position % 6]);
			residueView.setTypeface(BusinessHandler.getInstance().fontLowvetica);
			residueView
					.setPadding(
							0,
							-DensityUtil.dpToPx(getActivity().getResources(),
									4), 0, 0);
			residueView.setTextColor(ChatView.textColors[position % 6]);
			flowSizeView = (TextView) view
					.findViewById(R.id.tv_package_flow_size);
			flowSizeView
					.setTypeface(BusinessHandler.getInstance().fontLowvetica);
			flowSizeView
					.setPadding(
							0,
							-DensityUtil.dpToPx(getActivity().getResources(),
									6), 0, 0);
			usedView.setTypeface(BusinessHandler.getInstance().fontLowvetica);
			usedView.setPadding(0,
					-DensityUtil.dpToPx(getActivity().getResources(), 4), 0, 0);
			progressBar = (ProgressBar) view.findViewById(R.id.progressbar);

			FlowInfo pkg = items.get(position);
			long residue = pkg.getResidue();
			// Remaining and used amounts are shown as whole MB. The int cast drops any fraction.
			String residueStr = String
					.valueOf((int) getFlowUnitM(residue));
			FlowSizeData data = getFlowItemData(pkg.getFlowSize());

			long used = pkg.getUsed();
			String usedStr = String.valueOf((int) getFlowUnitM(used));
			if (pkg.getStatus() == 1) {
				currentIcon.setVisibility(View.VISIBLE);
			} else {
				currentIcon.setVisibility(View.INVISIBLE);
			}
			packageNameView.setText(pkg.getName());
			usedView.setText(usedStr);
			residueView.setText(residueStr);

			// The random start value is replaced by the remaining percentage below. For example,
			// 73,400,320 of 104,857,600 bytes gives 70.
			int progress = new Random().nextInt(100);

			float r = residue * 100.0F;
			try {
				progress = (int) (r / pkg.getFlowSize());
			} catch (Exception e) {
				e.printStackTrace();
			}

			progressBar.setProgressDrawable(getActivity().getResources()
					.getDrawable(
							progressDrawables[position % 6]));
			progressBar.setProgress(progress);

			if (data != null) {

				flowSizeView.setText(String.valueOf((int) data.size));

			}
			return view;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The name view is found from the tapped row itself rather than from its position, then
		// switched to marquee.
		packageNameView = (ScrollAlwaysTextView) view
				.findViewById(R.id.tv_package_name);
		packageNameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
	}

}
