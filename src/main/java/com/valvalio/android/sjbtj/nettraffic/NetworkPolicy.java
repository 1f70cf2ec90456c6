package com.valvalio.android.sjbtj.nettraffic;

/**
 * What the traffic manager asks of the network to pick a usage type (basic, free time, local).
 */
public interface NetworkPolicy {

	/** Roaming inside the home country (another province). */
	boolean isOnProvinceRoaming();

	/** Inside the free-time (idle) window of the free-time package. */
	boolean isOnFreeTime();
}
