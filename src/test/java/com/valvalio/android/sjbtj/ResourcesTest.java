/*
 * Checks that the eight ids MainSlidingMenu computes as 2130837697 plus a row position all resolve
 * to drawables that load, and that the menu_item array has eight entries, one for each of those
 * rows.
 */
package com.valvalio.android.sjbtj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** MainSlidingMenu frames each menu row with drawable 2130837697 + position. */
    @Test
    public void menuFrameIdsResolveToDrawables() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Positions 0 through 7 match the eight menu_item entries counted below.
        for (int position = 0; position < 8; position++) {
            assertEquals("drawable", res.getResourceTypeName(2130837697 + position));
            assertNotNull(res.getDrawable(2130837697 + position, null));
        }
        assertEquals(8, res.getStringArray(R.array.menu_item).length);
    }
}
