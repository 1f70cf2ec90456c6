/*
 * Maps a side-menu tag to its row index in MainSlidingMenu.menuItems and to a new page fragment.
 * The home page and the user centre have their own fragments. Every other tag gets a
 * MenuPageFragment whose arguments carry the tag and, when the tag has a menu row, that row's
 * title.
 */
package com.valvalio.android.sjbtj;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * The side menu's pages by tag.
 */
public class MenuFragments {

	/**
	 * The row's index in MainSlidingMenu.menuItems, -1 when no row has the tag.
	 */
	public static int getFragmentPositionInMenu(String tag) {
		for (int i = 0; i < MainSlidingMenu.menuItems.size(); i++) {
			// This is a linear search, so the first row carrying the tag wins.
			if (MainSlidingMenu.menuItems.get(i).tag.equals(tag)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The page for a menu tag: the home page, the user centre, or the plain page with the row's title.
	 */
	public static Fragment newFragment(String tag) {
		if (HomePageFragment.TAG.equals(tag)) {
			return new HomePageFragment();
		}
		if (UserCenterFragment.TAG.equals(tag)) {
			return new UserCenterFragment();
		}
		Fragment fragment = new MenuPageFragment();
		Bundle args = new Bundle();
		args.putString(MenuPageFragment.ARG_TAG, tag);
		int position = getFragmentPositionInMenu(tag);
		// An unknown tag gets no title argument, so the page's title bar receives null from
		// getString.
		if (position != -1) {
			args.putString(MenuPageFragment.ARG_TITLE, MainSlidingMenu.menuItems.get(position).title);
		}
		fragment.setArguments(args);
		return fragment;
	}
}
