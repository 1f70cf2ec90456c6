/*
 * Draws a month of daily traffic values as a horizontally scrollable chart, either as vertical
 * stems or as a smoothed line with dots. Each day of the current month gets one scaleLength-wide
 * slot. Bar heights are scaled against the largest value seen, and colors compare each value to a
 * daily share of the contrast value. setTrafficData sorts the entries, fills missing days with
 * zeros and scrolls the chart. onLayout derives baseY and graphHeight, which onDraw needs. In line
 * mode the points go through a cubic spline per axis, sampled 12 times per segment.
 */
package com.valvalio.android.sjbtj.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.valvalio.android.sjbtj.R;
import com.valvalio.android.sjbtj.nettraffic.DateUtils;
import unnamed.BusinessHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class TrafficDrawView extends TouchMoveView {
	
	/** 柱图 */
	public static final int MODE_BAR = 0;
	/** 折线 */
	public static final int MODE_LINE = 1;
	
	/** 曲线每段的插值点数 */
	private static final int CURVE_SEGMENTS = 12;
	
	/** 表示柱子的颜色 */
	public static final int COLOR_ORANGE = Color.rgb(249, 156, 3);
	public static final int COLOR_BLUE = Color.rgb(15, 182, 218);
	public static final int COLOR_GREEN = Color.rgb(120, 200, 53);
	/**
	 * Gray is used for the axis, the ticks and the day labels; the other three colors mark value
	 * levels in applyBarColor.
	 */
	public static final int COLOR_GRAY = Color.rgb(202, 202, 199);
	
	/**  刻度线的长度  */
	private int scaleLength;
	/** 标识的轴长 */
	private int markLength;
	/** 柱子的线宽 */
	private int strokeWidth;
	/** 刻度顶部文字与顶部线的距离 */
	private int topTextMargin;
	/** 刻度底部文字与底部线的距离 */
	private int bottomTextMargin;
	
	/** 文字大小 */
	private int textSize;
	/** 刻度个数 */
	private int scaleCount;
	/** 最大量度高度 */
	private int graphHeight;  
	/** 流量数据 */
	private List<TrafficData> trafficData;
	/** X轴的Y坐标 */
	private int baseY;
	/** 偏移量 */
	private int offsetY = 0;

	/** 比较值 */
	private float contrastValue;
	/** 绘图模式 */
	private int graphMode = MODE_BAR;
	/** 画笔 */
	private Paint axisPaint;
	/**
	 * Shared by stems, value text and dots; applyBarColor resets its color before each use.
	 */
	private Paint valuePaint;
	/** 单位比例尺 */
	private float unitScale;
	/** 最大数据 */
	private float maxValue = 0;
	
	/**
	 * Point of the last value drawn in line mode; the first entry's slot resets it to zero.
	 */
	private int lastBarX;
	private int lastBarY;
	
	private int circleRadius;
	
	/** 圆点外圈的边距（dp） */
	private int circlePadding = 2;
	
	private int backgroundColor;

	private float unusedValue = 0;
	
	/**
	 * The code reads this by character position: 0–4 for the year, 5–7 for the month and 5–10 for
	 * the month-day part, so it must follow that layout.
	 */
	private String currentDate = DateUtils.getCurrentDate();
	
	public TrafficDrawView(Context context) {
		super(context);
		initFromResources();
		initFields();
	}

	public TrafficDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFromResources();
		initFields();
	}

	private void initFromResources() {
		Resources resources = getContext().getResources();
		scaleLength = resources.getDimensionPixelSize(R.dimen.base_scale_length);
		markLength = resources.getDimensionPixelSize(R.dimen.base_mark);
		topTextMargin = resources.getDimensionPixelSize(R.dimen.top_text);
		bottomTextMargin = resources.getDimensionPixelSize(R.dimen.bottom_text);
		circleRadius =resources.getDimensionPixelSize(R.dimen.circle_radius);
		backgroundColor = resources.getColor(R.color.history_draw_bg);
		// The cast requires the view to be created with an Activity context.
		textSize = spTopx(10, (Activity)getContext());
		strokeWidth = scaleLength / 3;
		
		axisPaint = new Paint();
		axisPaint.setColor(COLOR_GRAY);
    	axisPaint.setTextSize(textSize);
    	//bold
    	axisPaint.setTypeface(Typeface.DEFAULT_BOLD);
    	axisPaint.setFakeBoldText(true);
    	axisPaint.setAntiAlias(true);
        
        valuePaint = new Paint();
        valuePaint.setStrokeWidth(strokeWidth);
        valuePaint.setTextSize(textSize);
        //bold
        valuePaint.setTypeface(Typeface.DEFAULT_BOLD);
        valuePaint.setFakeBoldText(true); //设置是否为粗体文字 
        valuePaint.setAntiAlias(true);
        scaleCount = daysInMonth();
        // One slot per day plus 1 px so the last tick fits; for example, 30 days at 40 px gives
        // 1201.
        totalWidth = scaleCount * scaleLength + 1;
        
        trafficData = new ArrayList<TrafficDrawView.TrafficData>();
        
        unitScale = contrastValue / scaleCount;
        
        // Leaves room below the baseline for a dot's radius.
        offsetY = circleRadius;
	}
	
	/* right about find the wide and high when onLayout is invoke*/
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		viewWidth = getWidth();
	    viewHeight = getHeight();
	    
		// Example: a height of 300, text size 30, bottom margin 10 and offset 8 give baseY 252.
		// With a top margin of 12 and radius 8, graphHeight is 252 − 50 = 202.
		baseY = viewHeight - textSize - bottomTextMargin - offsetY;
		graphHeight = baseY - (textSize + topTextMargin + circleRadius);
	}
	
	//set the contrast value
	public void setContrastValue(long contrastValue) {
		// Converts bytes to megabytes; 1048576 bytes becomes 1.0.
		this.contrastValue =  contrastValue / (1024.0f * 1024) ;
		postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		/* draw the scalelines */
		for (int i = 0;  i < (scaleCount + 1); i++) {
			
			// Runs scaleCount + 1 times, one tick at each slot boundary including the right end.
			int scaleX = i * scaleLength;
			
			//draw the scale
			axisPaint.setStrokeWidth(1);
			canvas.drawLine(scaleX, baseY + offsetY, scaleX, baseY + offsetY + markLength, axisPaint);
			
			//draw the date
			String date = buildDayLabel(currentDate.substring(5, 10), i + 1);
			// Centers the label within the slot that starts at i*scaleLength, measured with
			// valuePaint.
			int textX = centerTextX(valuePaint,  date, i * scaleLength);
			int textY = baseY + bottomTextMargin + offsetY;
			
			axisPaint.setTypeface(BusinessHandler.getInstance().fontDefendTraffic);
			// The closing tick has no day of its own.
			if (i < scaleCount)
				canvas.drawText(date, textX, textY,axisPaint); //画文字 x坐标，y坐标
			
			//draw the value
			if (trafficData == null || trafficData.size() == 0 || scaleCount <= i)
				continue;
			
			// Every entry is scanned for each slot, and sameDay matches them by their last two
			// characters.
			int dataSize = trafficData.size();
			for (int p = 0; p < dataSize; p++) {
				TrafficData data = trafficData.get(p);
				if (! sameDay(data.date, date))
					continue;
				//apply the bar's color by the data's value
				applyBarColor(data.value);
				
				//draw the bar
				switch (graphMode) {
				case MODE_BAR:
					// The stem stands at the slot's center.
					drawStemBar(canvas, data, i * scaleLength + scaleLength / 2, i * scaleLength);
					break;
					case MODE_LINE:
						//draw the bar base on the data's value and position 
						
						//首个线条柱绘制
						int day = Integer.valueOf(trafficData.get(0).date.split("-")[1]) - 1;
						if (i == day) {
							lastBarX = 0;
		    				lastBarY = 0;
						} 
						else if (i == scaleCount - 1) {
		    			} 
						drawBar(canvas, data, i * scaleLength + scaleLength/2, i * scaleLength );
					break;
				}
			}
		
		} 
		//绘制曲线
		if (trafficData != null && trafficData.size() != 0 && graphMode ==  MODE_LINE) {
			
			// The point lists are rebuilt on every draw from the current data.
			xPositions.clear();
		    yPositions.clear();
		    for (int k = 0; k < trafficData.size(); k++) {
		    	TrafficDrawView.TrafficData data = trafficData.get(k);
		    	Integer day = Integer.valueOf(data.date.split("-")[1]) - 1;
				// Example: day 7 with 40 px slots gives x = 6*40 + 20 = 260.
				int x = day * scaleLength + scaleLength / 2;
				// Larger values sit higher because screen y grows downward.
				int y = baseY - valueToHeight(data.value);
				xPositions.add(x);
				yPositions.add(y);
		    }
		    
		    	if (xPositions.size() == trafficData.size() && trafficData.size() != 0) {
			
			    	// computeSpline reads the second value, so the curve needs at least two
			    	// points.
			    	if (xPositions.size() >= 2) {
						
						List<Cubic> xSpline = computeSpline(xPositions);
						List<Cubic> ySpline = computeSpline(yPositions); 
						
						curvePath.reset();
						curvePath.moveTo(xSpline.get(0).eval(0), ySpline.get(0).eval(0));
						    
						// Each segment between neighboring points is sampled at u = 1/12 … 12/12.
						// evalY clamps y to baseY so overshoot never dips below the axis.
						for (int i = 0; i < xSpline.size(); i++) {
						    for (int j = 1; j <= CURVE_SEGMENTS; j++) {
						        float u = j / (float) CURVE_SEGMENTS;
						        curvePath.lineTo(xSpline.get(i).eval(u), ySpline.get(i).evalY(u));
						    }
						}
						linePaint.setAntiAlias(true);
						linePaint.setColor(COLOR_BLUE);
						linePaint.setStyle(Style.STROKE);
						linePaint.setStrokeWidth(5f);
						canvas.drawPath(curvePath, linePaint);
				    }
			    	
			    	//绘制点
			    	for (int k = 0; k < xPositions.size(); k++) {
			    		
			    		TrafficData data = trafficData.get(k);
			    		Integer bX = xPositions.get(k);
				    	Integer bY = yPositions.get(k);
				    	
				    	valuePaint.setStrokeWidth(1);
						valuePaint.setStyle(Style.FILL);
					    valuePaint.setColor(backgroundColor);
					    // A slightly larger circle in the background color is drawn first, which
					    // sets each dot apart from the curve.
					    canvas.drawCircle(bX, bY, circleRadius + DensityUtil.dpToPx(getResources(), circlePadding), valuePaint);
					    
					    valuePaint.setStrokeWidth(1);
						valuePaint.setStyle(Style.FILL);
					    applyBarColor(data.value);
					    canvas.drawCircle(bX, bY, circleRadius, valuePaint);
					    
				    }
		    	}
		    
			}
		
			//draw x axis
			axisPaint.setStrokeWidth(1);
			// The x axis is drawn last, on top, across the full width.
			canvas.drawLine(0, baseY + offsetY, totalWidth, baseY + offsetY,axisPaint);
		}

	List<Integer> xPositions;
	List<Integer> yPositions;
	
	/**
	 * In line mode this records the point in lastBarX/lastBarY and draws the value text above it;
	 * the curve itself is drawn later in onDraw.
	 */
	private void drawBar(Canvas canvas, TrafficData data, int x, int rangeStart) {
		
		String text = String.valueOf(data.value);
		int y = baseY - valueToHeight(data.value); //查询柱子的长度
		
		if (lastBarX != 0) {
			Paint linePaint = new Paint();
			linePaint.setColor(COLOR_BLUE);
			linePaint.setStrokeWidth(5f);
			linePaint.setAntiAlias(true);
		} 
		
		lastBarX = x;
		lastBarY = y;
		
		int textX = centerTextX(valuePaint, text, rangeStart); // 查询数量居中
		// Raised by half a radius more so the text clears the dot.
		int textY = y - topTextMargin - circleRadius / 2;
		
		valuePaint.setTypeface(BusinessHandler.getInstance().fontDefendTraffic);
		canvas.drawText(text, textX, textY, valuePaint); //数量值的绘制 x坐标，y坐标
		axisPaint.setStrokeWidth(0.5f);
	}

	private void drawStemBar(Canvas canvas, TrafficData data, int x, int rangeStart) {
		String text = String.valueOf(data.value);
		int y = baseY - valueToHeight(data.value);
		
		// The stem runs from the baseline up to the value's height.
		canvas.drawLine(x, baseY, x, y, valuePaint);
		
		int textX = centerTextX(valuePaint, text, rangeStart);
		int textY = y - topTextMargin;
		canvas.drawText(text, textX, textY, valuePaint);
	}

	private int centerTextX(Paint paint, String text, int rangeStart) {
		// Example: a 40 px slot, 16 px of text and a slot start of 80 give x = 92.
		return (scaleLength - (int)paint.measureText(text)) / 2 + rangeStart;// 查询文字的宽度
	}

	/**
	 * Both modes compare against a daily budget of contrastValue/scaleCount. With 300 MB over 30
	 * days the budget is 10: a value of 9 or more is orange, below 4 is green, and anything
	 * between is blue. A budget of 0 makes every non-negative value orange.
	 */
	private void applyBarColor(float value) {
		int color = COLOR_BLUE;
		float con = 0;
		switch (graphMode) {
		case MODE_BAR:
			con = contrastValue / scaleCount;
			break;
		case MODE_LINE:
			con = contrastValue / scaleCount;
			break;
		}
		if (value >=  (con  * 0.9)) {
			color = COLOR_ORANGE;
		} else if (value <  (con * 0.4)) {
			color = COLOR_GREEN;
		} else {
			color = COLOR_BLUE;
		}
		
		valuePaint.setColor(color);
	}

	private int valueToHeight(float value) {
		// Scales linearly to the tallest value; with a max of 50 and graphHeight 200, a value of
		// 12.5 gives 50 px.
		float height =  value  / maxValue * graphHeight;
		return (int)height;
	}
	
	public void setTrafficData(List<TrafficData> listData, int moveTime) {
		this.trafficData = listData;
		//排序好
		if (trafficData != null && trafficData.size() > 0) {
			
			// Sorting by day first lets gaps be found between neighboring entries.
			Collections.sort(trafficData);
			int size = trafficData.size();
			
			// size is read once, so zero entries added in the loop are not visited; the final sort
			// puts them in place.
			for (int i = 0; i < size; i++) {
				
				TrafficData data = trafficData.get(i);
				int monthDay = Integer.valueOf(data.date.split("-")[1]);
				
				if (i != 0) {
					
					TrafficData previous = trafficData.get(i - 1);
					int previousDay = Integer.valueOf(previous.date.split("-")[1]);
					
					if (monthDay - previousDay > 1) {
						int step = monthDay - previousDay - 1;
						
						for (int j = 0; j < step; j++) {
							// Example: days 3 and 6 give step 2, which adds entries for days 04
							// and 05 using the current entry's prefix.
							trafficData.add(new TrafficData(0, data.date.split("-")[0] + "-" + String.format("%02d", previousDay + j + 1)));
						}
					}
				}

				// maxValue only grows, keeping the largest value from every call so far.
				if (data.value > maxValue) {
					maxValue = data.value;
				}
			}
			
		}
		Collections.sort(trafficData);
		postInvalidate();
		// Scrolls by the negated position of slot moveTime's left edge plus half the view width.
		positionMove(- (this.totalWidth * moveTime) / daysInMonth() + getWidth() / 2);
	}

	public int getmScaleCount() {
		return scaleCount;
	}
	
	public void setmScaleCount(int mScaleCount) {
		this.scaleCount = mScaleCount;
	}
	
	public int getmGraph() {
		return graphMode;
	}

	public void setmGraphMode(int graph) {
		this.graphMode = graph;
	}
	
	public static class TrafficData implements Comparable<TrafficData> {
		
		public float value;
		public String date;
		
		public TrafficData(float value, String date) {
			this.value = value;
			this.date = date;
		}

		/**
		 * Orders entries by the day after the dash; equal days compare as -1, never 0.
		 */
		@Override
		public int compareTo(TrafficData another) {
			int x = Integer.valueOf(date.split("-")[1]);
			int y = Integer.valueOf(another.date.split("-")[1]);
			return x <= y ? -1 : 1;
		}
	}
	
	public static int spTopx(float sp, Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();  
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float scale = dm.scaledDensity;
        
        // Rounds to the nearest pixel; 10 sp at a scaled density of 2 gives 20.
        return (int) (sp * scale + 0.5f);
	}
	
	
	
	private int daysInMonth() {
		int month = Integer.parseInt(currentDate.substring(5, 7));
		int day = 28;
		switch(month) {
		case 1:
		case 3:
        case 5:
        case 7:
        case 8:
        case 10:
        case 12: {
            day = 31;
        }
            break;

        case 2: { //判断是否为闰年
        	int year = Integer.parseInt(currentDate.substring(0, 4));
        	// Every year divisible by 4 gets 29 February days.
        	day = (year % 4 == 0) ? 29 : 28;
        }
        	break;
        default: {
        	day = 30;
        }
            break;
		}
		return day;
	}
	
	private String buildDayLabel(String date, int day) {
		date.replace("-", "/");
		String dayLabel = String.valueOf(day);
		if (day < 10) {
			dayLabel = "0" + day;
		}
		// Replaces the last two characters with the zero-padded day; "05-17" with day 3 becomes
		// "05-03", and the input's separators are kept.
		return date.substring(0, date.length() - 2) + dayLabel;
	}
	
	private boolean sameDay(String date, String dateDraw) {
		// Only the last two characters, the day, are compared, so "04-07" and "05-07" match.
		return date.substring(date.length() - 2, date.length()).equals(dateDraw.substring(dateDraw.length() - 2, dateDraw.length()));
	}
	
	/** Used for drawing lines. */
	Paint linePaint;

	Path fillPath;

	/**
	 * Defines the curve.
	 */
	Path curvePath;
	
	List<Point> points;

	boolean smoothEnabled;

	boolean fillEnabled;
	
	/**
	 * Creates the paths and point lists onDraw uses; both constructors call it before any draw.
	 */
	private void initFields() {
		linePaint = new Paint();

		fillPath = new Path();
		curvePath = new Path();

		points = new LinkedList<Point>();
		xPositions = new LinkedList<Integer>();
		yPositions = new LinkedList<Integer>();

		smoothEnabled = true;
		fillEnabled = true;
	}
	
	/**
	 * Builds a cubic for each pair of neighboring values. A forward sweep (fsarr, sarr) and back
	 * substitution (earr) solve the tridiagonal system for the slope at each point, and each
	 * segment's coefficients follow from its end values and slopes. Example: values 0 and 30 give
	 * slopes 30 and 30, so the segment is 0 + 30u, a straight line. The result has size − 1 cubics
	 * and needs at least two values.
	 */
	private List<Cubic> computeSpline(List<Integer> vals) {
		int length = vals.size() - 1;
	    float[] fsarr = new float[length + 1];
	    float[] sarr = new float[length + 1];
	    float[] earr = new float[length + 1];
	    fsarr[0] = 0.5f;
	    for (int i = 1; i < length; i++) {
	        fsarr[i] =1/(4 -fsarr[i-1]);
	    }
	    fsarr[length] = 1/(2-fsarr[length-1]);

	    sarr[0] = 3*(vals.get(1)-vals.get(0) )* fsarr[0];
	    for ( int i = 1; i < length; i++) {
	        sarr[i] = (3*(vals.get(i+1)-vals.get(i-1))-sarr[i-1]) * fsarr[i];
	    }
	    sarr[length] = (3*(vals.get(length)-vals.get(length-1))-sarr[length-1]) * fsarr[length];

	    earr[length] = sarr[length];
	    for (int i = length-1; i >= 0; i--) {
	        earr[i] = sarr[i] - fsarr[i] * earr[i+1];
	    }

	    List<Cubic> result = new LinkedList<Cubic>();
	    for (int i = 0; i < length; i++) {
	        float constant = vals.get(i);
	        float linear = earr[i];
	        float quadratic = 3*(vals.get(i+1)- vals.get(i)) - 2*earr[i] - earr[i+1];
	        float cubic = 2*(vals.get(i) - vals.get(i+1)) + earr[i] + earr[i+1];

	        Cubic cub = new Cubic(constant, linear, quadratic, cubic);
	        result.add(cub);
	    }
	    return result;
	}

	/**
	 * Inner, non-static class so evalY can read the view's baseY.
	 */
	public class Cubic {
		float constant;
	    float linear;
	    float quadratic;
	    float cubic;

	    public Cubic(float constant, float linear, float quadratic, float cubic){
	        this.constant = constant;
	        this.linear = linear;
	        this.quadratic = quadratic;
	        this.cubic = cubic;
	    }
	    
	    public float evalY(float u) {
	        // Horner evaluation of constant + linear·u + quadratic·u² + cubic·u³ for u from 0 to
	        // 1.
	        float y = (((cubic*u + quadratic)*u) + linear)*u +constant;   
	        if (y > baseY) y = baseY;
	        return y;
	    }
	    public float eval(float u) {
	        return (((cubic*u + quadratic)*u) + linear)*u +constant;   
	    }
	}
}
