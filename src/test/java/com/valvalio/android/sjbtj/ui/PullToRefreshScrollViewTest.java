/*
 * Puts a PullToRefreshScrollView holding a 2000 px tall child into an activity, lays it out, sets
 * it to pull from the start, and records the refresh calls and every pull state it reports. A drag
 * is simulated as a down, ten even moves and an up, all sent through dispatchTouchEvent. The tests
 * set the finger travel against the measured header height to show when a release starts a refresh
 * and when it only resets.
 */
package com.valvalio.android.sjbtj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshScrollViewTest {

	private PullToRefreshScrollView view;
	private int refreshes;
	private final List<PullToRefreshBase.State> states = new ArrayList<PullToRefreshBase.State>();
	private int headerHeight;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new PullToRefreshScrollView(activity);
		view.addView(new View(activity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2000));
		activity.setContentView(view);
		// Runs the pending layout pass so the header has a measured height before it is read
		// below.
		shadowOf(Looper.getMainLooper()).idle();
		view.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				refreshes++;
			}
		});
		view.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ScrollView>() {
			@Override
			public void onPullEvent(PullToRefreshBase<ScrollView> refreshView, PullToRefreshBase.State state,
					PullToRefreshBase.Mode direction) {
				states.add(state);
			}
		});
		// Child 0 is taken as the header; its height, positive once the view is laid out, is the
		// unit for every pull distance.
		headerHeight = view.getChildAt(0).getHeight();
		assertTrue(headerHeight > 0);
	}

	/** Drags the finger down by distance px in ten steps and lifts it. */
	private void pull(int distance) {
		long time = SystemClock.uptimeMillis();
		touch(time, MotionEvent.ACTION_DOWN, 100);
		// Step k moves to 100 + distance·k/10, 10 ms apart: for a distance of 300 the moves are
		// 130, 160 … 400, and the up follows at 400.
		for (int step = 1; step <= 10; step++) {
			touch(time + step * 10, MotionEvent.ACTION_MOVE, 100 + distance * step / 10f);
		}
		touch(time + 110, MotionEvent.ACTION_UP, 100 + distance);
	}

	private void touch(long time, int action, float y) {
		MotionEvent event = MotionEvent.obtain(time, time, action, 50, y, 0);
		view.dispatchTouchEvent(event);
		// The event is recycled after dispatch because obtain draws it from a shared pool.
		event.recycle();
	}

	@Test
	public void pullPastTheHeaderRefreshesUntilComplete() {
		// the header follows the finger at half speed: four header heights pull it out twice
		pull(4 * headerHeight);

		assertEquals(1, refreshes);
		assertEquals(Arrays.asList(PullToRefreshBase.State.PULL_TO_REFRESH, PullToRefreshBase.State.RELEASE_TO_REFRESH,
				PullToRefreshBase.State.REFRESHING), states);

		view.onRefreshComplete();
		assertEquals(PullToRefreshBase.State.RESET, states.get(states.size() - 1));
	}

	@Test
	public void shortPullDoesNotRefresh() {
		// One header height of finger travel brings the header only halfway out at half speed, so
		// the release resets it without a refresh.
		pull(headerHeight);

		assertEquals(0, refreshes);
		assertEquals(Arrays.asList(PullToRefreshBase.State.PULL_TO_REFRESH, PullToRefreshBase.State.RESET), states);
	}
}
