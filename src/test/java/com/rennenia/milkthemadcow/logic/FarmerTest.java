/*
 * Tests Farmer's milking rules directly, with no Android, through a listener that logs each
 * callback as a short string. Private fields are set by reflection to jump straight to a milk
 * amount, level or pattern start time. The cases cover how pulls add up to levels capped at seven,
 * how fast pulls exhaust a teat and how ticks let it recover, and how glowing-teat patterns begin,
 * complete, time out and are not repeated.
 */
package com.rennenia.milkthemadcow.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FarmerTest {

    /** Records what the farmer tells its listener, one line a call. */
    private static class Listener implements Farmer.FarmerListener {
        final List<String> calls = new ArrayList<>();
        /**
         * Holds the last teat passed to nextTeatInPattern, or -1 before any; tests press it to
         * follow a pattern.
         */
        int glowing = -1;

        /**
         * The multiplier is ignored; only which teat gave milk is logged.
         */
        public void onMilk(int teat_id, float mult) {
            calls.add("milk " + teat_id);
        }

        public void onMilkLevelChange(int milk_level) {
            calls.add("level " + milk_level);
        }

        public void onTeatExhausted(int teat_id) {
            calls.add("exhausted " + teat_id);
        }

        public void onPatternStarted() {
            calls.add("pattern");
        }

        public void nextTeatInPattern(int teat_id) {
            // Stored rather than logged, so the calls list holds only the lines the tests look
            // for.
            glowing = teat_id;
        }

        public void onPatternFinished(int elements, int teat_id, boolean completed) {
            calls.add("finished " + elements + " " + completed);
        }
    }

    private final Listener listener = new Listener();
    private final Farmer farmer = new Farmer(listener);

    /** Full pulls, each followed by the ticks that refill the stream. */
    private void fullPulls(int count) {
        // Every pull is on teat 0; without the ticks between them, fast pulls would exhaust the
        // teat and stop adding milk.
        for (int i = 0; i < count; i++) {
            farmer.milk(0);
            for (int u = 0; u < 20; u++) {
                farmer.onUpdate();
            }
        }
    }

    private void setField(String name, Object value) throws Exception {
        // Reaches private fields by name; a name that does not match Farmer's field fails with
        // NoSuchFieldException.
        Field field = Farmer.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(farmer, value);
    }

    @Test
    public void fourteenUnitsMakeALevelAndOnlyRisesAreReported() {
        fullPulls(13);
        assertEquals(0, farmer.getMilkLevel());
        fullPulls(1);
        assertEquals(1, farmer.getMilkLevel());
        // Only one report of 0 and one of 1 over fourteen pulls, so a level is not announced again
        // on each pull.
        assertEquals(List.of("level 0", "level 1"), listener.calls.stream().filter(c -> c.startsWith("level")).toList());
    }

    @Test
    public void levelStopsAtSeven() throws Exception {
        // 200 is far past seven levels of fourteen units each (98), so one pull shows the cap
        // rather than the count.
        setField("milk_amount", 200);
        farmer.milk(0);
        assertEquals(7, farmer.getMilkLevel());
    }

    @Test
    public void fourFastPullsExhaustATeatUntilItRecovers() {
        for (int i = 0; i < 4; i++) {
            farmer.milk(2);
        }
        assertTrue(listener.calls.contains("exhausted 2"));
        listener.calls.clear();
        farmer.milk(2);
        // The pull after exhaustion must produce no milk line, so the list was cleared first.
        assertFalse("an exhausted teat gives no milk", listener.calls.contains("milk 2"));

        // Thirty ticks are not enough: the next pull still gives nothing, while one more tick, 31
        // in all, lets the teat give milk again.
        for (int u = 0; u < 30; u++) {
            farmer.onUpdate();
        }
        farmer.milk(2);
        assertFalse(listener.calls.contains("milk 2"));
        farmer.onUpdate();
        farmer.milk(2);
        assertTrue(listener.calls.contains("milk 2"));
    }

    @Test
    public void patternPassesOnlyOnItsGlowingTeats() throws Exception {
        setField("milk_amount", 41);
        farmer.milk(0);
        assertTrue(listener.calls.contains("pattern"));
        for (int i = 0; i < 3; i++) {
            // Adding one modulo four always picks a teat other than the glowing one, for example
            // glowing 3 gives 0; the wrong press must not finish the pattern, and the right press
            // moves it on.
            farmer.milk((listener.glowing + 1) % 4);
            assertFalse(listener.calls.contains("finished 3 true"));
            farmer.milk(listener.glowing);
        }
        assertTrue(listener.calls.contains("finished 3 true"));

        listener.calls.clear();
        // From 70 a pull starts the second pattern only because the first has been completed.
        setField("milk_amount", 70);
        farmer.milk(0);
        assertTrue("the second pattern follows the first", listener.calls.contains("pattern"));
    }

    @Test
    public void patternTimesOutAfterFourSecondsAndDoesNotReturn() throws Exception {
        setField("milk_amount", 70);
        farmer.milk(0);
        // The same amount that starts the second pattern after a completed first starts nothing on
        // its own.
        assertFalse("the second pattern waits for the first", listener.calls.contains("pattern"));

        setField("milk_amount", 42);
        setField("current_milk_level", 2);
        farmer.milk(1);
        assertTrue(listener.calls.contains("pattern"));
        farmer.onUpdate();
        assertFalse(listener.calls.contains("finished 3 false"));
        // Backdating the start by 4000 ms, rather than sleeping, makes the next tick see four
        // seconds gone and end the pattern of three as not completed.
        setField("pattern_start_time", System.currentTimeMillis() - 4000);
        farmer.onUpdate();
        assertTrue(listener.calls.contains("finished 3 false"));

        listener.calls.clear();
        farmer.milk(listener.glowing);
        // Pressing the teat that glowed when the pattern timed out starts no new pattern.
        assertFalse(listener.calls.contains("pattern"));
    }
}
