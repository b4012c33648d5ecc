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

    private final List<Integer> pulls = new ArrayList<>();
    // 800 wide: columns of 200; 800 high: a pull takes 100 pixels down.
    private final MilkArea area = new MilkArea(RuntimeEnvironment.getApplication(), 800, 800, pulls::add);

    private void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        area.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aPullTakesAnEighthOfTheHeightDownInOneColumn() {
        touch(MotionEvent.ACTION_DOWN, 650, 0);
        touch(MotionEvent.ACTION_MOVE, 650, 60);
        // Up takes back what down gave.
        touch(MotionEvent.ACTION_MOVE, 650, 20);
        touch(MotionEvent.ACTION_MOVE, 650, 99);
        assertEquals(List.of(), pulls);
        touch(MotionEvent.ACTION_MOVE, 650, 100);
        assertEquals(List.of(3), pulls);
        // A long drag pulls again.
        touch(MotionEvent.ACTION_MOVE, 650, 200);
        assertEquals(List.of(3, 3), pulls);
        touch(MotionEvent.ACTION_UP, 650, 200);
    }

    @Test
    public void movingToAnotherColumnStartsAfresh() {
        touch(MotionEvent.ACTION_DOWN, 100, 0);
        touch(MotionEvent.ACTION_MOVE, 100, 80);
        touch(MotionEvent.ACTION_MOVE, 300, 90);
        touch(MotionEvent.ACTION_MOVE, 300, 180);
        assertEquals(List.of(), pulls);
        touch(MotionEvent.ACTION_MOVE, 300, 190);
        assertEquals(List.of(1), pulls);
    }
}
