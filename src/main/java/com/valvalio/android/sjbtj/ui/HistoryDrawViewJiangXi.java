/*
 * Draws a monthly usage chart: a row of month labels ending at the current month, and above it a
 * smooth curve through one dot per month that has data. setTrafficData stores the entries, finds
 * the largest used value and asks for a redraw. onLayout measures the view and rebuilds the sizes
 * and paints once the width is known. onDraw then finds each month's value with getTrafficData,
 * scales it against that largest value with valueToHeight, and joins the dots with a spline built
 * by computeSplines and evaluated through Cubic. The columns, the month arithmetic and the dot
 * colours all depend on mScaleCount.
 */
package com.valvalio.android.sjbtj.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.valvalio.android.sjbtj.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import unnamed.BusinessHandler;

public class HistoryDrawViewJiangXi extends TouchMoveView{

    public HistoryDrawViewJiangXi(Context context) {
        super(context);
        initDrawing();
        initCollections();
    }

    public HistoryDrawViewJiangXi(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawing();
        initCollections();
    }

    /**
     * Each constructor calls this while the width is still 0, so (0 - 1) / 6 truncates to a
     * columnWidth of 0. onLayout calls it again once the real width is known, which rebuilds every
     * size and paint, including strokeWidth, from the new columnWidth.
     */
    private void initDrawing() {
        Resources resources = getContext().getResources();
        // The 1 px is kept back so the right edge line fits. For example, width 721 gives 720 / 6
        // = 120 per column, and totalWidth is 721.
        columnWidth = (getWidth() - 1) / defaultScaleCount();
        baseMarkSize =     resources.getDimensionPixelSize(R.dimen.base_mark);
        topTextSize =      resources.getDimensionPixelSize(R.dimen.top_text);
        bottomTextSize =   resources.getDimensionPixelSize(R.dimen.drawview_bottom_text);
        circleRadius =     resources.getDimensionPixelSize(R.dimen.circle_radius);
        backgroundColor =  resources.getColor(R.color.history_draw_bg);
        textSize = DensityUtil.sp2px(getContext(), 8);
        // The stroke is a third of a column, so a width of 120 gives 40.
        strokeWidth = columnWidth / 3;
        textPaint = new Paint();
        textPaint.setColor(COLOR_GREY);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setFakeBoldText(true);
        textPaint.setAntiAlias(true);
        chartPaint = new Paint();
        chartPaint.setStrokeWidth(strokeWidth);
        chartPaint.setTextSize(textSize);
        chartPaint.setTypeface(Typeface.DEFAULT_BOLD);
        chartPaint.setFakeBoldText(true);
        chartPaint.setAntiAlias(true);
        // 6 unless setmScaleCount has set a count.
        if (mScaleCount == 0) {
            mScaleCount = defaultScaleCount();
        }
        totalWidth = mScaleCount * columnWidth + 1;
    }


