package com.valvalio.android.sjbtj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The UI jobs through the app's own start (AppRun): SplashActivity, the service, MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@After
	public void tearDown() {
		AppRun.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** J11: a menu row switches the page and closes the menu. */
	@Test
	public void menuRowSwitchesPage() throws Exception {
		AppRun.prepare(false);
		MainActivity main = AppRun.start().get();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag(HomePageFragment.TAG) instanceof HomePageFragment);
		main.toggleMenu();
		idle();
		assertTrue(main.getmMenu().isMenuShowing());
		ListView rows = (ListView) main.getmMenu().findViewById(R.id.listview_item);
		int position = MenuFragments.getFragmentPositionInMenu(UserCenterFragment.TAG);
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		Fragment page = main.getSupportFragmentManager().findFragmentByTag(UserCenterFragment.TAG);
		assertTrue(page instanceof UserCenterFragment);
		assertNotNull(page.getView());
		assertFalse(main.getmMenu().isMenuShowing());
	}
}
