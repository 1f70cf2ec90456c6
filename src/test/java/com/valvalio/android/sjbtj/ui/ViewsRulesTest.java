/*
 * Checks the drawing and touch rules of the app's custom views. Each view is drawn into a
 * RecordingCanvas that keeps only the calls of interest, and the recorded angles, positions, texts
 * and translations are compared with numbers worked out from the inputs. Touches go straight to
 * onTouchEvent. The tests cover the progress ring, the day and month charts, the draggable canvas,
 * the pie, both modes of the bill chart and the water bottle's refill notice.
 */
package com.valvalio.android.sjbtj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.BillFeeItem;

@RunWith(RobolectricTestRunner.class)
public class ViewsRulesTest {

	/**
	 * The Robolectric application; views built on it are never attached, so each test sizes them
	 * by hand with layout().
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** Records the arcs, circles, texts, path bounds and horizontal translation a view draws. */
	static class RecordingCanvas extends Canvas {
		/**
		 * Each arc is stored as start angle, sweep and stroke width, in that order.
		 */
		final List<float[]> arcs = new ArrayList<float[]>();
		/**
		 * Each circle is stored as centre x then centre y; the chart test reads index 1 as the
		 * height on screen.
		 */
		final List<float[]> circles = new ArrayList<float[]>();
		final List<String> texts = new ArrayList<String>();
		/**
		 * Only the exact bounds of each path are kept, which is enough to compare where curves lie
		 * horizontally.
		 */
		final List<RectF> paths = new ArrayList<RectF>();
		/**
		 * The sum of every dx passed to translate, so repeated translations add up; dy is ignored.
		 */
		float translateX;

		RecordingCanvas() {
			// A real 400 by 400 bitmap backs the canvas, so draw calls that are not overridden
			// still have a target.
			super(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
			arcs.add(new float[] { start, sweep, paint.getStrokeWidth() });
		}

		@Override
		public void drawCircle(float cx, float cy, float radius, Paint paint) {
			circles.add(new float[] { cx, cy });
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
		}

		@Override
		public void drawPath(Path path, Paint paint) {
			RectF bounds = new RectF();
			path.computeBounds(bounds, true);
			paths.add(bounds);
		}

		@Override
		public void translate(float dx, float dy) {
			translateX += dx;
		}
	}

	/**
	 * Each call runs the full draw pass on a fresh canvas, so the lists start empty and the
	 * translation starts at zero.
	 */
	private static RecordingCanvas draw(android.view.View view) {
		RecordingCanvas canvas = new RecordingCanvas();
		view.draw(canvas);
		return canvas;
	}

