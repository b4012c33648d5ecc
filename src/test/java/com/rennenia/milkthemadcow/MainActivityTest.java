/*
 * Drives the launcher screen under Robolectric: each test builds a fresh MainActivity, clicks one
 * of its controls and checks the activity it asks to start, the dialog or toast it shows, or the
 * setting it stores. Clicks run straight on the test thread, but animations, delayed work and
 * dialog callbacks only take effect once the paused main looper is run, which idle() and idleFor
 * do. Settings written to preferences carry over to the next activity built in the same test, so
 * several tests build a second MainActivity to check what a new launch reads back. The game screen
 * is driven through the shared Play helpers.
 */
package com.rennenia.milkthemadcow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennenia.applib.billing.Billing;
import com.rennenia.applib.logic.Settings;
import com.rennenia.milkthemadcow.activity.MainActivity;
import com.rennenia.milkthemadcow.activity.MilkActivity;
import com.rennenia.milkthemadcow.activity.ScoresActivity;
import com.rennenia.milkthemadcow.view.MilkArea;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs every task already queued on the paused main looper without moving its clock, so posted
     * visibility changes and dialog callbacks land before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the resource id the view's current drawable was created from, so a test can tell which
     * cow picture is shown without comparing images.
     */
    private static int shownResource(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startOpensGameAndScoresOpensScores() {
        // setup() carries the activity through create, start and resume, so its click listeners
        // are in place before the click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_start_button).performClick();
        // Robolectric records the requested intent instead of launching it, so the target activity
        // is built by hand from that intent to prove its layout inflates.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MilkActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNotNull(Robolectric.buildActivity(MilkActivity.class, next).setup().get().findViewById(R.id.milk_layout));

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_score_button).performClick();
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(ScoresActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNotNull(Robolectric.buildActivity(ScoresActivity.class, next).setup().get().findViewById(R.id.titl_top));
    }

    /**
     * Runs before every test. MediaInfo(200, 0) gives each sound a 200 ms length and no
     * preparation delay, so creating a player never fails or stalls.
     */
    @Before
    public void setUp() {
        // Gives MediaPlayer.create a raw sound to open; the cloud task of an earlier test's menu
        // would hold AsyncTask's serial executor.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
    }

    @Test
    public void cloudBlinksUntilFocusIsLost() throws Exception {
        // The controller is kept so the window's focus can be taken away later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View cloud = controller.get().findViewById(R.id.logo_cloud);
        idle();
        int shown = cloud.getVisibility();
        // Waits up to seven seconds of wall-clock time, sleeping 100 ms between idles. The wait
        // must be real because idle() only runs work already queued and never moves the looper's
        // clock.
        long end = System.nanoTime() + 7_000_000_000L;
        while (cloud.getVisibility() == shown && System.nanoTime() < end) {
            Thread.sleep(100);
            idle();
        }
        // Fails if the cloud never changed visibility within the seven seconds.
        assertTrue(cloud.getVisibility() != shown);
        int last = cloud.getVisibility();
        // Once focus is lost, six real seconds plus an idle give any still-running blink time to
        // post a change, and the visibility must stay where it was.
        controller.windowFocusChanged(false);
        Thread.sleep(6000);
        idle();
        assertEquals(last, cloud.getVisibility());
    }

    @Test
    public void cowGoesMadWithSoundAndHintsWithoutIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView cow = main.findViewById(R.id.cow_head);
        // With sound on, the first tap shows the mad picture and starts an animation, and a tap
        // while mad brings the calm picture back at once.
        cow.performClick();
        assertEquals(R.drawable.image_cow_mad, shownResource(cow));
        assertNotNull(cow.getAnimation());
        cow.performClick();
        assertEquals(R.drawable.image_cow, shownResource(cow));

        // Left alone, the mad face reverts by itself within 300 ms of looper time.
        cow.performClick();
        assertEquals(R.drawable.image_cow_mad, shownResource(cow));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(R.drawable.image_cow, shownResource(cow));

        // The switched-off sound is stored, so the next MainActivity built reads it. A tap then
        // only shows the sound hint cloud, and the cow stays calm.
        Settings.setSoundBGOn(main, false, 0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        cow = main.findViewById(R.id.cow_head);
        cow.performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.cloud_sound).getVisibility());
        assertEquals(R.drawable.image_cow, shownResource(cow));
    }

    @Test
    public void aboutDialogShowsVersionMailsAndCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_help_button).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("Version 1.0.1", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        // The mail link wraps a SEND intent in a chooser, so the mail itself is read back from the
        // chooser's EXTRA_INTENT.
        about.findViewById(R.id.about_email_exa).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(main.getString(R.string.mail_addr), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(main.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App: Milk the Mad Cow v.1.0\nVersion: "));

        // The close control dismisses the dialog.
        about.findViewById(R.id.about_us_close).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void musicButtonFlipsStoredSoundSettingAndSilencesTheGame() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View music = main.findViewById(R.id.main_sound_button);
        ImageView cow = main.findViewById(R.id.cow_head);
        // Preferences start empty in each test, so the music button first shows its sound-on
        // background.
        assertEquals(R.drawable.button_music_on_selector, shadowOf(music.getBackground()).getCreatedFromResId());
        // The cow is made mad first, so the check below shows that turning music off also calms
        // it.
        cow.performClick();
        music.performClick();
        assertFalse(Settings.isSoundBGOn(main));
        assertEquals(R.drawable.button_music_off_selector, shadowOf(music.getBackground()).getCreatedFromResId());
        assertEquals("the cow sound stops", R.drawable.image_cow, shownResource(cow));

        // A game opened after the switch must honor the stored setting. A pull of one eighth of
        // the screen height on the first teat starts its stream, yet after 350 ms of looper time
        // the private sound pool has not played the milk sound.
        MilkActivity game = Robolectric.buildActivity(MilkActivity.class).setup().get();
        MilkArea area = Play.milkArea((ViewGroup) game.findViewById(R.id.milk_layout));
        Play.drag(area, 0, area.getResources().getDisplayMetrics().heightPixels / 8f);
        assertNotNull(game.findViewById(R.id.milk1).getAnimation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        SoundPool pool = ReflectionHelpers.getField(game, "soundPool");
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.milk_01));

        // A new launcher reads the stored off setting. Tapping the cow shows the hint cloud, and
        // pressing music turns sound back on and hides the cloud.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        music = main.findViewById(R.id.main_sound_button);
        assertEquals(R.drawable.button_music_off_selector, shadowOf(music.getBackground()).getCreatedFromResId());
        main.findViewById(R.id.cow_head).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.cloud_sound).getVisibility());
        music.performClick();
        assertTrue(Settings.isSoundBGOn(main));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.cloud_sound).getVisibility());
    }

    @Test
    public void rateUsShowsOnceAfterTwentyHours() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A first launch shows no prompt. Rewinding the stored first-launch time by 21 hours puts
        // it past the twenty-hour mark for the next launch.
        assertNull(ShadowDialog.getLatestDialog());
        Settings.getPrefs(main).edit().putLong(MainActivity.APP_FIRST_ENTER_TIME, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(21)).apply();

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // Idling lets the dialog's click handling run before the store intent is read.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.rennenia.milkthemadcow", store.getDataString());

        // A third launch leaves the count of dialogs shown in this test at one, so the prompt does
        // not come back once it has been answered.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void shareOtherAppsAndLikeOpenTheirPages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Share wraps a SEND intent in a chooser, and its text carries the app's store link.
        main.findViewById(R.id.main_share_button).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.rennenia.milkthemadcow"));

        // The other-apps and like buttons each open a VIEW intent at a URL taken from string
        // resources.
        main.findViewById(R.id.main_otherapps_button).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(main.getString(R.string.applib_other_apps_url), page.getDataString());
        main.findViewById(R.id.main_fblike_button).performClick();
        page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(main.getString(R.string.applib_facebook_url), page.getDataString());
    }

    @Test
    public void shopAnswersUnpaidAndOnlyAPaidAnswerBlocksAds() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a purchase, the shop only shows the unpaid toast, keeps its button and leaves
        // ads on.
        main.findViewById(R.id.main_shop_button).performClick();
        assertEquals(main.getString(R.string.applib_shop_unpaid), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_shop_button).getVisibility());
        assertFalse(Settings.isAdBlocked(main));

        // Forces the billing class's static paid flag for one click. The finally clears it even if
        // the click throws, so a static flag set here cannot carry into later tests.
        ReflectionHelpers.setStaticField(Billing.class, "paid", true);
        try {
            main.findViewById(R.id.main_shop_button).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Billing.class, "paid", false);
        }
        // A paid answer hides both the shop button and the advert layout, and stores the
        // ad-blocked setting.
        assertEquals(View.GONE, main.findViewById(R.id.main_shop_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_advert).getVisibility());
        assertTrue(Settings.isAdBlocked(main));

        // A new launch reads the stored flag and keeps both hidden.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.main_shop_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_advert).getVisibility());
    }

    @Test
    public void backTwiceExits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first back press only shows a hint toast, and the second one closes the launcher.
        main.onBackPressed();
        assertEquals(main.getString(R.string.applib_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
