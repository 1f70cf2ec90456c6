/*
 * The contract for pages that need NetTrafficService's binder each time MainActivity obtains it or
 * re-sends it.
 */
package com.valvalio.android.sjbtj;

import com.valvalio.android.sjbtj.nettraffic.NetTrafficService;

/**
 * A page that uses NetTrafficService's binder; MainActivity hands it on when the service connects.
 */
public interface BinderChangeListener {
	void onBinderChange(NetTrafficService.NetTrafficBinder binder);
}
