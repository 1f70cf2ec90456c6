package com.valvalio.android.sjbtj.ui;

/**
 * The texts of a PullToRefreshBase header (see PullToRefreshBase.getLoadingLayoutProxy()).
 */
public interface LoadingLabels {

	void setLastUpdatedLabel(CharSequence label);

	void setPullLabel(CharSequence pullLabel);

	void setRefreshingLabel(CharSequence refreshingLabel);

	void setReleaseLabel(CharSequence releaseLabel);
}
