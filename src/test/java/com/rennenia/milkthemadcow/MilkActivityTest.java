/*
 * Plays the milking screen under Robolectric, driving MilkActivity with touch drags on its
 * MilkArea and checking streams, sounds, bucket pictures, the clock text, the pause overlay and
 * the result panel. Each test starts from Play.freshDatabase and must call open() before any other
 * helper, since those helpers read the controller, activity, area and clock view that open()
 * stores. To reach late game states quickly, milkSoFar and playedFor rewrite the private farmer
 * and timer fields by reflection instead of playing. The clock runs on real time, so tests poll it
 * with Play.waitFor, while animations and delayed sounds need the main looper advanced with
 * idleFor.
 */
package com.rennenia.milkthemadcow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennenia.applib.db.HighScoresHelper;
import com.rennenia.applib.logic.Settings;
import com.rennenia.milkthemadcow.activity.MainActivity;
import com.rennenia.milkthemadcow.activity.MilkActivity;
import com.rennenia.milkthemadcow.activity.ScoresActivity;
import com.rennenia.milkthemadcow.db.RepositoryOpenHelper;
import com.rennenia.milkthemadcow.view.MilkArea;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MilkActivityTest {

    /**
     * Set by open(), which must run before any helper that uses these fields.
     */
    private ActivityController<MilkActivity> controller;
    private MilkActivity game;
    private MilkArea area;
    private TextView time;

    @Before
    public void setUp() {
        Play.freshDatabase();
    }

    /**
     * Builds the game through resume, finds the MilkArea inside the milk layout and keeps the
     * clock's text view.
     */
    private void open() {
        controller = Robolectric.buildActivity(MilkActivity.class).setup();
        game = controller.get();
        area = Play.milkArea((ViewGroup) game.findViewById(R.id.milk_layout));
        time = game.findViewById(R.id.time_val);
    }

    private View view(int id) {
        return game.findViewById(id);
    }

    private int shownResource(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the activity's private sound pool and asks its shadow whether the raw resource was
     * played at any time since the pool was made.
     */
    private boolean played(int sound) {
        SoundPool pool = ReflectionHelpers.getField(game, "soundPool");
        return shadowOf(pool).wasResourcePlayed(sound);
    }

    /** Skips the pulls that fill the bucket: the farmer has given this many units of milk so far. */
    private void milkSoFar(int units) {
        // Writes the farmer's private milk_amount field directly.
        ReflectionHelpers.setField(ReflectionHelpers.getField(game, "farmer"), "milk_amount", units);
    }

    /** Skips the play so far: the game's clock, which runs on real time, started millis earlier. */
    private void playedFor(long millis) {
        Object timer = ReflectionHelpers.getField(game, "timer");
        // Moving start_time back by millis makes the clock read that much more. For example,
        // playedFor(20_000) followed by a four-second bonus leaves the clock at 00:16.
        ReflectionHelpers.setField(timer, "start_time", (long) ReflectionHelpers.getField(timer, "start_time") - millis);
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the index, 0 to 3, of the first teat whose gold glow is visible, or -1 if none
     * glows. The index matches the teat argument Play.drag takes.
     */
    private int glowingTeat() {
        int[] glows = {R.id.image_teat1_gold, R.id.image_teat2_gold, R.id.image_teat3_gold, R.id.image_teat4_gold};
        for (int i = 0; i < glows.length; i++) {
            if (view(glows[i]).getVisibility() == View.VISIBLE) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void pullMilksAndStartsTheClock() throws Exception {
        open();
        // A drag two pixels short of one eighth of the screen height gives no stream on the second
        // teat, while a drag of a full eighth starts both the stream and the teat animation.
        Play.drag(area, 1, area.getResources().getDisplayMetrics().heightPixels / 8f - 2);
        assertNull(view(R.id.milk2).getAnimation());
        Play.drag(area, 1, area.getResources().getDisplayMetrics().heightPixels / 8f);
        assertNotNull(view(R.id.milk2).getAnimation());
        assertNotNull(view(R.id.image_teat2).getAnimation());
        // 350 ms of looper time lets the delayed milk sound play.
        idleFor(350);
        assertTrue(played(R.raw.milk_02));
        // The first pull starts the clock, and waitFor polls until the text shows zero minutes and
        // seconds with a non-zero last digit.
        assertTrue(Play.waitFor(() -> time.getText().toString().matches("00:00:[1-9]")));
    }

    @Test
    public void levelsChangeBucketsAndFastPullsExhaustATeat() {
        open();
        // After a first pull the bucket shows its first picture. With 28 units set, the next pull
        // moves it to the second picture.
        Play.pull(area, 0);
        assertEquals(R.drawable.image_bucket_0, shownResource(R.id.image_bucket_small));
        milkSoFar(28);
        Play.pull(area, 1);
        assertEquals(R.drawable.image_bucket_1, shownResource(R.id.image_bucket_small));

        // Four pulls before the next tick of the clock.
        float pull = area.getResources().getDisplayMetrics().heightPixels / 8f;
        // Three quick pulls on the third teat leave it unharmed. The fourth, before the clock
        // ticks, starts its red animation. A fifth leaves the same stream animation object in
        // place, so no new stream began.
        for (int i = 0; i < 3; i++) {
            Play.drag(area, 2, pull);
        }
        assertNull(view(R.id.image_teat3_red).getAnimation());
        Play.drag(area, 2, pull);
        assertNotNull(view(R.id.image_teat3_red).getAnimation());
        Animation lastStream = view(R.id.milk3).getAnimation();
        Play.drag(area, 2, pull);
        assertSame("an exhausted teat gives no milk", lastStream, view(R.id.milk3).getAnimation());
    }

    @Test
    public void patternPassTakesFourSecondsOffAndTimeoutGivesNoBonus() throws Exception {
        open();
        float pull = area.getResources().getDisplayMetrics().heightPixels / 8f;
        Play.pull(area, 0);
        // With 20 s played and 42 units given, the next pull starts a glow pattern and plays the
        // attention sound.
        playedFor(20_000);
        milkSoFar(42);
        // No idling while a teat glows: the host would run the glow's endless frames.
        Play.drag(area, 1, pull);
        assertTrue(played(R.raw.attention_new));
        // Follows the glow three times, pulling whichever teat lights next. After the third pull
        // none glows, the moo plays and the bonus image shows.
        for (int i = 0; i < 3; i++) {
            int teat = glowingTeat();
            assertNotEquals(-1, teat);
            Play.drag(area, teat, pull);
        }
        assertEquals(-1, glowingTeat());
        assertTrue(played(R.raw.muuu01));
        assertEquals(View.VISIBLE, view(R.id.image_bonus).getVisibility());
        // 20 s minus the four-second bonus makes the clock read 00:16.
        assertTrue(Play.waitFor(() -> time.getText().toString().startsWith("00:16")));

        // At 70 units a pull starts another pattern. Waiting it out clears the glow without the
        // chichot1 sound.
        milkSoFar(70);
        Play.drag(area, 2, pull);
        assertNotEquals(-1, glowingTeat());
        assertTrue(Play.waitFor(() -> glowingTeat() == -1));
        assertFalse(played(R.raw.chichot1));
    }

    /**
     * The pause overlay is visible while paused and invisible otherwise.
     */
    private void assertPaused(boolean paused) {
        assertEquals(paused ? View.VISIBLE : View.INVISIBLE, view(R.id.alert_paused).getVisibility());
    }

    @Test
    public void pauseAndResumeBeforeAndAfterTheClockStarts() throws Exception {
        open();
        View button = view(R.id.button_pause);
        // Before the clock starts, the pause button, the back key and losing focus each pause the
        // game. The button, the back key and the overlay's play control each resume it.
        button.performClick();
        assertPaused(true);
        button.performClick();
        assertPaused(false);
        game.onBackPressed();
        assertPaused(true);
        game.onBackPressed();
        assertPaused(false);
        controller.windowFocusChanged(false);
        assertPaused(true);
        view(R.id.pause_play).performClick();
        assertPaused(false);

        // Once the clock runs, pausing freezes its text through 300 real milliseconds, and a pull
        // during the pause starts no stream.
        Play.pull(area, 0);
        assertTrue(Play.waitFor(() -> !time.getText().toString().equals("00:00:0")));
        button.performClick();
        assertPaused(true);
        String frozen = time.getText().toString();
        Thread.sleep(300);
        Play.pull(area, 1);
        assertEquals(frozen, time.getText().toString());
        assertNull("the touch area is paused too", view(R.id.milk2).getAnimation());
        // Back resumes the game, and the clock moves on from the frozen value.
        game.onBackPressed();
        assertPaused(false);
        assertTrue(Play.waitFor(() -> !time.getText().toString().equals(frozen)));

        button.performClick();
        // The restart control asks for confirmation. Declining dismisses the dialog and starts
        // nothing, while confirming the home control starts the launcher and finishes the game.
        view(R.id.pause_reverse).performClick();
        AlertDialog sure = (AlertDialog) ShadowDialog.getLatestDialog();
        sure.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the dialog's posted dismissal run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sure.isShowing());
        assertNull(shadowOf(game).getNextStartedActivity());
        view(R.id.pause_home).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.isFinishing());
    }

    @Test
    public void levelSevenEndsTheGameSavesTheTimeAndShowsItAfterTheAd() throws Exception {
        open();
        Play.pull(area, 0);
        // Rewinding the clock by 83,450 ms and setting 98 units makes the next pull end the game
        // at 01:23:4. Real time spent on the pulls may roll it to 01:24, which the pattern allows.
        // The result is also stored as the name of the first high score.
        playedFor(83_450);
        milkSoFar(98);
        Play.pull(area, 1);
        String shown = ((TextView) view(R.id.result_res)).getText().toString();
        assertTrue(shown, shown.matches("01:2[34]:\\d"));
        assertTrue(played(R.raw.chichot2));
        assertEquals(shown, HighScoresHelper.getInstance(RepositoryOpenHelper.getInstance(game)).getScores()[0].getName());
        // The loader shows while the ad step runs. Back during that step neither pauses nor
        // finishes the game.
        assertEquals(View.VISIBLE, view(R.id.loader).getVisibility());
        game.onBackPressed();
        assertPaused(false);
        assertFalse(game.isFinishing());
        // The result panel replaces the loader once the ad step is over, and the clock stays
        // stopped after 300 more real milliseconds.
        assertTrue(Play.waitFor(() -> view(R.id.alert_result).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, view(R.id.loader).getVisibility());
        String stoppedAt = time.getText().toString();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the clock has stopped", stoppedAt, time.getText().toString());

        // Share text carries the final time and the store link. The scores button opens
        // ScoresActivity and finishes the game.
        view(R.id.result_share_button).performClick();
        Intent share = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(shown));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.rennenia.milkthemadcow"));
        view(R.id.result_scores_button).performClick();
        assertEquals(ScoresActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.isFinishing());
    }

    @Test
    public void withAdsBlockedTheResultShowsAtOnce() {
        // Stored before open(), so the game reads it. After the final pull the result panel shows
        // at once with no loader, and the restart control opens a new MilkActivity.
        Settings.setAdBlocked(RuntimeEnvironment.getApplication(), true);
        open();
        Play.pull(area, 0);
        milkSoFar(98);
        Play.pull(area, 1);
        assertEquals(View.VISIBLE, view(R.id.alert_result).getVisibility());
        assertEquals(View.GONE, view(R.id.loader).getVisibility());
        view(R.id.result_reverse).performClick();
        assertEquals(MilkActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }
}
