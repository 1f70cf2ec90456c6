/*
 * Pull-to-refresh indicator: an arrow image in a frame that slides in and out from the top or the
 * bottom, chosen by the mode given to the constructor. show and hide start the slide animations on
 * the frame itself. Because the frame listens to those animations, it becomes visible when they
 * start, hides after a slide-out and clears its animation at the end. releaseToRefresh and
 * pullToRefresh rotate only the arrow, turning it over and back.
 */
package com.valvalio.android.sjbtj.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valvalio.android.sjbtj.R;

/**
 * Describes an animation target that is set on a {@link PullToRefreshBase}. An Indicator has to be
 * setup to be either the Header or Footer.
 */
@SuppressLint("ViewConstructor")
public class IndicatorLayout extends FrameLayout implements Animation.AnimationListener {

	/**
	 * Milliseconds, as setDuration takes.
	 */
	static final int ANIM_DURATION = 150;

	private ImageView arrowView;

	private Animation slideInAnimation;
	private Animation slideOutAnimation;
	private final Animation flipToRelease;
	private final Animation flipToPull;

	public IndicatorLayout(Context context, PullToRefreshBase.Mode mode) {
		super(context);

		arrowView = new ImageView(context);
		Drawable arrowD = getResources().getDrawable(R.drawable.indicator_arrow);
		arrowView.setImageDrawable(arrowD);
		
		int padding = getResources().getDimensionPixelSize(R.dimen.indicator_internal_padding);
		arrowView.setPadding(padding, padding, padding, padding);
		
		addView(arrowView);

		int inAnimResId, outAnimResId;
		// Only PULL_FROM_END gets the bottom animations and background; every other mode gets the
		// top ones.
		switch (mode) {
			case PULL_FROM_END:
				inAnimResId = R.anim.slide_in_from_bottom;
				outAnimResId = R.anim.slide_out_to_bottom;

				setBackgroundResource(R.drawable.indicator_bg_bottom);

				arrowView.setScaleType(ImageView.ScaleType.MATRIX);

				Matrix matrix = new Matrix();
				// Rotates the drawable half a turn about its own centre, so the bottom arrow
				// points the other way.
				matrix.setRotate(180f, arrowD.getIntrinsicWidth() / 2f, arrowD.getIntrinsicHeight() / 2f);
				arrowView.setImageMatrix(matrix);
				break;
			default:
				inAnimResId = R.anim.slide_in_from_top;
				outAnimResId = R.anim.slide_out_to_top;
				setBackgroundResource(R.drawable.indicator_bg_top);
				break;
		}
		slideInAnimation = AnimationUtils.loadAnimation(context, inAnimResId);
		slideInAnimation.setAnimationListener(this);
		slideOutAnimation = AnimationUtils.loadAnimation(context, outAnimResId);
		slideOutAnimation.setAnimationListener(this);

		final Interpolator interpolator = new LinearInterpolator();
		// Both flips pivot on the arrow's centre. fillAfter keeps the last angle after the
		// animation ends, so the arrow stays turned until the other flip or a clearAnimation.
		flipToRelease = new RotateAnimation(0f, -180f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipToRelease.setInterpolator(interpolator);
		flipToRelease.setDuration(ANIM_DURATION);
		flipToRelease.setFillAfter(true);

		flipToPull = new RotateAnimation(-180f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipToPull.setInterpolator(interpolator);
		flipToPull.setDuration(ANIM_DURATION);
		flipToPull.setFillAfter(true);
	}

	/**
	 * @return true if the Indicator is visible or currently sliding in
	 */
	public final boolean isVisible() {
		// While an animation is attached, only a slide-in counts as visible, so a frame that is
		// sliding out already reports false.
		Animation currentAnim = getAnimation();
		if (null != currentAnim) {
			return slideInAnimation == currentAnim;
		}

		return getVisibility() == View.VISIBLE;
	}

	/**
	 * Hides the Indicator
	 */
	public void hide() {
		startAnimation(slideOutAnimation);
	}

	/**
	 * Shows the Indicator
	 */
	public void show() {
		// Clear FlipAnimation
		arrowView.clearAnimation();
		// Clearing the arrow drops any kept flip angle, so it appears unrotated.
		startAnimation(slideInAnimation);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// A slide-out also resets the arrow, then hides the frame.
		if (animation == slideOutAnimation) {
			arrowView.clearAnimation();
			setVisibility(View.GONE);
		} else if (animation == slideInAnimation) {
			setVisibility(View.VISIBLE);
		}
		// Detaching the finished animation lets isVisible fall back to the visibility flag.
		clearAnimation();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// NO-OP
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// A slide-in starts from GONE, so the frame must be made visible for the animation to
		// show.
		setVisibility(View.VISIBLE);
	}

	public void releaseToRefresh() {
		arrowView.startAnimation(flipToRelease);
	}

	public void pullToRefresh() {
		arrowView.startAnimation(flipToPull);
	}
}
