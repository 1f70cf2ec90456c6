/*
 * Base for overlay windows added directly to the system WindowManager. Subclasses supply the view,
 * its layout params and the animations. show adds the view on the first call and only makes it
 * visible after that. dismiss hides the view but keeps it attached, so its layout is kept. remove
 * detaches it so a later show adds it again.
 */
package com.valvalio.android.sjbtj.ui;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;

public abstract class FloatWindow {

	protected Context context;

	protected WindowManager windowManager;

	private FloatWindowManager manager;

	public FloatWindow(Context context, FloatWindowManager manager) {
		this.context = context;
		this.manager = manager;
		this.windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
	}

	protected FloatWindowManager getManager() {
		return manager;
	}

	abstract View getView();

	abstract WindowManager.LayoutParams getLayoutParams();
	
	abstract Animation getShowAnimation();

	abstract Animation getDismissAnimation();
	
	public void show() {
		View view = getView();
		WindowManager.LayoutParams params = getLayoutParams();
		// Adding needs both a detached view and non-null params; otherwise nothing is added.
		if (view != null && view.getParent() == null && params != null) {
			windowManager.addView(view, params);
			
			Animation animation = getShowAnimation();
			if (animation != null) {
				// The show animation runs only on the first attach, not when a hidden view is made
				// visible again.
				view.startAnimation(animation);
			}
		} else if (view != null && view.getParent() != null) {
			view.setVisibility(View.VISIBLE);
		}

	}
	
	public void dismiss() {
		View view = getView();
		
		if (view != null && view.getParent() != null) {
			// INVISIBLE keeps the view attached and its space reserved, unlike remove.
			view.setVisibility(View.INVISIBLE);
		}
	}

	public void remove() {
		View view = getView();
		if (view != null && view.getParent() != null) {
			windowManager.removeView(view);
		}
	}

}
