package com.valvalio.android.sjbtj.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A donut of slices, each taking its share of the sum of values, clockwise from the top. */
public class PieGraph extends View {

	private final List<PieSlice> slices = new ArrayList<PieSlice>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int thickness;

	public PieGraph(Context context) {
		this(context, null);
	}

	public PieGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		thickness = (int) (30 * getResources().getDisplayMetrics().density);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setThickness(int px) {
		thickness = px;
		postInvalidate();
	}

	public void removeSlices() {
		slices.clear();
		postInvalidate();
	}

	public void addSlice(PieSlice slice) {
		slices.add(slice);
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float total = 0;
		for (PieSlice slice : slices) {
			total += Math.max(0, slice.value);
		}
		if (total <= 0) {
			return;
		}
		float size = Math.min(getWidth(), getHeight());
		float half = Math.min(thickness, size / 2) / 2f;
		float left = (getWidth() - size) / 2;
		float top = (getHeight() - size) / 2;
		oval.set(left + half, top + half, left + size - half, top + size - half);
		paint.setStrokeWidth(half * 2);
		float start = 270;
		for (PieSlice slice : slices) {
			float sweep = Math.max(0, slice.value) / total * 360;
			paint.setColor(slice.color);
			canvas.drawArc(oval, start, sweep, false, paint);
			start += sweep;
		}
	}
}
