/*
 * Tests the board-picking screen, a ViewPager of four board pages with left and right arrows.
 * Tapping a page finishes the screen, starts either the Bluetooth or the Wi-Fi screen, and sets a
 * static field in Global that those screens read. The pager opens on page index 2, and the arrows
 * step by one page and hide at either end.
 */
package com.lansarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.lansarix.activity.BTActivity;
import com.lansarix.activity.MainActivity;
import com.lansarix.activity.ModeListActivity;
import com.lansarix.config.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModeListActivityTest {

    /** Taps the page with the given id and returns the screen it starts. */
    private Intent tap(int id) {
        // Each tap builds a fresh screen, since a tap finishes the one it was made on.
        ModeListActivity activity = Robolectric.setupActivity(ModeListActivity.class);
        View page = activity.findViewById(id);
        page.performClick();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachBoardOpensItsScreenWithItsVersion() {
        assertEquals(BTActivity.class.getName(), tap(R.id.k0070).getComponent().getClassName());
        // The Bluetooth boards set Global.BluetoothVersion, and the Wi-Fi boards set
        // Global.version instead: 1 for K0071 and 2 for K0073.
        assertEquals("K0070", Global.BluetoothVersion);
        assertEquals(MainActivity.class.getName(), tap(R.id.k0071).getComponent().getClassName());
        assertEquals(1, Global.version);
        assertEquals(BTActivity.class.getName(), tap(R.id.k0072).getComponent().getClassName());
        assertEquals("K0072", Global.BluetoothVersion);
        assertEquals(MainActivity.class.getName(), tap(R.id.k0073).getComponent().getClassName());
        assertEquals(2, Global.version);
    }

    @Test
    public void arrowsStepPagesAndTheTitleFollows() {
        ModeListActivity activity = Robolectric.setupActivity(ModeListActivity.class);
        ViewPager pager = activity.findViewById(R.id.id_viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        // The pager opens on index 2, the K0072 page.
        assertEquals(2, pager.getCurrentItem());
        // the pages beside the current one shrink and fade
        View side = activity.findViewById(R.id.k0071);
        View current = activity.findViewById(R.id.k0072);
        // A neighbouring page is drawn smaller and faded, and the current one at full scale.
        assertTrue(side.getScaleX() < 1 && side.getAlpha() < 1);
        assertEquals(1f, current.getScaleX(), 0.01f);
        activity.findViewById(R.id.morer).performClick();
        assertEquals(3, pager.getCurrentItem());
        // On the last page, index 3, the right arrow hides, and a further click changes nothing.
        assertEquals(View.GONE, activity.findViewById(R.id.morer).getVisibility());
        activity.findViewById(R.id.morer).performClick();
        assertEquals(3, pager.getCurrentItem());
        // Three left steps take index 3 to 0, where the left arrow hides in turn.
        activity.findViewById(R.id.morel).performClick();
        activity.findViewById(R.id.morel).performClick();
        activity.findViewById(R.id.morel).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.morel).getVisibility());
        ImageButton title = activity.findViewById(R.id.ktitle);
        // The title image follows the page, here showing the drawable for index 0.
        assertEquals(R.drawable.k0070_b, shadowOf(title.getDrawable()).getCreatedFromResId());
    }
}
