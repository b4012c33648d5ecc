/*
 * Feeds synthetic touch events to an 800 by 800 MilkArea and records each teat index it reports.
 * The cases show that a pull needs 100 pixels of net downward drag inside one 200-pixel column,
 * that each further 100 pulls again, that moving to another column restarts the count, and that a
 * second finger in a held column only counts once the first finger lifts.
 */
package com.rennenia.milkthemadcow.view;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MilkAreaTest {

    /**
     * Teat indexes in the order the area reported them.
     */
    private final List<Integer> pulls = new ArrayList<>();
    // 800 wide: columns of 200; 800 high: a pull takes 100 pixels down.
    private final MilkArea area = new MilkArea(RuntimeEnvironment.getApplication(), 800, 800, pulls::add);

    private void touch(int action, int x, int y) {
        fingers(action, 0, x, y);
    }

    /** An event of several fingers, given as id, x and y each. */
    private void fingers(int action, int... idXY) {
        // Three ints describe each finger, so integer division gives the finger count and ignores
        // any trailing partial triple.
        int count = idXY.length / 3;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = idXY[3 * i];
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = idXY[3 * i + 1];
            at[i].y = idXY[3 * i + 2];
        }
        // Times are zero, precision is one and the rest are zero; the event is recycled after
        // dispatch, so the area must not keep it.
        MotionEvent event = MotionEvent.obtain(0, 0, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        area.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aPullTakesAnEighthOfTheHeightDownInOneColumn() {
        // x 650 lies in column 3, from 600 to 799, which is the index the pull must report.
        touch(MotionEvent.ACTION_DOWN, 650, 0);
        touch(MotionEvent.ACTION_MOVE, 650, 60);
        // Up takes back what down gave.
        touch(MotionEvent.ACTION_MOVE, 650, 20);
        // Depth counts from the touch point at y 0, not the 179 pixels of path, so 99 is one
        // short.
        touch(MotionEvent.ACTION_MOVE, 650, 99);
        assertEquals(List.of(), pulls);
        // Exactly 100 pulls, so the threshold is inclusive.
        touch(MotionEvent.ACTION_MOVE, 650, 100);
        assertEquals(List.of(3), pulls);
        // A long drag pulls again.
        touch(MotionEvent.ACTION_MOVE, 650, 200);
        // 200 is a further 100 beyond the first pull.
        assertEquals(List.of(3, 3), pulls);
        touch(MotionEvent.ACTION_UP, 650, 200);
    }

    @Test
    public void movingToAnotherColumnStartsAfresh() {
        touch(MotionEvent.ACTION_DOWN, 100, 0);
        touch(MotionEvent.ACTION_MOVE, 100, 80);
        // x 100 is column 0 and 300 is column 1; changing column resets the start, so 180 is only
        // 90 below and 190 reaches 100.
        touch(MotionEvent.ACTION_MOVE, 300, 90);
        touch(MotionEvent.ACTION_MOVE, 300, 180);
        assertEquals(List.of(), pulls);
        touch(MotionEvent.ACTION_MOVE, 300, 190);
        assertEquals(List.of(1), pulls);
    }

    @Test
    public void aSecondFingerWaitsForAHeldTeat() {
        touch(MotionEvent.ACTION_DOWN, 650, 0);
        touch(MotionEvent.ACTION_MOVE, 650, 60);
        // Pointer index 1 is shifted into the action; finger 1 lands at x 660, in the same column
        // 3 that finger 0 holds.
        fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 650, 60, 1, 660, 0);
        fingers(MotionEvent.ACTION_MOVE, 0, 650, 70, 1, 660, 5);
        // Finger 0 reaches 100 and pulls while the held teat keeps finger 1 waiting.
        fingers(MotionEvent.ACTION_MOVE, 0, 650, 100, 1, 660, 5);
        assertEquals(List.of(3), pulls);
        // Once the first lets go, the resting finger takes the teat.
        fingers(MotionEvent.ACTION_POINTER_UP, 0, 650, 100, 1, 660, 5);
        // Without index bits, POINTER_UP lifts pointer index 0, that is finger 0; from here the
        // events carry finger 1 alone, and y 105 is 100 below where it rested.
        fingers(MotionEvent.ACTION_MOVE, 1, 660, 5);
        fingers(MotionEvent.ACTION_MOVE, 1, 660, 105);
        assertEquals(List.of(3, 3), pulls);
    }
}
