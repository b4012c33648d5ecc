/*
 * Drives the milking game: each pull on one of four teats adds milk scaled by that teat's stream
 * level, which drops with every pull and recovers on each timer tick. Accumulated milk maps to a
 * meter level that only rises. Reaching level 3, or level 5 once the first pattern is over, starts
 * a timed pattern in which the player must pull randomly chosen teats in turn. Progress,
 * exhaustion and pattern results go to the listener given at construction, and onUpdate must be
 * called periodically for recovery and timeouts to happen.
 */
package com.rennenia.milkthemadcow.logic;

/**
 * Main game logic
 */
public class Farmer {

	private static final int TEATS_NUMBER = 4;
	/**
	 * Per-teat multiplier applied to each pull; 1 is full, each pull divides it by 1.5, and each
	 * tick adds TEAT_UPDATE_DELTA.
	 */
	private float[] stream_level = { 1, 1, 1, 1 };
	private boolean[] teat_exhausted = new boolean[TEATS_NUMBER];
	private int milk_amount = 0;
	/**
	 * Highest meter level reported so far; starting at -1 makes the first getMilkLevel call, which
	 * yields at least 0, notify the listener.
	 */
	private int current_milk_level = -1;
	/**
	 * Teat the player must pull next in the running pattern, or -1 when no pattern is active.
	 */
	private int current_teat_in_pattern = -1;
	private int current_pattern_level = 0; // 0-1st level, 1-2nd level
	private int left_in_pattern = -1;

	/**
	 * Set each time a pattern teat is announced, so every teat gets its own
	 * TEAT_IN_PATTERN_DURATION window.
	 */
	private long pattern_start_time = 0;

	private static final float MILK_DELTA = 1.4f;
	private static final int MAX_MILK_LEVEL = 7;
	private static final float TEAT_UPDATE_DELTA = 1 / 50f;
	private static final int TEAT_IN_PATTERN_DURATION = 4000; // 4 sec

	private static final int FIRST_PATTERN_LEVEL = 3;
	private static final int FIRST_PATTERN_ELEMENTS = 3;
	/**
	 * Indexed by current_pattern_level; a pattern counts as finished whether it was completed or
	 * timed out, so each pattern runs at most once.
	 */
	private boolean[] pattern_finished = { false, false };

	private static final int SECOND_PATTERN_LEVEL = 5;
	private static final int SECOND_PATTERN_ELEMENTS = 5;

	public interface FarmerListener {
		public void onMilk(int teat_id, float mult);

		public void onMilkLevelChange(int milk_level);

		public void onTeatExhausted(int teat_id);

		public void onPatternStarted();

		public void nextTeatInPattern(int teat_id);

		public void onPatternFinished(int elements, int teat_id,
				boolean completed);
	}

	private FarmerListener farmerListener;

	/**
	 * 
	 * @param l
	 *            - pass some class that implements {@link FarmerListener} here
	 */
	public Farmer(FarmerListener l) {
		farmerListener = l;
	}

	/**
	 * Call me in connection with some timer, to update farmer state
	 */

	public void onUpdate() {
		// A teat exhausted at 0.198 needs about 31 ticks of 0.02 to pass 0.8 and become usable
		// again.
		for (int i = 0; i < stream_level.length; i++) {
			if (stream_level[i] < 1) {
				stream_level[i] += TEAT_UPDATE_DELTA;
				if (teat_exhausted[i] && stream_level[i] > 0.8)
					teat_exhausted[i] = false;
			}
		}

		// Check if one of the patterns has finished
		if (current_teat_in_pattern != -1) {
			long pattern_time = System.currentTimeMillis() - pattern_start_time;
			// A timeout reports the pattern as not completed, passing the pattern's level constant
			// as the elements argument.
			if (pattern_time >= TEAT_IN_PATTERN_DURATION) {
				left_in_pattern = -1;
				int level = FIRST_PATTERN_LEVEL;
				if (current_pattern_level == 1)
					level = SECOND_PATTERN_LEVEL;
				farmerListener.onPatternFinished(level,
						current_teat_in_pattern, false);
				current_teat_in_pattern = -1;
				pattern_start_time = 0;

				pattern_finished[current_pattern_level] = true;
			}
		}
	}