	private static void tap(android.view.View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and up go straight to onTouchEvent, bypassing dispatch, so only the view's own
		// handler sees the tap.
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void ringSectorStartsAtAngleAndKeepsItsSweepWithinOneTurn() {
		RoundProgressBar ring = new RoundProgressBar(context);
		ring.layout(0, 0, 100, 100);
		// Animation is off, so the first draw already shows the sweep that was set; the next test
		// leaves animation on.
		ring.setOpenAnimation(false);
		ring.setCurrentAngle(270);
		ring.setCurrentSweep(90);
		ring.setSectorWidth(8);
		// Index 1 is the sector, the arc drawn after the first one.
		float[] sector = draw(ring).arcs.get(1);
		assertEquals(270f, sector[0], 0.001);
		assertEquals(90f, sector[1], 0.001);
		assertEquals(8f, sector[2], 0.001);

		// More than the total (a sweep past 360) shows the full ring; a negative one nothing.
		ring.setCurrentSweep(450);
		// A sweep of 450 is drawn as 360 and a sweep of -40 as 0.
		assertEquals(360f, draw(ring).arcs.get(1)[1], 0.001);
		ring.setCurrentSweep(-40);
		assertEquals(0f, draw(ring).arcs.get(1)[1], 0.001);
	}

	@Test
	public void ringOpenAnimationGrowsTheSectorUpToItsSweep() {
		RoundProgressBar ring = new RoundProgressBar(context);
		ring.layout(0, 0, 100, 100);
		ring.setCurrentSweep(90);
		// With animation on, the first frame shows only part of the 90° sweep; after ten more
		// draws it reaches exactly 90.
		float first = draw(ring).arcs.get(1)[1];
		assertEquals(true, first > 0 && first < 90);
		float last = 0;
		for (int i = 0; i < 10; i++) {
			last = draw(ring).arcs.get(1)[1];
		}
		assertEquals(90f, last, 0.001);
	}

	@Test
	public void dayChartPutsDaysAcrossAndValuesBetweenTheMargins() {
		MyChartView chart = new MyChartView(context);
		chart.layout(0, 0, 300, 200);
		HashMap<Double, Double> days = new HashMap<Double, Double>();
		days.put(1d, 0d);
		days.put(16d, 1d);
		days.put(31d, 2d);
		chart.SetTuView(days, 2, 0.5, "日", "MB", false);
		chart.setTotalvalue(2);
		chart.setCurrentMouth(1);
		// The plot runs from y 20 down to 200 − 40 = 160, a span of 140 px. With a total of 2,
		// value 0 sits at 160, value 2 at 20 and value 1 at 160 − 70 = 90.
		chart.setMargint(20);
		chart.setMarginb(40);
		chart.setMstyle(MyChartView.ChartStyle.Line);
		List<float[]> dots = draw(chart).circles;
		assertEquals(3, dots.size());
		// Day 1 with 0 on the bottom line, the 31st of January with the maximum on the top line,
		// and the 16th halfway in both directions.
		assertEquals(160f, dots.get(0)[1], 0.01);
		assertEquals(20f, dots.get(2)[1], 0.01);
		assertEquals((dots.get(0)[0] + dots.get(2)[0]) / 2, dots.get(1)[0], 0.01);
		assertEquals(90f, dots.get(1)[1], 0.01);
		assertEquals(true, dots.get(0)[0] < dots.get(2)[0]);

		// The total value, when set higher, is the top of the scale.
		chart.setTotalvalue(4);
		assertEquals(90f, draw(chart).circles.get(2)[1], 0.01);
	}

	@Test
	public void dragCanvasStaysWithinItsContent() {
		TouchMoveView view = new TouchMoveView(context);
		view.totalWidth = 1000;
		view.layout(0, 0, 300, 100);
		// positionMove sets the offset rather than adding to it, clamped to between −(1000 − 300)
		// = −700 and 0. So −2000 becomes −700, 100 becomes 0, and −300 stays as it is.
		view.positionMove(-2000);
		assertEquals(-700f, draw(view).translateX, 0.01);
		view.positionMove(100);
		assertEquals(0f, draw(view).translateX, 0.01);
		view.positionMove(-300);
		assertEquals(-300f, draw(view).translateX, 0.01);

		// Dragging 50 px to the left moves the content with the finger.
		long now = SystemClock.uptimeMillis();
		// Moving from x 200 to 150 drags the content 50 px left, taking the offset from −300 to
		// −350.
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 50, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 150, 50, 0));
		assertEquals(-350f, draw(view).translateX, 0.01);
	}

	@Test
	public void dayCurveRedrawnForNewDataShowsOnlyTheNewDays() {
		TrafficDrawView chart = new TrafficDrawView(Robolectric.buildActivity(android.app.Activity.class).setup().get());
		chart.layout(0, 0, 400, 300);
		chart.setmGraphMode(TrafficDrawView.MODE_LINE);
		chart.setTrafficData(new ArrayList<TrafficDrawView.TrafficData>(Arrays.asList(
				new TrafficDrawView.TrafficData(5, "01-01"), new TrafficDrawView.TrafficData(10, "01-02"))), 0);
		// The bounds of the first curve, for 01-01 and 01-02, are kept so the redraw for 01-20 and
		// 01-21 can be shown to start to the right of where the old curve ended.
		RectF first = draw(chart).paths.get(0);
		chart.setTrafficData(new ArrayList<TrafficDrawView.TrafficData>(Arrays.asList(
				new TrafficDrawView.TrafficData(5, "01-20"), new TrafficDrawView.TrafficData(10, "01-21"))), 0);
		assertEquals(true, draw(chart).paths.get(0).left > first.right);
	}

	@Test
	public void monthCurveLabelsEachDotWithItsOwnMonthsValue() {
		HistoryDrawViewJiangXi chart = new HistoryDrawViewJiangXi(context);
		chart.layout(0, 0, 601, 300);
		// Seven months, oldest first, as the history screen hands them: month number and MB.
		List<HistoryDrawViewJiangXi.TrafficData> months = new ArrayList<HistoryDrawViewJiangXi.TrafficData>();
		Calendar month = Calendar.getInstance();
		month.add(Calendar.MONTH, -6);
		for (int i = 0; i < 7; i++) {
			// Values 100, 110 … 160 go to the seven months from six months ago up to this month;
			// the 500 is the same for every month.
			months.add(new HistoryDrawViewJiangXi.TrafficData(String.valueOf(month.get(Calendar.MONTH) + 1), 500, 100 + 10 * i));
			month.add(Calendar.MONTH, 1);
		}
		chart.setTrafficData(months);
		// Only the last six drawn texts are compared, so axis labels drawn before them do not
		// matter; the oldest month, with value 100, is not among the six columns.
		List<String> texts = draw(chart).texts;
		// The six columns end with this month, so their values are those of the last six.
		assertEquals(Arrays.asList("110", "120", "130", "140", "150", "160"), texts.subList(texts.size() - 6, texts.size()));
	}

