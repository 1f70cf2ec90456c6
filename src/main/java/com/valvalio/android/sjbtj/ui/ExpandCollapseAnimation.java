package com.valvalio.android.sjbtj.ui;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Slides a view by animating its bottom margin between -height and 0. It needs
 * LinearLayout.LayoutParams and a view that is already measured, because an unmeasured height of 0
 * gives no motion.
 */
public class ExpandCollapseAnimation extends Animation {
	
	private View view;
	private int height;
	private LinearLayout.LayoutParams layoutParams;
	
	/**
	 * TYPE_COLLAPSE是缩回
	 * TYPE_EXPAND是展开
	 */

	public static final int TYPE_EXPAND= 0;
	public static final int TYPE_COLLAPSE = 1;

	private int type = TYPE_EXPAND;

	/**
	 * Initializes expand collapse animation, has two types, collapse (1) and
	 * expand (0).
	 * 
	 * @param view
	 *            The view to animate
	 * @param type
	 *            The type of animation: 0 will expand from gone and 0 size to
	 *            visible and layout size defined in xml. 1 will collapse view
	 *            and set to gone
	 */
	public ExpandCollapseAnimation(View view, int type) {
		this.view = view;
		this.height = view.getMeasuredHeight();
		layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();
		this.type = type;
		
		if (this.type == TYPE_EXPAND) {
			// Expansion starts fully hidden behind its own height; the view is made visible at
			// once for both types.
			layoutParams.bottomMargin = -height;
		} else {
			layoutParams.bottomMargin = 0;
		}
		view.setVisibility( View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (interpolatedTime < 1.0f) {
			if (type == TYPE_EXPAND) {
				// Example: height 200 at 0.25 gives a margin of -150.
				layoutParams.bottomMargin = -height + (int) (height * interpolatedTime);
			} else { 
				layoutParams.bottomMargin = -(int) (height * interpolatedTime);
			}
			
			Log.d("ExpandCollapseAnimation", "anim height " + layoutParams.bottomMargin);
			view.requestLayout();
		} else {
			// The last frame sets the exact end value; a collapse also makes the view GONE.
			if (type == TYPE_EXPAND) {
				layoutParams.bottomMargin = 0;
				view.requestLayout();
			} else {
				layoutParams.bottomMargin = -height;
				view.setVisibility(View.GONE);
				view.requestLayout();
			}
		}
	}

}