	/**
	 * Call me when teat is pulled by the player
	 * 
	 * @param teat_id
	 *            - id of the pulled teat
	 */
	public void milk(int teat_id) {
		addMilk(teat_id);
		int milk_level = getMilkLevel();

		// A pattern starts only on a pull that leaves the meter at exactly level 3 or 5, and the
		// second pattern also needs the first finished.
		if (current_teat_in_pattern == -1) {
			if (milk_level == FIRST_PATTERN_LEVEL
					&& !pattern_finished[0]) {
				current_teat_in_pattern = nextTeatID();
				current_pattern_level = 0;
				left_in_pattern = FIRST_PATTERN_ELEMENTS;
				nextTeatInPattern(current_teat_in_pattern);
				farmerListener.onPatternStarted();
			} else if (milk_level == SECOND_PATTERN_LEVEL
					&& !pattern_finished[1]
					&& pattern_finished[0]) {
				current_teat_in_pattern = nextTeatID();
				current_pattern_level = 1;
				left_in_pattern = SECOND_PATTERN_ELEMENTS;
				nextTeatInPattern(current_teat_in_pattern);
				farmerListener.onPatternStarted();
			}
		} else {
			// Check if it matches the beat
			if (current_teat_in_pattern == teat_id) {
				left_in_pattern--;
				if (left_in_pattern > 0) {
					// next teat, proceed with incrementing
					current_teat_in_pattern = nextTeatID();
					nextTeatInPattern(current_teat_in_pattern);

				} else {
					// We're done
					left_in_pattern = -1;
					int level = FIRST_PATTERN_LEVEL;
					if (current_pattern_level == 1)
						level = SECOND_PATTERN_LEVEL;
					farmerListener.onPatternFinished(level,
							current_teat_in_pattern, true);
					current_teat_in_pattern = -1;
					pattern_finished[current_pattern_level] = true;
				}
			}
		}

	}

	private void nextTeatInPattern(int id) {
		farmerListener.nextTeatInPattern(id);
		pattern_start_time = System.currentTimeMillis();
	}

	private void addMilk(int teat_id) {
		// Pulls on an exhausted teat add no milk and fire no onMilk.
		if (teat_exhausted[teat_id])
			return;
		float mult = 0f;
		if (teat_exhausted[teat_id]) {
			mult = 0f;
		} else {
			mult = stream_level[teat_id];
		}
		farmerListener.onMilk(teat_id, mult);
		// The compound assignment truncates to int: from 0, a full pull gives 1.4 and stores 1;
		// the next pull, at 0.667, adds 0.933 and still stores 1.
		milk_amount += mult * MILK_DELTA;

		if (stream_level[teat_id] > TEAT_UPDATE_DELTA)
			stream_level[teat_id] /= 1.5f;
		// Starting from 1, four consecutive pulls give 0.667, 0.444, 0.296 and 0.198, so the
		// fourth exhausts the teat.
		if (stream_level[teat_id] < 0.2f) {
			teat_exhausted[teat_id] = true;
			farmerListener.onTeatExhausted(teat_id);
		}
	}

	// milk-o-meter
	public int getMilkLevel() {
		// Each level takes 14 milk units, so level 7 is reached at 98.
		int l = milk_amount / 14;
		if (l > MAX_MILK_LEVEL) {
			l = MAX_MILK_LEVEL;
		}
		// The reported level never decreases, and the listener hears only rises.
		if (l > current_milk_level) {
			current_milk_level = l;
			farmerListener.onMilkLevelChange(current_milk_level);
		}
		return current_milk_level;
	}

	// random teat.
	private int nextTeatID() {
		int c = 0;
		int teat_id;
		// Retries up to 20 times to avoid an exhausted teat; if every draw is exhausted, the last
		// one is returned anyway.
		do {
			c++;
			teat_id = (int) (Math.random() * TEATS_NUMBER);
		} while (teat_exhausted[teat_id] && c < 20);
		return teat_id;
	}

}
