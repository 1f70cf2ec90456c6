/*
 * Turns a floating view into a window the user can drag or tap. The shared touch listener records
 * where a press lands. A move more than 50 px from that point on either axis starts a drag. From
 * then on, every move places the window under the finger and notifies the drag listener. A release
 * ends the drag, and a release within 5 px of the press counts as a tap for the action listener.
 * Window moves go through WindowManager only while the view is attached.
 */
package com.valvalio.android.sjbtj.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public abstract class DraggableFloatWindow extends FloatWindow {

	private static final float MOVE_THRESHOLD = 5;
	private static final float MOVE_THRESHOLD_LARGE = 50;

	/**
	 * Set by startDrag and cleared only on up or cancel, so once a drag starts, every later move
	 * keeps dragging even near the press point.
	 */
	private boolean dragging = false;

	/**
	 * View-local coordinates of the last ACTION_DOWN, compared against later event positions.
	 */
	private int downX;
	private int downY;

	/**
	 * Captured once from the default display at construction; changeScreen swaps between them by
	 * orientation.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	private int currentScreenWidth = 0;

	private OnDragListener dragListener;
	private OnActionListener actionListener;

	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (windowManager == null) {
				return false;
			}
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = (int) x;
				downY = (int) y;
				break;
			case MotionEvent.ACTION_MOVE:
				// Example: a press at (10,10) and a move to (70,12) gives a 60 px gap, which is
				// over 50, so the drag starts.
				if (MOVE_THRESHOLD_LARGE < Math.abs(x - downX)
						|| MOVE_THRESHOLD_LARGE < Math.abs(y - downY)
						|| dragging) {
					// Raw screen coordinates are used because the window itself moves, which
					// shifts the view-local coordinates.
					startDrag(event.getRawX(), event.getRawY());
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					if (dragListener != null) {
						dragListener.onEndDrag(getView());
					}
					dragging = false;
				} else if (MOVE_THRESHOLD > Math.abs(x - downX)
						&& MOVE_THRESHOLD > Math.abs(y - downY)) {
					if (actionListener != null) {
						actionListener.onAction(getView());
					}
				}
				break;
			default:
				break;
			}
			return false;
		}
	};

	public DraggableFloatWindow(Context context, FloatWindowManager manager) {
		super(context, manager);
		// If getView returns null at this point, the listener is never attached.
		initTouch();
	}

	private void initTouch() {
		Display display =  windowManager.getDefaultDisplay();
		currentScreenWidth = screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		View view = getView();
		if (view != null) {
			view.setOnTouchListener(touchListener);
		}
	}

	private void startDrag(float x, float y) {
		moveTo(x, y);
		dragging = true;
		if (dragListener != null) {
			dragListener.onDrag(getView());
		}
	}

	private void moveTo(float x, float y) {
		WindowManager.LayoutParams params = getLayoutParams();
		// TOP|LEFT makes x and y offsets from the screen's top-left corner.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = (int) x - getView().getMeasuredWidth() * 1 / 2;
		// Puts the finger near the view's bottom edge; for a 200 px tall view, y is rawY minus
		// 199.
		params.y = (int)y - getView().getMeasuredHeight() * 199 / 200;
		updateLayout(params);
	}

	private void updateLayout(WindowManager.LayoutParams params) {
		if (getView().getParent() != null) {
			windowManager.updateViewLayout(getView(), params);
		}
	}

	public void changeScreen(int orientation) {
		WindowManager.LayoutParams params = getLayoutParams();
		int x = params.x;
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			currentScreenWidth = screenWidth;
			// Example: a 720x1280 screen switched to landscape sets the width to 1280, and an x of
			// exactly 720 moves to 1280.
			if (x == screenHeight) {
				x = currentScreenWidth;
			}
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			currentScreenWidth = screenHeight;
			if (x == screenWidth) {
				x = currentScreenWidth;
			}
			break;
		}
		params.x = x;
		updateLayout(params);
	}

	public void setOnDragListener(OnDragListener listener) {
		this.dragListener = listener;
	}

	public void setOnActionListener(OnActionListener listener) {
		this.actionListener = listener;
	}

	@Override
	abstract View getView();

	@Override
	abstract WindowManager.LayoutParams getLayoutParams();

	public interface OnDragListener {
		public void onDrag(View view);

		public void onEndDrag(View view);
	}

	public interface OnActionListener {
		public void onAction(View view);
	}

}