    /**
     * baselineY is the zero line of the plot, with the month labels, text and bottomMargin below
     * it. plotHeight leaves room above the tallest dot for its radius and its value label. For
     * example, height 400 with textSize 20, bottomTextSize 30 and bottomMargin 70 gives baselineY
     * 280.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        initDrawing();
        viewWidth = getWidth();
        viewHeight = getHeight();
        baselineY = viewHeight - textSize - bottomTextSize - bottomMargin;
        plotHeight = baselineY - (textSize + topTextSize + circleRadius);
    }


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

        chartPaint.setStrokeWidth(strokeWidth);
        // Calendar.MONTH counts from 0, so adding 1 gives the usual 1 to 12.
        Calendar c = Calendar.getInstance();
        int currentMonth = c.get(Calendar.MONTH) + 1;
        chartPaint.setStyle(Paint.Style.FILL);
        // 绘制下方的刻度
        for (int i = 0; i < mScaleCount; i++) {
            textPaint.setStrokeWidth(1);
            // Column i is (mScaleCount - i - 1) months before now. For example, in month 3 with
            // six columns, column 0 gives -2, which wraps to 10, so the labels read 10, 11, 12, 1,
            // 2, 3.
            int month = currentMonth - (mScaleCount - i - 1);
            if (month <= 0) {
                month += MONTHS_PER_YEAR;
            }
            String scale = month + "";
            int textX = centerTextX(chartPaint, scale, columnWidth * i);
            // The label baseline sits one and a half label heights below the plot's zero line.
            int textY = baselineY + bottomTextSize * 3 / 2;
            textPaint.setTypeface(BusinessHandler.getInstance().fontDefendTraffic);
            textPaint.setTextSize(bottomTextSize);
            textPaint.setColor(getResources().getColor(R.color.conmmd_black));
            // The last column is the current month and gets the highlight colour.
            if (i == mScaleCount - 1) {
                textPaint.setColor(HIGHLIGHT_COLOR);
            }
            canvas.drawText(scale, textX, textY, textPaint);
        }
        chartPaint.setStrokeWidth(1);

        if (trafficData != null) {
            if (trafficData.size() != 0) {
                // These lists live across draws, so they are emptied before this draw's dots are
                // added.
                xPositions.clear();
                yPositions.clear();
                List<Float> values = new ArrayList<Float>();
                for (int i = 0; i < mScaleCount; i++) {
                    int month = currentMonth - (mScaleCount - i - 1);
                    if (month <= 0) {
                        month += MONTHS_PER_YEAR;
                    }
                    // The key is the zero-padded month number. A missing month returns -1, and
                    // the v >= 0 check leaves it off the curve.
                    float v = getTrafficData(String.format("%02d", month));

                    // fx is the column's centre. For example, column 2 with a width of 120 gives
                    // 240 + 60 = 300.
                    float fx = columnWidth * i + columnWidth / 2;
                    float fy = baselineY - valueToHeight(v);

                    if (v >= 0) {
                        xPositions.add((int)fx);
                        yPositions.add((int)fy);
                        values.add(v);
                    }

                }

                //增加6个点才绘制曲线
                if(xPositions.size() == 6) {
                    // x and y are splined separately, each as a function of the dot's index, so
                    // the curve passes through every dot in column order.
                    List<Cubic> xCubics = computeSplines(xPositions);
                    List<Cubic> yCubics = computeSplines(yPositions);

                    curvePath.reset();
                    curvePath.moveTo(xCubics.get(0).eval(0), yCubics.get(0).eval(0));
                    // With six dots there are five segments. Each is sampled at u = 1/12 through
                    // 12/12, which gives 60 straight pieces. Sampling starts at j = 1 because u =
                    // 0 repeats the previous end point, or the moveTo point for the first segment.
                    for (int i = 0; i < xCubics.size(); i++) {
                        for (int j = 1; j <= 12; j++) {
                            float u = j / (float) 12;
                            curvePath.lineTo(xCubics.get(i).eval(u), yCubics.get(i).eval(u));
                        }
                    }

                    linePaint.setAntiAlias(true);
                    linePaint.setColor(LINE_COLOR);
                    linePaint.setStyle(Paint.Style.STROKE);
                    linePaint.setStrokeWidth(5);
                    canvas.drawPath(curvePath, linePaint);

                    for (int i = 0; i < xPositions.size(); i++) {
                        Integer x = xPositions.get(i);
                        Integer y = yPositions.get(i);
                        chartPaint.setStrokeWidth(1);
                        chartPaint.setStyle(Paint.Style.FILL);
                        chartPaint.setColor(backgroundColor);
                        // A background-coloured disc a little larger than the dot is painted over
                        // the curve, so the line stops just short of each dot.
                        canvas.drawCircle(x, y, circleRadius + DensityUtil.dpToPx(getResources(), haloPadding), chartPaint);

                        chartPaint.setStrokeWidth(1);
                        chartPaint.setStyle(Paint.Style.FILL);
                        // Index i counts dots, not columns. Only when all six columns have a dot
                        // does the sixth dot fall in the current month's column and get the
                        // highlight.
                        applyBarColor(chartPaint, i);
                        canvas.drawCircle(x, y, circleRadius, chartPaint);

                        // The label is the value found for the dot's month.
                        String data = String.valueOf(values.get(i).intValue());
                        int textX = centerTextX(chartPaint, data, columnWidth * i);
                        // The value label sits above the dot, raised by topTextSize plus half the
                        // radius.
                        int textY = y - topTextSize - circleRadius / 2;
                        chartPaint.setTypeface(BusinessHandler.getInstance().fontDefendTraffic);
                        chartPaint.setTextSize(bottomTextSize);

                        canvas.drawText(data, textX, textY, chartPaint);
                    }
                }
            }
        }
	}
	
	/**
	 * Centres the text in the column that starts at base. For example, columnWidth 120 and a text
	 * width of 20 give base + 50.
	 */
	private int centerTextX(Paint paint, String data, int base) {
		return (columnWidth - (int) paint.measureText(data)) / 2 + base;
	}