	@Test
	public void pieSlicesTakeTheirShareOfTheSum() {
		PieGraph pie = new PieGraph(context);
		pie.layout(0, 0, 200, 200);
		// Values 1 and 3 add up to 4: the first slice sweeps 90° from 270, and the second sweeps
		// 270° from where the first ends, at 360.
		for (float value : new float[] { 1, 3 }) {
			PieSlice slice = new PieSlice();
			slice.setValue(value);
			pie.addSlice(slice);
		}
		List<float[]> arcs = draw(pie).arcs;
		assertEquals(270f, arcs.get(0)[0], 0.001);
		assertEquals(90f, arcs.get(0)[1], 0.001);
		assertEquals(360f, arcs.get(1)[0], 0.001);
		assertEquals(270f, arcs.get(1)[1], 0.001);
		pie.removeSlices();
		assertEquals(0, draw(pie).arcs.size());
	}

	@Test
	public void billChartComparesTheDataFeeWithTheRestOfTheTotal() {
		ChatView chart = new ChatView(context);
		chart.layout(0, 0, 200, 200);
		final List<BillFeeItem> changed = new ArrayList<BillFeeItem>();
		final List<BillFeeItem> clicked = new ArrayList<BillFeeItem>();
		chart.setOnChatChangeListener(new ChatView.OnChatChangeListener() {
			@Override
			public void onChatChange(Object item) {
				changed.add((BillFeeItem) item);
			}
		});
		chart.setOnChatItemClickListener(new ChatView.OnChatItemClickListener() {
			@Override
			public void onChatItemClick(Object item) {
				clicked.add((BillFeeItem) item);
			}
		});
		// chartMode is static and shared by every ChatView, so it is set to 1 first to show that
		// setData with a total and a fee sets it back to 0.
		ChatView.chartMode = 1;
		// A fee of 2500 out of 10000 gives the fee slice 90° and the remaining 7500 270°. The
		// first change notice describes the fee item, with type 999.
		chart.setData(10000L, 2500L);

		assertEquals(0, ChatView.chartMode);
		BillFeeItem flow = changed.get(0);
		assertEquals(999, flow.getType());
		assertEquals(2500L, flow.getFee());
		assertEquals("流量费", flow.getItemName());
		List<float[]> arcs = draw(chart).arcs;
		assertEquals(90f, arcs.get(0)[1], 0.001);
		assertEquals(270f, arcs.get(1)[1], 0.001);

		// A tap on the other slice (below the centre) highlights the rest of the total; a second
		// tap on it clicks it.
		tap(chart, 100, 170);
		BillFeeItem rest = changed.get(1);
		assertEquals(1000, rest.getType());
		assertEquals(7500L, rest.getFee());
		// The first tap on a slice only changes which item is highlighted. The click comes with a
		// second tap on the same slice, and that tap sends no further change notice.
		assertEquals(0, clicked.size());
		tap(chart, 100, 170);
		assertSame(rest, clicked.get(0));
		assertEquals(2, changed.size());
	}

	@Test
	public void billChartInItemModeHandsBackTheBillItems() {
		ChatView chart = new ChatView(context);
		chart.layout(0, 0, 200, 200);
		final List<Object> changed = new ArrayList<Object>();
		chart.setOnChatChangeListener(new ChatView.OnChatChangeListener() {
			@Override
			public void onChatChange(Object item) {
				changed.add(item);
			}
		});
		BillFeeItem small = new BillFeeItem();
		BillFeeItem big = new BillFeeItem();
		// Fees of 300 and 9700 add up to 10000: the small item gets 300 / 10000 × 360 = 10.8°, and
		// the big one the remaining 349.2°.
		chart.setData(new long[] { 300, 9700 }, Arrays.asList(small, big));

		assertEquals(1, ChatView.chartMode);
		assertSame(small, changed.get(0));
		assertEquals(10.8f, draw(chart).arcs.get(0)[1], 0.01);
		// Slices follow the scaled fees: the big item covers the left of the ring.
		tap(chart, 30, 100);
		assertSame(big, changed.get(1));
	}

	@Test
	public void bottleRefillTellsItsListenerOnlyWhenItEnds() {
		FlowWaterSurfaceView bottle = new FlowWaterSurfaceView(context);
		final int[] ends = new int[1];
		bottle.setWaterStateListener(new FlowWaterSurfaceView.WaterStateListener() {
			@Override
			public void onWaterAnimationEnd() {
				ends[0]++;
			}
		});
		// The refill to 0.75 runs as an animation; the listener hears nothing until it ends, which
		// happens within two seconds of simulated main-looper time.
		bottle.refreshWater(0.75f);
		assertEquals(0, ends[0]);
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertEquals(1, ends[0]);

		// A level set at once while a refill runs cancels the refill and its notice.
		bottle.refreshWater(0.5f);
		bottle.setWaterPer(0.2f);
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertEquals(1, ends[0]);
	}
}
