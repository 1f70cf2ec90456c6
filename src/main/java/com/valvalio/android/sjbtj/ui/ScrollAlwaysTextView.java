/*
 * Keeps a single-line TextView's marquee running at all times. The constructor sets a single line
 * that repeats without end, and isFocused always answers true, so the marquee runs without real
 * focus.
 */
package com.valvalio.android.sjbtj.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A single-line TextView whose marquee runs without focus: it always reports itself focused. */
public class ScrollAlwaysTextView extends TextView {

	public ScrollAlwaysTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setMarqueeRepeatLimit(-1);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
