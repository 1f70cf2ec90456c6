/*
 * Builds a generic menu page: the plain-page layout under the common title bar, whose button opens
 * or closes MainActivity's side menu. The tag argument decides what the list shows. The message
 * page fills it from the event log, the bolton page hands it to BoltonActivity.showProducts, and
 * every other tag leaves it empty.
 */
package com.valvalio.android.sjbtj;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valvalio.android.sjbtj.ui.DensityUtil;

import java.util.ArrayList;
import java.util.List;

import unnamed.EventLogger;
import unnamed.LogEntry;

/**
 * The menu pages with no page of their own (EraserTrafficFragment, FindFragment, MessageFragment,
 * SettingFragment, AboutFragment) and the bolton page (BoltonFragment): the common title bar with
 * the row's title; the message page lists the event log, the bolton page the products.
 */
public class MenuPageFragment extends Fragment implements View.OnClickListener {

	public static final String ARG_TAG = "tag";
	public static final String ARG_TITLE = "title";

	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_plain_page, null);
		// Both arguments are set by MenuFragments.newFragment, so this fragment is meant to be
		// created there; getArguments is used without a null check.
		DensityUtil.commondTitleBarConfiguration(rootView, getArguments().getString(ARG_TITLE),
				R.drawable.button_menu_selector, 0, this, null);
		listView = (ListView) rootView.findViewById(R.id.lv_page_list);
		String tag = getArguments().getString(ARG_TAG);
		if ("MessageFragment".equals(tag)) {
			listView.setAdapter(new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_1, readEventLog()));
		} else if ("BoltonFragment".equals(tag)) {
			// No WorkListener is passed, and this page does not implement one, so it is not
			// reloaded when an exchange ends.
			BoltonActivity.showProducts(getActivity(), listView, null);
		}
		return rootView;
	}

	/**
	 * The event log, newest first, one line each: time and text.
	 */
	private List<String> readEventLog() {
		List<String> lines = new ArrayList<String>();
		for (LogEntry entry : new EventLogger(getActivity()).getLogs()) {
			// "yyyy-MM-dd HH:mm" of the entry's time
			lines.add(entry.getDateTime().substring(0, 16) + "  " + entry.getEvent());
		}
		return lines;
	}

	@Override
	public void onClick(View v) {
		((MainActivity) getActivity()).toggleMenu();
	}
}
