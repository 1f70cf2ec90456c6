/*
 * The callback a caller supplies to BoltonOrderDialog to learn that an exchange has finished.
 */
package com.valvalio.android.sjbtj;

/**
 * Told when BoltonOrderDialog has finished a points exchange.
 */
public interface WorkListener {
	void onWorkEnd();
}