    private void applyBarColor(Paint paint, int i) {
        paint.setColor(LINE_COLOR);
        if (i ==  mScaleCount - 1) {
            paint.setColor(HIGHLIGHT_COLOR);
        }
    }
	
	/**
	 * 计算数值v对应的高度
	 */
	private int valueToHeight(float v) {
		// The largest used value reaches the full plotHeight. For example, v 50 with a maximum of
		// 200 and plotHeight 240 gives 60 px.
		float base = v / maxTraffic;
		float temp = base * plotHeight; // 该柱子所占的高度
		return (int) temp;
	}
	
	/**
	 * 使用一组数据
	 */
	public void setTrafficData(List<TrafficData> listData) {
		// The entries are copied into this view's own list, so later changes to the caller's list
		// do not show here.
		trafficData.clear();
		trafficData.addAll(listData);
		// Resetting to 0 lets a new data set with smaller values scale up to the full height
		// again.
		maxTraffic = 0;
		if (trafficData != null && trafficData.size() > 0) {
			int nSize = trafficData.size();
			for (int i = 0; i < nSize; i++) {
				TrafficData currData = trafficData.get(i);
				// The largest used value of this data set sets the scale.
				if (currData.used > maxTraffic) {
					maxTraffic = currData.used;
				}
			}
		}
		
		// postInvalidate asks for a redraw even when it is called off the UI thread.
		postInvalidate();
	}
	
	/**
	 * Written only by setTrafficData; onDraw and getTrafficData read it.
	 */
	private List<TrafficData> trafficData = new ArrayList<TrafficData>();
	
	/**
	 * The used value that maps to the full plotHeight.
	 */
	private float maxTraffic = 0;
	
	private int columnWidth;
	private int baseMarkSize;
	private int strokeWidth;
	private int topTextSize;
	private int bottomTextSize;
	private int circleRadius;
	private int plotHeight;
	private int backgroundColor;

	private int bottomMargin = DensityUtil.dip2px(getContext(), 35);

	
	private int baselineY;
	private int textSize;
	private Paint textPaint;
	private Paint chartPaint;
	/**
	 * Stays 0 until initDrawing replaces it with the default of 6.
	 */
	private int mScaleCount;

    Paint linePaint;
    Path guidePath;
    Path curvePath;
    List<Point> points;
    /**
     * Pixel positions of the dots drawn this pass, in column order, kept in step with the values
     * list in onDraw.
     */
    List<Integer> xPositions;
    List<Integer> yPositions;
    boolean smoothEnabled;
    boolean dirty;

    /**
     * Width of the background ring around each dot, in dp.
     */
    private int haloPadding = 2;

    public static final int COLOR_ORANGE = Color.rgb(249, 156, 3);//橙色
    public static final int COLOR_CYAN = Color.rgb(15, 182, 218);//蓝色
    public static final int COLOR_GREEN = Color.rgb(120, 200, 53);//绿色
    public static final int COLOR_GREY = Color.rgb(202, 202, 199);//灰色
    public static final int LINE_COLOR = 0xFF0BD3ED;
    public static final int HIGHLIGHT_COLOR = 0xFFA384E1;



    /**
     * One spline segment, constant + linear*u + quadratic*u^2 + cubic*u^3, for u from 0 to 1.
     */
    public class Cubic
    {
        float constant;
        float linear;
        float quadratic;
        float cubic;

        public Cubic(float constant, float linear, float quadratic, float cubic)
        {
            this.constant = constant;
            this.linear = linear;
            this.quadratic = quadratic;
            this.cubic = cubic;
        }

