/*
 * Keeps the bill items and a parallel array of slice sizes; the slice count is the shorter of the
 * two, and each slice's size is its share of their sum, with negatives counted as 0. onDraw and
 * sliceAt walk the slices in the same order from the top, so a tap maps to the slice that was
 * drawn there. Both setData overloads end in show, which replaces the data and selects slice 0,
 * notifying the change listener.
 */
package com.valvalio.android.sjbtj.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valvalio.android.sjbtj.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.BillFeeItem;

/**
 * The bill chart, a ring of slices clockwise from the top. Mode 0 compares the data fee (an item
 * of type 999) with the rest of the month's total (type 1000); mode 1 has a slice per bill item.
 * One slice is highlighted: setData highlights the first, a tap on another slice highlights that
 * one (OnChatChangeListener), and a tap on the highlighted slice clicks it (OnChatItemClickListener).
 */
public class ChatView extends View {

	private static final int TYPE_FLOW_FEE = 999;
	private static final int TYPE_OTHER_FEE = 1000;

	/** 0: data fee against the total; 1: the bill items. */
	public static int chartMode = 0;
	/** Slice colours, by position % 6; lists beside the chart use the same. */
	public static int[] textColors = { 0xFF0BD3ED, 0xFFB89EF8, 0xFFC8D339, 0xFFEDB72B, 0xFFE89FBD, 0xFFFFE51E };

	public interface OnChatChangeListener {
		void onChatChange(Object billFeeItem);
	}

	public interface OnChatItemClickListener {
		void onChatItemClick(Object billFeeItem);
	}

	private final List<BillFeeItem> items = new ArrayList<BillFeeItem>();
	private long[] values = new long[0];
	private int selected = -1;
	private OnChatChangeListener changeListener;
	private OnChatItemClickListener clickListener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public ChatView(Context context) {
		this(context, null);
	}

	public ChatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setOnChatChangeListener(OnChatChangeListener listener) {
		changeListener = listener;
	}

	public void setOnChatItemClickListener(OnChatItemClickListener listener) {
		clickListener = listener;
	}

	/** Mode 0, fees in cents: the data fee and what the total leaves beside it. */
	public void setData(long totalFee, long gprsFee) {
		// chartMode is static, so every ChatView shares it and it reflects whichever view last
		// received data.
		chartMode = 0;
		// Example: a total of 5000 and a data fee of 1200 leave 3800, giving slices of 86.4 and
		// 273.6 degrees; a data fee above the total leaves 0, so the ring is all data fee.
		long rest = Math.max(0, totalFee - gprsFee);
		List<BillFeeItem> list = new ArrayList<BillFeeItem>();
		list.add(newItem(TYPE_FLOW_FEE, getContext().getString(R.string.chat_flow_fee), gprsFee));
		list.add(newItem(TYPE_OTHER_FEE, getContext().getString(R.string.chat_other_fee), rest));
		show(new long[] { Math.max(0, gprsFee), rest }, list);
	}

	/** Mode 1: one slice per item, sized by scaledFees (same order as items). */
	public void setData(long[] scaledFees, List<BillFeeItem> billItems) {
		chartMode = 1;
		show(scaledFees, billItems);
	}

	private static BillFeeItem newItem(int type, String name, long fee) {
		BillFeeItem item = new BillFeeItem();
		item.setType(type);
		item.setItemName(name);
		item.setFee(fee);
		return item;
	}

	private void show(long[] sliceValues, List<BillFeeItem> billItems) {
		items.clear();
		if (billItems != null) {
			items.addAll(billItems);
		}
		values = sliceValues != null ? sliceValues : new long[0];
		selected = -1;
		if (!items.isEmpty()) {
			select(0);
		}
		invalidate();
	}

	private void select(int index) {
		selected = index;
		invalidate();
		if (changeListener != null) {
			changeListener.onChatChange(items.get(index));
		}
	}

	private long total() {
		long total = 0;
		for (int i = 0; i < values.length && i < items.size(); i++) {
			total += Math.max(0, values[i]);
		}
		return total;
	}

	/** The slice under (x, y) inside the ring's outer circle, or -1. */
	private int sliceAt(float x, float y) {
		float dx = x - getWidth() / 2f;
		float dy = y - getHeight() / 2f;
		long total = total();
		// Only the outer radius is tested, so a tap in the ring's empty middle still picks the
		// slice in that direction.
		if (total <= 0 || Math.hypot(dx, dy) > Math.min(getWidth(), getHeight()) / 2f) {
			return -1;
		}
		// Turns the screen angle (0 at the right, growing clockwise because y points down) into
		// degrees clockwise from the top: straight up gives -90 - 270 + 720 = 360, so 0; straight
		// right gives 90; straight down gives 180.
		double angle = (Math.toDegrees(Math.atan2(dy, dx)) - 270 + 720) % 360;
		double start = 0;
		for (int i = 0; i < values.length && i < items.size(); i++) {
			// With values 30 and 70, slice 0 spans 0 to 108 degrees and slice 1 spans 108 to 360,
			// so a tap to the right (90) lands in slice 0.
			start += Math.max(0, values[i]) * 360d / total;
			if (angle < start) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int index = sliceAt(event.getX(), event.getY());
			if (index >= 0 && index == selected) {
				if (clickListener != null) {
					clickListener.onChatItemClick(items.get(index));
				}
			} else if (index >= 0) {
				select(index);
			}
		}
		// Returning true for every event, ACTION_DOWN included, is what makes the view receive the
		// later ACTION_UP.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		long total = total();
		if (total <= 0) {
			return;
		}
		float size = Math.min(getWidth(), getHeight());
		float thickness = size / 6;
		// With size 300: thickness 50 and inset 35, so the arc's centre line has radius 115; a
		// normal stroke covers radii 90 to 140, and the highlighted 70-pixel stroke covers 80 to
		// 150, reaching the view's edge.
		float inset = thickness * 0.7f;
		float left = (getWidth() - size) / 2;
		float top = (getHeight() - size) / 2;
		oval.set(left + inset, top + inset, left + size - inset, top + size - inset);
		// 270 in Canvas angles is straight up, matching the 0 that sliceAt measures from.
		float start = 270;
		for (int i = 0; i < values.length && i < items.size(); i++) {
			float sweep = Math.max(0, values[i]) * 360f / total;
			paint.setColor(textColors[i % textColors.length]);
			paint.setStrokeWidth(i == selected ? thickness * 1.4f : thickness);
			canvas.drawArc(oval, start, sweep, false, paint);
			start += sweep;
		}
	}
}
