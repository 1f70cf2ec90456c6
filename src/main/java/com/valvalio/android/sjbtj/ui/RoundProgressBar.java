/*
 * Draws a ring progress indicator. onDraw fits the largest square inside the padding, strokes a
 * faint full-circle track, then strokes the coloured sector. The setters only store their values
 * and never invalidate, so a caller must ask for a redraw itself. While the open animation is on,
 * shownSweep trails currentSweep and is moved toward it on each frame.
 */
package com.valvalio.android.sjbtj.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring on which a sector of sectorWidth pixels is drawn clockwise from currentAngle (degrees,
 * 270 = top) over currentSweep degrees. With the open animation on, the sector grows to its sweep
 * over a few frames.
 */
public class RoundProgressBar extends View {

	private static final int TRACK_COLOR = 0x33000000;
	private static final int SECTOR_COLOR = 0xFF0BD3ED;
	/**
	 * Degrees added to the shown sweep on each frame, so a full 360 sweep takes 30 frames to open.
	 */
	private static final float ANIMATION_STEP = 12f;

	private float currentAngle = 270;
	private float currentSweep;
	private float shownSweep;
	private int sectorWidth;
	private boolean openAnimation = true;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The default stroke is 4 dp cut to whole pixels; for example, density 2.75 gives 11 px.
		sectorWidth = (int) (4 * getResources().getDisplayMetrics().density);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setCurrentAngle(float startDeg) {
		currentAngle = startDeg;
	}

	/** The sweep is kept within a full turn: below 0 shows nothing, above 360 the whole ring. */
	public void setCurrentSweep(float sweepDeg) {
		// Math.min and Math.max pass NaN through unchanged, so NaN is turned into 0 before
		// clamping.
		currentSweep = Float.isNaN(sweepDeg) ? 0 : Math.max(0, Math.min(360, sweepDeg));
	}

	public void setSectorWidth(int px) {
		sectorWidth = px;
	}

	public void setOpenAnimation(boolean open) {
		openAnimation = open;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is centred on the oval's outline, so the oval is inset by half the stroke to
		// keep the whole ring inside the square.
		float half = sectorWidth / 2f;
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		// Centres the square in the padded area; for example, width 200, height 100 and no padding
		// give size 100, left 50 and top 0.
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		oval.set(left + half, top + half, left + size - half, top + size - half);
		paint.setStrokeWidth(sectorWidth);
		paint.setColor(TRACK_COLOR);
		canvas.drawArc(oval, 0, 360, false, paint);

		// Only growth is animated. When the sweep shrinks or the animation is off, the sector
		// jumps straight to the new sweep. Each step schedules one more frame until shownSweep
		// reaches currentSweep.
		if (openAnimation && shownSweep < currentSweep) {
			shownSweep = Math.min(currentSweep, shownSweep + ANIMATION_STEP);
			postInvalidateOnAnimation();
		} else {
			shownSweep = currentSweep;
		}
		paint.setColor(SECTOR_COLOR);
		canvas.drawArc(oval, currentAngle, shownSweep, false, paint);
	}
}
