package com.valvalio.android.sjbtj.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A line chart of one month's daily values: day 1 at the left edge of the plot, the month's last
 * day at the right, 0 on the bottom line (marginb above the view's bottom) and the total value on
 * the top line (margint below the view's top), with a grid line every yStep.
 */
public class MyChartView extends View {

	public enum ChartStyle {
		Line
	}

	private static final int GRID_COLOR = Color.rgb(222, 222, 222);
	private static final int LINE_COLOR = 0xFF0BD3ED;
	private static final int MAX_GRID_LINES = 20;

	private final TreeMap<Double, Double> values = new TreeMap<Double, Double>();
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private double yMax;
	private double yStep;
	private double totalValue;
	private String xUnit = "";
	private String yUnit = "";
	private boolean showValues;
	private int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
	private int marginTop;
	private int marginBottom;
	private ChartStyle style = ChartStyle.Line;

	public MyChartView(Context context) {
		this(context, null);
	}

	public MyChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setTextSize(9 * getResources().getDisplayMetrics().scaledDensity);
		textPaint.setColor(Color.GRAY);
		linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	/** Day-of-month to value in yUnit; yMax and yStep set the scale and the grid. */
	public void SetTuView(HashMap<Double, Double> dayToValue, double yMax, double yStep, String xUnit,
			String yUnit, boolean showValues) {
		values.clear();
		values.putAll(dayToValue);
		this.yMax = yMax;
		this.yStep = yStep;
		this.xUnit = xUnit;
		this.yUnit = yUnit;
		this.showValues = showValues;
		postInvalidate();
	}

	/** The value at the top line; 0 leaves yMax there. */
	public void setTotalvalue(double totalValue) {
		this.totalValue = totalValue;
		postInvalidate();
	}

	public void setCurrentMouth(int month) {
		this.month = month;
		postInvalidate();
	}

	public void setMargint(int px) {
		marginTop = px;
		postInvalidate();
	}

	public void setMarginb(int px) {
		marginBottom = px;
		postInvalidate();
	}

	public void setMstyle(ChartStyle style) {
		this.style = style;
		postInvalidate();
	}

	private int daysInMonth() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.MONTH, month - 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	private float left() {
		return getPaddingLeft() + textPaint.measureText("0000.0");
	}

	private float right() {
		return getWidth() - getPaddingRight() - textPaint.getTextSize();
	}

	private float bottom() {
		return getHeight() - marginBottom;
	}

	private float xOf(double day) {
		return (float) (left() + (day - 1) * (right() - left()) / Math.max(1, daysInMonth() - 1));
	}

	private float yOf(double value) {
		double scale = totalValue > 0 ? totalValue : yMax;
		if (scale <= 0) {
			return bottom();
		}
		return (float) (bottom() - value / scale * (bottom() - marginTop));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float text = textPaint.getTextSize();
		double scale = totalValue > 0 ? totalValue : yMax;
		linePaint.setColor(GRID_COLOR);
		for (int k = 0; yStep > 0 && k <= MAX_GRID_LINES && k * yStep <= scale * 1.0001; k++) {
			float y = yOf(k * yStep);
			canvas.drawLine(left(), y, right(), y, linePaint);
			canvas.drawText(String.format("%.1f", k * yStep), getPaddingLeft(), y + text / 3, textPaint);
		}
		canvas.drawText(yUnit, left() + text / 2, marginTop + text * 3 / 2, textPaint);
		int days = daysInMonth();
		for (int day = 1; day <= days; day += (day == 1 ? 4 : 5)) {
			canvas.drawText(day + xUnit, xOf(day) - text / 2, bottom() + text * 3 / 2, textPaint);
		}

		linePaint.setColor(LINE_COLOR);
		path.reset();
		boolean first = true;
		for (Map.Entry<Double, Double> entry : values.entrySet()) {
			float x = xOf(entry.getKey());
			float y = yOf(entry.getValue());
			if (first) {
				path.moveTo(x, y);
				first = false;
			} else {
				path.lineTo(x, y);
			}
		}
		if (style == ChartStyle.Line) {
			linePaint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, linePaint);
			linePaint.setStyle(Paint.Style.FILL);
		}
		for (Map.Entry<Double, Double> entry : values.entrySet()) {
			float x = xOf(entry.getKey());
			float y = yOf(entry.getValue());
			canvas.drawCircle(x, y, linePaint.getStrokeWidth() * 1.5f, linePaint);
			if (showValues) {
				canvas.drawText(String.format("%.1f", entry.getValue()), x, y - text / 2, textPaint);
			}
		}
	}
}
