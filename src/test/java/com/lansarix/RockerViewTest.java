/*
 * Tests RockerView's mapping from a finger position to a Direction, using a real 300x300 view laid
 * out by hand. Every report goes through a listener into reports. at() clears that list, touches
 * at an angle and distance from the centre, and returns what the touch reported, so each assertion
 * covers exactly one event. The tests cover the eight-way and four-way sector maps, reporting only
 * on change versus on every move, reset, and the disabled and dead-zone cases.
 */
package com.lansarix;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static com.lansarix.ui.RockerView.Direction.*;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import com.lansarix.ui.RockerView;
import com.lansarix.ui.RockerView.CallBackMode;
import com.lansarix.ui.RockerView.Direction;
import com.lansarix.ui.RockerView.DirectionMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RockerViewTest {
    /**
     * Collects each Direction the rocker reports, in order. It is cleared per touch by at() and by
     * hand elsewhere.
     */
    private final List<Direction> reports = new ArrayList<>();

    /** A 300x300 rocker: centre (150, 150), knob travel 100, dead zone 20. */
    private RockerView rocker(DirectionMode mode) {
        RockerView view = new RockerView(RuntimeEnvironment.getApplication());
        // Measuring and laying out by hand gives the view its size without a window. The centre,
        // travel and dead zone depend on that size.
        view.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(300, EXACTLY));
        view.layout(0, 0, 300, 300);
        view.setRockerDirectionChangeListener(reports::add, mode);
        return view;
    }

    private void touch(RockerView view, int action, double x, double y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, (float) x, (float) y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Touches at degrees (0 right, 90 up) and distance r from the centre; returns what that reported. */
    private List<Direction> at(RockerView view, int action, double degrees, double r) {
        reports.clear();
        double a = Math.toRadians(degrees);
        // Screen y grows downwards, so the sine is subtracted. For example, 90 degrees at r = 60
        // is the point (150, 90).
        touch(view, action, 150 + r * Math.cos(a), 150 - r * Math.sin(a));
        return new ArrayList<>(reports);
    }

    private static List<Direction> list(Direction... d) {
        return Arrays.asList(d);
    }

    @Test
    public void direction8MapsEightFortyFiveDegreeSectors() {
        RockerView view = rocker(DirectionMode.DIRECTION_8);
        Direction[] ccwFromRight = {DIRECTION_RIGHT, DIRECTION_UP_RIGHT, DIRECTION_UP, DIRECTION_UP_LEFT,
                DIRECTION_LEFT, DIRECTION_DOWN_LEFT, DIRECTION_DOWN, DIRECTION_DOWN_RIGHT};
        for (int i = 0; i < 8; i++) { // centre and both edges of each sector
            for (int d = -22; d <= 22; d += 22) {
                // Each sector is 45 degrees wide, centred on i * 45, so offsets of -22, 0 and 22
                // stay inside it. For example, i = 1 covers 23 to 67 degrees.
                assertEquals(list(ccwFromRight[i]), at(view, ACTION_MOVE, i * 45 + d, 60));
            }
        }
        // screen y grows downwards; a finger beyond the base is clamped and keeps its direction
        reports.clear();
        // (150, 5) is 145 px above the centre, past the travel of 100, yet still reads as up.
        touch(view, ACTION_DOWN, 150, 5);
        touch(view, ACTION_MOVE, 150, 295);
        // Relative to the centre this is (140, 140) towards the upper right, so 45 degrees and
        // UP_RIGHT.
        touch(view, ACTION_MOVE, 290, 10);
        assertEquals(list(DIRECTION_UP, DIRECTION_DOWN, DIRECTION_UP_RIGHT), reports);
    }

    @Test
    public void direction4Rotate45MapsFourNinetyDegreeSectors() {
        RockerView view = rocker(DirectionMode.DIRECTION_4_ROTATE_45);
        Direction[] ccwFromRight = {DIRECTION_RIGHT, DIRECTION_UP, DIRECTION_LEFT, DIRECTION_DOWN};
        for (int i = 0; i < 4; i++) {
            // Four 90-degree sectors centred on right, up, left and down, so offsets of plus or
            // minus 44 stay inside.
            for (int d = -44; d <= 44; d += 44) {
                assertEquals(list(ccwFromRight[i]), at(view, ACTION_MOVE, i * 90 + d, 60));
            }
        }
        // just past 45 degrees from up goes to the side
        assertEquals(list(DIRECTION_RIGHT), at(view, ACTION_MOVE, 90 - 46, 60));
        assertEquals(list(DIRECTION_LEFT), at(view, ACTION_MOVE, 90 + 46, 60));
    }

    @Test
    public void stateChangeReportsOnlyChangesAndReleaseAndResetReportCenter() {
        RockerView view = rocker(DirectionMode.DIRECTION_8);
        view.setCallBackMode(CallBackMode.CALL_BACK_MODE_STATE_CHANGE);
        assertEquals(list(DIRECTION_UP), at(view, ACTION_DOWN, 90, 50));
        // 100 degrees is still in the up sector (67.5 to 112.5), so in state-change mode nothing
        // is reported.
        assertEquals(list(), at(view, ACTION_MOVE, 100, 90));
        assertEquals(list(DIRECTION_LEFT), at(view, ACTION_MOVE, 180, 90));
        // Lifting the finger reports CENTER wherever it was.
        assertEquals(list(DIRECTION_CENTER), at(view, ACTION_UP, 180, 90));
        // after a release or a reset the same direction is news again
        assertEquals(list(DIRECTION_LEFT), at(view, ACTION_DOWN, 180, 90));
        reports.clear();
        view.reset();
        // reset() reports CENTER as well and forgets the last direction.
        assertEquals(list(DIRECTION_CENTER), reports);
        assertEquals(list(DIRECTION_LEFT), at(view, ACTION_DOWN, 180, 90));
        // move mode reports every move, the same direction too
        view.setCallBackMode(CallBackMode.CALL_BACK_MODE_MOVE);
        // In move mode an unchanged direction is reported again.
        assertEquals(list(DIRECTION_LEFT), at(view, ACTION_MOVE, 185, 90));
    }

    @Test
    public void disabledTouchesReportNothingAndTheCentreIsReportedOnceWhileHeld() {
        RockerView view = rocker(DirectionMode.DIRECTION_8);
        // enable is a public field. While it is false, neither press nor release reports anything.
        view.enable = false;
        assertEquals(list(), at(view, ACTION_DOWN, 90, 90));
        assertEquals(list(), at(view, ACTION_UP, 90, 90));
        view.enable = true;
        view.setCallBackMode(CallBackMode.CALL_BACK_MODE_STATE_CHANGE);
        // r = 19 is inside the dead zone of 20, and the knob already counts as centred, so nothing
        // is reported.
        assertEquals(list(), at(view, ACTION_DOWN, 90, 19)); // the knob starts in the centre
        // r = 21 is just outside the dead zone, and 225 degrees lies in the down-left sector.
        assertEquals(list(DIRECTION_DOWN_LEFT), at(view, ACTION_MOVE, 225, 21));
        // back to the middle without lifting
        assertEquals(list(DIRECTION_CENTER), at(view, ACTION_MOVE, 300, 19));
        assertEquals(list(), at(view, ACTION_MOVE, 90, 5));
    }
}
