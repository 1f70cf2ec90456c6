package com.valvalio.android.sjbtj.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Monthly history for every province but "079": per month, oldest to newest, a grey bar for the
 * month's total and beside it a bar for the used amount (orange once it is above the total),
 * with the used MB above it and the month number below. Six months fill the view; more scroll.
 */
public class HistoryDrawView extends TouchMoveView {

	private static final int VISIBLE_MONTHS = 6;
	private static final int COLOR_TOTAL = Color.rgb(202, 202, 199);
	private static final int COLOR_USED = Color.rgb(15, 182, 218);
	private static final int COLOR_OVER = Color.rgb(249, 156, 3);

	private final List<MonthData> trafficData = new ArrayList<MonthData>();
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int columnWidth;

	public HistoryDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.DKGRAY);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		viewWidth = getWidth();
		viewHeight = getHeight();
		columnWidth = viewWidth / VISIBLE_MONTHS;
		totalWidth = Math.max(VISIBLE_MONTHS, trafficData.size()) * columnWidth;
	}

	public void setTrafficData(List<MonthData> listData) {
		trafficData.clear();
		trafficData.addAll(listData);
		totalWidth = Math.max(VISIBLE_MONTHS, trafficData.size()) * columnWidth;
		// Shows the newest months: onDraw clamps the offset to the right end of the content.
		positionMove(Integer.MIN_VALUE / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float max = 0;
		for (MonthData data : trafficData) {
			max = Math.max(max, Math.max(data.totalMb, data.usedMb));
		}
		float text = textPaint.getTextSize();
		float baseY = viewHeight - text * 2;
		float plotHeight = baseY - text * 2;
		float barWidth = columnWidth / 4f;
		for (int i = 0; i < trafficData.size(); i++) {
			MonthData data = trafficData.get(i);
			float center = columnWidth * i + columnWidth / 2f;
			float totalTop = baseY - barHeight(data.totalMb, max, plotHeight);
			float usedTop = baseY - barHeight(data.usedMb, max, plotHeight);
			barPaint.setColor(COLOR_TOTAL);
			canvas.drawRect(center - barWidth, totalTop, center, baseY, barPaint);
			barPaint.setColor(data.usedMb > data.totalMb ? COLOR_OVER : COLOR_USED);
			canvas.drawRect(center, usedTop, center + barWidth, baseY, barPaint);
			canvas.drawText(String.valueOf((int) data.usedMb), center + barWidth / 2, usedTop - text / 2, textPaint);
			canvas.drawText(monthLabel(data.month), center, baseY + text * 3 / 2, textPaint);
		}
		barPaint.setColor(COLOR_TOTAL);
		canvas.drawLine(0, baseY, Math.max(totalWidth, viewWidth), baseY, barPaint);
	}

	private static float barHeight(float value, float max, float plotHeight) {
		return max <= 0 || value <= 0 ? 0 : value / max * plotHeight;
	}

	/** "201403" gives "3"; a month string that is not numeric is shown as it is. */
	private static String monthLabel(String month) {
		if (month == null || month.length() < 2) {
			return String.valueOf(month);
		}
		try {
			return String.valueOf(Integer.parseInt(month.substring(month.length() - 2)));
		} catch (NumberFormatException e) {
			return month;
		}
	}

	/** One month: "yyyyMM", the month's total and its used amount in MB. */
	public static class MonthData {
		public String month;
		public float totalMb;
		public float usedMb;

		public MonthData(String month, float totalMb, float usedMb) {
			this.month = month;
			this.totalMb = totalMb;
			this.usedMb = usedMb;
		}
	}
}
