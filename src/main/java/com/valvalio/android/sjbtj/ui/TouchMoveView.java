/*
 * Lets content wider than the view be dragged sideways. Each touch move adds the finger's
 * horizontal travel to offsetX, clamped so that the content's edges never come inside the view.
 * onDraw clamps again and translates the canvas before a subclass draws.
 */
package com.valvalio.android.sjbtj.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A chart canvas whose content is wider than the view and is dragged horizontally. Subclasses set
 * viewWidth/viewHeight in onLayout and totalWidth, then draw from x = 0 after
 * super.onDraw, which has already shifted the canvas by the current offset.
 */
public class TouchMoveView extends View {

	protected int viewWidth;
	protected int viewHeight;
	/** Width of what is drawn. */
	protected int totalWidth;

	/** Horizontal offset of the content, from (viewWidth - content width) up to 0. */
	private int offsetX;
	private float lastX;

	public TouchMoveView(Context context) {
		super(context);
	}

	public TouchMoveView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Moves the content so that its x = 0 lies at x in the view, kept inside the content. */
	public void positionMove(int x) {
		offsetX = x;
		postInvalidate();
	}

	/**
	 * The lowest offset is the view width minus totalWidth, but never above 0, so content narrower
	 * than the view stays at 0. For example, width 300 and totalWidth 1000 allow offsets from -700
	 * to 0.
	 */
	int clampOffset(int x) {
		int min = Math.min(0, getWidth() - totalWidth);
		return Math.max(min, Math.min(0, x));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			if (getParent() != null) {
				// Stops a scrolling parent from taking over the gesture, so horizontal drags keep
				// reaching this view.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			offsetX = clampOffset(offsetX + (int) (event.getX() - lastX));
			lastX = event.getX();
			invalidate();
			break;
		default:
			break;
		}
		// Returning true for every event keeps the rest of the gesture coming to this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// positionMove stores its value without clamping, so this clamp is what keeps the content
		// inside the view.
		offsetX = clampOffset(offsetX);
		canvas.translate(offsetX, 0);
	}
}
