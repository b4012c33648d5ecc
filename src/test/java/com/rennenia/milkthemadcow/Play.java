package com.rennenia.milkthemadcow;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.rennenia.applib.db.HighScoresHelper;
import com.rennenia.milkthemadcow.db.RepositoryOpenHelper;
import com.rennenia.milkthemadcow.view.MilkArea;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the app as a player and its host would: touches, and the main looper. */
final class Play {

    private Play() {
    }

    /** Each test has a database of its own: drops the shared helpers of an earlier test. */
    static void freshDatabase() {
        ReflectionHelpers.setStaticField(RepositoryOpenHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(HighScoresHelper.class, "instance", null);
    }

    static MilkArea milkArea(ViewGroup milkLayout) {
        return (MilkArea) milkLayout.getChildAt(milkLayout.getChildCount() - 1);
    }

    /** One finger dragged down by dy pixels in the column of the given teat (0 to 3). */
    static void drag(MilkArea area, int teat, float dy) {
        float x = area.getResources().getDisplayMetrics().widthPixels / 4f * (teat + 0.5f);
        long t = SystemClock.uptimeMillis();
        touch(area, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        touch(area, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, 10 + dy, 0));
        touch(area, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, 10 + dy, 0));
    }

    /** A drag long enough to pull the teat, then the stream's 300 ms on the host's clock. */
    static void pull(MilkArea area, int teat) {
        drag(area, teat, area.getResources().getDisplayMetrics().heightPixels / 8f + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
    }

    private static void touch(View view, MotionEvent event) {
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Waits up to 30 s of real time for what the app's own threads post to the main looper,
     * moving the host's clock on to each task that it schedules, until done holds.
     */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            looper.idle();
            Duration ahead = looper.getNextScheduledTaskTime();
            if (ahead.toMillis() > SystemClock.uptimeMillis()) {
                looper.idleFor(Duration.ofMillis(ahead.toMillis() - SystemClock.uptimeMillis()));
            }
        }
        return done.getAsBoolean();
    }
}
