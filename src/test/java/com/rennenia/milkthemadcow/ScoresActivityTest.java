/*
 * Checks the high-score screen under Robolectric: saved times come back shortest first with a rank
 * prefix, an empty history shows the empty text in place of the list, back starts the main menu
 * and finishes the screen, and the banner area starts visible at 50 pixels tall and is later
 * hidden. Each test begins from an empty database because setUp clears the shared helpers, so
 * scores saved by one test cannot leak into the next.
 */
package com.rennenia.milkthemadcow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.applib.db.HighScoresHelper;
import com.rennenia.milkthemadcow.activity.MainActivity;
import com.rennenia.milkthemadcow.activity.ScoresActivity;
import com.rennenia.milkthemadcow.db.RepositoryOpenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScoresActivityTest {

    @Before
    public void setUp() {
        // Without this, the helpers could keep an earlier test's database, and the empty-list test
        // would then see the three scores saved by the listing test.
        Play.freshDatabase();
    }

    private static String row(ListView list, int position) {
        // Asks the adapter for a fresh row view, with no view to reuse, so rows can be read
        // without laying out or scrolling the list; each row must be a single TextView or the cast
        // fails.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void listsSavedTimesShortestFirstAndBackOpensTheMenu() {
        HighScoresHelper scores = HighScoresHelper.getInstance(RepositoryOpenHelper.getInstance(RuntimeEnvironment.getApplication()));
        // Scores are added out of order so the sorting is tested: rows must come back as 615, 834
        // and then 1200, that is 01:01:5, 01:23:4 and 02:00:0.
        scores.addTopScore(834, "01:23:4");
        scores.addTopScore(615, "01:01:5");
        scores.addTopScore(1200, "02:00:0");

        ScoresActivity screen = Robolectric.buildActivity(ScoresActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.TopScoresList);
        assertEquals(View.GONE, screen.findViewById(R.id.emptyListText).getVisibility());
        assertEquals(3, list.getAdapter().getCount());
        // A row is its 1-based rank, a dot, three tabs, then the saved text.
        assertEquals("1.\t\t\t01:01:5", row(list, 0));
        assertEquals("2.\t\t\t01:23:4", row(list, 1));
        assertEquals("3.\t\t\t02:00:0", row(list, 2));

        screen.onBackPressed();
        // The intent the screen launched is read back; back must both open the main menu and
        // finish this screen.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withNoGamesTheEmptyTextShows() {
        ScoresActivity screen = Robolectric.buildActivity(ScoresActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyListText).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.TopScoresList).getVisibility());
    }

    @Test
    public void bannerAreaIsSizedAndHiddenWhenTheAdCannotLoad() throws Exception {
        ScoresActivity screen = Robolectric.buildActivity(ScoresActivity.class).setup().get();
        View advert = screen.findViewById(R.id.layout_advert);
        // The banner must be sized and shown before any ad result arrives.
        assertEquals(50, advert.getLayoutParams().height);
        assertEquals(View.VISIBLE, advert.getVisibility());
        // The hide happens later and asynchronously, so waitFor keeps running the main looper
        // until the area is GONE or time runs out, and fails the test on timeout.
        assertTrue(Play.waitFor(() -> advert.getVisibility() == View.GONE));
    }
}
