/*
 * Builds ClientMiddleView on a bare Activity and checks its list: it opens with one row, each tap
 * on the footer image adds a row and starts that row's animation, and after one tap the adapter's
 * first item is 8.
 */
package com.valvalio.android.sjbtj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** J20: ClientMiddleView, which nothing in the app shows, works when used. */
@RunWith(RobolectricTestRunner.class)
public class ClientMiddleViewTest {

	@Test
	public void eachFooterTapAddsARowAndAnimatesIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ClientMiddleView view = new ClientMiddleView(activity);
		activity.setContentView(view.getView());
		// Idling lays the list out, so its child views exist for getChildAt below.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) view.getView().findViewById(R.id.lv_us_client);
		assertEquals(1, list.getCount());

		view.getView().findViewById(R.id.iv_us_client_footer).performClick();
		// runs the row's zoom-in, which finds the new row by its position
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		assertEquals(2, list.getCount());
		// The first laid-out row's tag must be its position, 0.
		assertEquals(0, list.getChildAt(0).getTag());
	}

	@Test
	public void listGivesTheRowItem() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ClientMiddleView view = new ClientMiddleView(activity);
		view.getView().findViewById(R.id.iv_us_client_footer).performClick();
		ListView list = (ListView) view.getView().findViewById(R.id.lv_us_client);
		// getItemAtPosition reads the adapter directly, so this test needs neither a content view
		// nor an idle.
		assertEquals(8, list.getItemAtPosition(0));
	}
}