        public float eval(float u)
        {
            // Horner form, which needs three multiplications.
            return (((this.cubic * u) + this.quadratic) * u + this.linear) * u + this.constant;
        }
    }


	
	// 查找对应月份的数据，没有时默认-1
	public float getTrafficData(String month) {
		// -1 means no entry for this month, and onDraw skips it.
		float ret = -1;
		if (trafficData != null && trafficData.size() > 0) {
			int nSize = trafficData.size();
			for (int i = 0; i < nSize; i++) {
				TrafficData currData = trafficData.get(i);
				// An entry whose month is empty returns its value for every month. Otherwise the
				// month number ("7" or "201407") is compared, and a later match overwrites an
				// earlier one.
				if (TextUtils.isEmpty(currData.month)) {
					ret = currData.used;
					break;
				}
				if (Integer.parseInt(currData.month) % 100 == Integer.parseInt(month)) {
					ret = currData.used;
				}

			}
		}
		return ret;
	}
	
	/**
	 * 每项流量数据
	 */
	public static class TrafficData {
		public TrafficData(String month, float total, float used) {
			this.total = total;
			this.used = used;
			this.month = month;
		}
		public String month;
		public float total;
		/**
		 * The value plotted and printed above the dot.
		 */
		public float used;
	}
	
	/** 刻度个数 **/
	public int getmScaleCount() {
		return mScaleCount;
	}
	
	/** 设置刻度个数 **/
	public void setmScaleCount(int count) {
		// onDraw uses the new count at the next draw, while totalWidth changes only at the next
		// initDrawing. Setting 0 brings back the default of 6 at the next layout.
		this.mScaleCount = count;
	}

	private int defaultScaleCount() {
		return 6;
	}

    private static final int MONTHS_PER_YEAR = 12;

    private void initCollections()
    {
        linePaint = new Paint();
        guidePath = new Path();
        curvePath = new Path();
        points = new LinkedList<Point>();
        xPositions = new LinkedList<Integer>();
        yPositions = new LinkedList<Integer>();

        smoothEnabled = true;


        dirty = true;
    }

    /**
     * Builds a natural cubic spline through the values in x, at one unit of parameter per point.
     * It solves the tridiagonal system for the slope D at each point, with the Thomas algorithm:
     * the forward pass gives gamma and delta, the backward pass gives D. It returns x.size() - 1
     * segments and needs at least two points.
     */
    private List<Cubic> computeSplines(List<Integer> x)
    {
        int n = x.size() - 1;
        float[] gamma = new float[n + 1];
        float[] delta = new float[n + 1];
        float[] D = new float[n + 1];

        // The first and last rows, 2*D0 + D1 and D(n-1) + 2*Dn, are the natural end conditions;
        // the interior rows are D(i-1) + 4*Di + D(i+1) = 3*(x(i+1) - x(i-1)).
        gamma[0] = 1f/2f;
        for(int i = 1; i < n; i++)
        {
            gamma[i] = 1f/(4f - gamma[i - 1]);
        }

        gamma[n] = 1f/(2f - gamma[n - 1]);
        delta[0] = 3*(x.get(1) - x.get(0))*gamma[0];
        for(int i = 1; i < n; i++)
        {
            delta[i] = (3*(x.get(i + 1) - x.get(i - 1)) - delta[i - 1])*gamma[i];
        }
        delta[n] = (3*(x.get(n) - x.get(n - 1)) - delta[n - 1])*gamma[n];

        // Back substitution, from the last slope down to the first.
        D[n] = delta[n];
        for(int i = n - 1; i >= 0; i--)
        {
            D[i] = delta[i] - gamma[i]*D[i + 1];
        }

        List<Cubic> cubics = new LinkedList<Cubic>();
        for(int i = 0; i < n; i++)
        {
            // These Hermite coefficients make eval(0) = x(i), eval(1) = x(i+1) and the slopes at
            // the two ends D[i] and D[i+1], so neighbouring segments join smoothly.
            Cubic c = new Cubic(x.get(i), D[i], 3 * (x.get(i+1) - x.get(i)) - 2 * D[i] - D[i+1], 2 * (x.get(i) - x.get(i + 1)) + D[i] + D[i+1]);
            cubics.add(c);
        }
        return cubics;
    }



}
