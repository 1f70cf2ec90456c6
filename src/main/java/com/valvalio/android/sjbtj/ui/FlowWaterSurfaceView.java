package com.valvalio.android.sjbtj.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.valvalio.android.sjbtj.R;

/**
 * The bottle on the home page: a round flask filled with waving water up to the remaining share
 * of the month's plan (1 = full; values outside 0..1 show empty or full). Uncalibrated, the
 * water is grey and the flask says so. A drawing thread moves the waves while the surface exists,
 * unless paused (menu or page moving) or stopped (page not visible).
 */
public class FlowWaterSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	public interface WaterStateListener {
		void onWaterAnimationEnd();
	}

	private static final int COLOR_WATER = 0xFF0BD3ED;
	private static final int COLOR_LOW = Color.rgb(249, 156, 3);
	private static final int COLOR_UNCORRECTED = Color.rgb(202, 202, 199);
	private static final long REFILL_MILLIS = 1500;
	private static final long FRAME_MILLIS = 40;

	private volatile float waterPer;
	private volatile boolean corrected = true;
	private volatile boolean tips;
	private volatile boolean paused;
	private volatile boolean running = true;
	private volatile boolean surfaceReady;
	private float phase;
	private Thread drawThread;
	private ValueAnimator refill;
	private WaterStateListener waterStateListener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();

	public FlowWaterSurfaceView(Context context) {
		this(context, null);
	}

	public FlowWaterSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		// Until the surface exists the view tree draws the bottle (onDraw).
		setWillNotDraw(false);
	}

	public void setWaterStateListener(WaterStateListener listener) {
		waterStateListener = listener;
	}

	/** Shows the level at once. */
	public void setWaterPer(float remainingFraction) {
		if (refill != null) {
			refill.cancel();
		}
		waterPer = remainingFraction;
		invalidate();
	}

	/** Fills the bottle from empty up to the level, then tells the WaterStateListener. */
	public void refreshWater(float remainingFraction) {
		if (refill != null) {
			refill.cancel();
		}
		refill = ValueAnimator.ofFloat(0, remainingFraction);
		refill.setDuration(REFILL_MILLIS);
		refill.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				waterPer = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		refill.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!cancelled && waterStateListener != null) {
					waterStateListener.onWaterAnimationEnd();
				}
			}
		});
		refill.start();
	}

	public void correct(boolean calibrated) {
		corrected = calibrated;
		invalidate();
	}

	public boolean showTips() {
		return tips;
	}

	public void setShowTips(boolean show) {
		tips = show;
		invalidate();
	}

	public void pause() {
		paused = true;
	}

	public void restore() {
		paused = false;
	}

	public void resume() {
		running = true;
		startDrawing();
	}

	public void stop() {
		running = false;
	}

	private synchronized void startDrawing() {
		if (running && surfaceReady && (drawThread == null || !drawThread.isAlive())) {
			drawThread = new Thread(this, "bottle");
			drawThread.start();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		startDrawing();
		invalidate();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		Thread thread = drawThread;
		if (thread != null) {
			try {
				thread.join(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public void run() {
		SurfaceHolder holder = getHolder();
		while (running && surfaceReady) {
			if (!paused) {
				phase += 0.15f;
				Canvas canvas = holder.lockCanvas();
				if (canvas != null) {
					try {
						// The surface lies behind the window: it paints the page's colour itself, so the
						// title bar and scrolled content stay above it.
						canvas.drawColor(getResources().getColor(R.color.page_bg));
						drawBottle(canvas);
					} finally {
						holder.unlockCanvasAndPost(canvas);
					}
				}
			}
			try {
				Thread.sleep(FRAME_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!surfaceReady) {
			drawBottle(canvas);
		}
	}

	private void drawBottle(Canvas canvas) {
		float stroke = 3 * getResources().getDisplayMetrics().density;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float r = Math.min(getWidth(), getHeight()) / 2f - stroke;
		if (r <= 0) {
			return;
		}
		float level = Math.max(0, Math.min(1, waterPer));
		float surface = cy + r - level * 2 * r;
		float amplitude = level > 0 && level < 1 ? r * 0.05f : 0;
		path.reset();
		path.moveTo(cx - r, surface);
		for (float x = -r; x <= r; x += r / 16) {
			path.lineTo(cx + x, surface + amplitude * (float) Math.sin(x / r * Math.PI * 2 + phase));
		}
		path.lineTo(cx + r, cy + r);
		path.lineTo(cx - r, cy + r);
		path.close();

		canvas.save();
		Path flask = new Path();
		flask.addCircle(cx, cy, r, Path.Direction.CW);
		canvas.clipPath(flask);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(!corrected ? COLOR_UNCORRECTED : level < 0.1f ? COLOR_LOW : COLOR_WATER);
		canvas.drawPath(path, paint);
		canvas.restore();

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(corrected ? COLOR_WATER : COLOR_UNCORRECTED);
		canvas.drawCircle(cx, cy, r, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(r / 3);
		String text = corrected ? Math.round(level * 100) + "%" : getResources().getString(R.string.water_uncorrected);
		canvas.drawText(text, cx, cy, paint);
		if (tips) {
			paint.setTextSize(r / 7);
			canvas.drawText(getResources().getString(R.string.water_tips), cx, cy + r / 3, paint);
		}
	}
}
