/*
 * Main menu screen: it wires up the menu buttons, a tappable cow head that plays a sound with a
 * spin animation, a blinking hint cloud and the rate-us and about dialogs. onCreate lays out the
 * screen, then initButtons attaches listeners and starts CloudPopUpTask, then initRateUs updates
 * the saved counters. The shared madCowPlayer is created lazily on the first cow tap and released
 * in onStop. Its state decides both the cloud loop and whether focus loss or the music toggle must
 * stop playback. Banner sizing and button ids are supplied to the parent activity through
 * overrides.
 */
package com.rennenia.milkthemadcow.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennenia.applib.activity.EasyMainActivity;
import com.rennenia.applib.logic.Settings;
import com.rennenia.milkthemadcow.R;
import com.google.android.gms.ads.AdRequest;

import java.util.concurrent.TimeUnit;

/** Main Screen */
public class MainActivity extends EasyMainActivity {

    /** Player object */
    private MediaPlayer madCowPlayer;
    /** Mad animation object */
    private RotateAnimation madCow;
    /** MAd cow image views */
    private ImageView madCowView, cloud_sound, cloud_tap;
    /** Music on/off button */
    private Button musicButton;

    /**
     * Preference key for the running count of times this screen has been created.
     */
    public static final String APP_OPEN_TIME = "APP_OPEN_TIME";
    /**
     * Preference key for the wall-clock millis of the first visit; 0 means not yet recorded.
     */
    public static final String APP_FIRST_ENTER_TIME = "APP_FIRST_ENTER";
    /**
     * Preference key set to true once the rate-us prompt has been shown, so it appears at most
     * once.
     */
    public static final String RATE_US_SHOWN = "RATE_US_SHOWN";

    /**
     * Milliseconds between blink toggles of the tap hint cloud.
     */
    private final int CLOUD_INTERVAL = 5 * 1000;

    /**
     * Created on the UI thread, so runnables posted from the background task run there and may
     * touch views.
     */
    private Handler handler = new Handler();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, 885, 0, 0);
        setContentView(R.layout.activity_main);
        // Buttons
        initButtons();
        // Runs after the layout exists, so a rate-us dialog can be shown over the finished screen.
        initRateUs();
    }

    private void initRateUs() {
        // Increments the open count before the check below, so on the first launch it is already
        // 1.
        Settings.getPrefs(this).edit().putInt(APP_OPEN_TIME, Settings.getPrefs(this).getInt(APP_OPEN_TIME, 0) + 1).apply();

        // Stores the first-visit time only once; later launches keep the original value.
        if (Settings.getPrefs(this).getLong(APP_FIRST_ENTER_TIME, 0l) == 0) {
            Settings.getPrefs(this).edit().putLong(APP_FIRST_ENTER_TIME, System.currentTimeMillis()).apply();
        }

        // The shown flag is written right after rateUs(), so shouldShowRateUs is false on every
        // later launch.
        if (shouldShowRateUs()) {
            rateUs();
            Settings.getPrefs(this).edit().putBoolean(RATE_US_SHOWN, true).apply();
        }
    }

    /**
     * True only when a first-visit time exists, more than 20 hours (72,000,000 ms) have passed
     * since it, the open count is positive, the alert is enabled and it was never shown. Example:
     * first visit at T, reopened at T + 21 h, gives true.
     */
    public boolean shouldShowRateUs() {
        long ft = Settings.getPrefs(this).getLong(APP_FIRST_ENTER_TIME, 0);
        return ft != 0 && System.currentTimeMillis() - Settings.getPrefs(this).getLong(APP_FIRST_ENTER_TIME, 0) > TimeUnit.HOURS.toMillis(20)
                && Settings.getPrefs(this).getInt(APP_OPEN_TIME, 0) > 0 && isRateUsAlertEnabled() && !Settings.getPrefs(this).getBoolean(RATE_US_SHOWN, false);
    }

    @Override
    protected void adBlockBought() {
        super.adBlockBought();
        // Hides the shop button once the ad block has been bought.
        findViewById(R.id.main_shop_button).setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        if (madCowPlayer != null) {
            madCowPlayer.stop();
            // Releasing and nulling the player makes madCow() build a new one on the next tap; a
            // released player cannot be reused.
            madCowPlayer.release();
            madCowPlayer = null;
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // On focus loss, a playing sound is paused and rewound, and the animation and calm image
        // are restored, so the cow never keeps spinning silently.
        if (!hasFocus && madCowPlayer != null) {
            if(madCowPlayer.isPlaying()) {
                madCowPlayer.pause();
                madCowPlayer.seekTo(0);
                madCow.cancel();
                madCow.reset();
                madCowView.setImageResource(R.drawable.image_cow);
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Sets up the menu buttons and starts the cloud pop-up task
     */
    private void initButtons() {
        cloud_tap = (ImageView)findViewById(R.id.logo_cloud);
        cloud_sound = (ImageView)findViewById(R.id.cloud_sound);
        // Mad cow animation
        madCow = (RotateAnimation) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_mad_cow);
        // Loads the font once and shares it between the listeners below.
        final Typeface vogue_bold = Typeface.createFromAsset(getAssets(), "vogue_bold.ttf");
        // Start game button
        Button startGame = (Button) findViewById(R.id.main_start_button);
        startGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), MilkActivity.class));
                // Finishing the menu means the game screen does not return here on back;
                // ScoresActivity restarts this screen itself.
                finish();
            }
        });

        startGame.setTypeface(vogue_bold);

        // Score button, shows score activity
        findViewById(R.id.main_score_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), ScoresActivity.class));
                finish();
            }
        });

        // Make cow go MAD
        madCowView = (ImageView) findViewById(R.id.cow_head);
        madCowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MAD COW FUNCTION
                madCow();
            }
        });

        // Applies only on API levels above 11; prepareForHiAPI is marked for 11.
        if (android.os.Build.VERSION.SDK_INT > 11) {
            prepareForHiAPI();
        }

        // Help button
        Button help = (Button) findViewById(R.id.main_help_button);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showAboutUs();
            }
        });

        musicButton = (Button) findViewById(R.id.main_sound_button);

        musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the background-sound setting, then redraws the button to match the new
                // value.
                Settings.setSoundBGOn(getApplicationContext(), !Settings.isSoundBGOn(getApplicationContext()), 0);
                refreshMusicButton();
                // Turning sound on hides the 'turn sound on' cloud; turning it off stops any cow
                // sound already playing.
                if (Settings.isSoundBGOn(getApplicationContext())) {
                    cloud_sound.setVisibility(View.INVISIBLE);
                    cloud_sound.invalidate();
                } else {
                    if (madCowPlayer != null) {
                        if (madCowPlayer.isPlaying()) {
                            madCowPlayer.pause();
                            madCowPlayer.seekTo(0);
                            madCow.cancel();
                            madCow.reset();
                            madCowView.setImageResource(R.drawable.image_cow);
                        }
                    }
                }
            }
        });

        refreshMusicButton();
        // The task keeps blinking the tap cloud until the cow is first tapped.
        new CloudPopUpTask().execute("");
    }

    @TargetApi(11)
    private void prepareForHiAPI() {
        // Forces software rendering for the cow head view.
        madCowView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private void refreshMusicButton() {
        musicButton.setBackgroundResource(Settings.isSoundBGOn(getApplicationContext()) ? R.drawable.button_music_on_selector : R.drawable.button_music_off_selector);
    }

    /**
     * Toggles the cow: a tap while playing stops it, a tap while idle restarts it from the
     * beginning if sound is enabled, otherwise it shows the sound cloud instead.
     */
    private void madCow() {
        if (madCowPlayer == null) {
            madCowPlayer = MediaPlayer.create(getApplicationContext(), R.raw.krowa);
            // When the sound ends by itself, the spin stops and the calm cow image returns.
            madCowPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    madCow.cancel();
                    madCow.reset();
                    madCowView.setImageResource(R.drawable.image_cow);
                }
            });
        }
        if (madCowPlayer.isPlaying()) {
            // This pause does not rewind; the idle branch seeks to 0 before playing again.
            madCowPlayer.pause();
            madCow.cancel();
            madCow.reset();
            madCowView.setImageResource(R.drawable.image_cow);
        }
        else {
            if (Settings.isSoundBGOn(getApplicationContext())) {
                madCowPlayer.seekTo(0);
                // Cancels and resets the animation first so a fresh spin starts with each
                // playback.
                madCow.cancel();
                madCow.reset();
                madCowView.setImageResource(R.drawable.image_cow_mad);
                madCowView.setAnimation(madCow);
                madCowView.startAnimation(madCow);
                madCowPlayer.start();
            } else {
                if (!Settings.isSoundBGOn(getApplicationContext())) {
                    cloud_sound.setVisibility(View.VISIBLE);
                    cloud_sound.invalidate();
                }
            }
        }
    }

    protected void showAboutUs() {
        final Dialog dialog = new Dialog(this, R.style.AboutUsTheme);
        dialog.setContentView(R.layout.alert_aboutus);

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Builds the label from a string resource, the package versionName and an integer
            // resource, e.g. "<label> 1.2.7".
            String versionText = getString(R.string.applib_version_nr) + " " + packageInfo.versionName + "." + getResources().getInteger(R.integer.applib_version);
            ((TextView) dialog.findViewById(R.id.about_version)).setText(versionText);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version label keeps its layout text and the dialog
            // still opens.
            e.printStackTrace();
        }

        dialog.findViewById(R.id.about_us_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.about_email_exa).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String app = "App: " + getString(R.string.app_name);
                String ver = "Version: " + android.os.Build.VERSION.RELEASE;
                String mod = "Model: " + android.os.Build.MODEL;
                try {
                    // If the version lookup fails, the app line is sent without a version suffix.
                    app += " v." + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (Exception e) {
                }

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {getResources().getString(R.string.mail_addr)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                // Puts a separator and the app, OS release and device model at the end of the mail
                // body.
                emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n--------------------------------------------------\n" + app + "\n" + ver + "\n" + mod);
                startActivity(Intent.createChooser(emailIntent, ""));
            }
        });

        dialog.show();
    }

    @Override
    protected void onPostSetContentView() {
        View v = findViewById(R.id.layout_advert);
        if (v != null) {
            if (!Settings.isAdBlocked(this)) {
                // Sizes the ad container only when ads are not blocked, before the parent's own
                // post-layout handling runs.
                v.getLayoutParams().height = getBannerHeight();
            }
        }

        super.onPostSetContentView();
    }

    @Override
    protected AdRequest createAdMobBannerRequest() {
        return super.createAdMobBannerRequest();
    }

    @Override
    protected AdRequest createAdMobInterstitialRequest() {
        return super.createAdMobInterstitialRequest();
    }

    /**
     * Picks a banner height from the screen height in dp: over 720 dp gives 90 dp, under 400 dp
     * gives 32 dp, otherwise 50 dp, returned in pixels. Example: 1920 px at density 3.0 is 640 dp,
     * so 50 dp = 150 px.
     */
    private int getBannerHeight() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int dpH = Math.round(dm.heightPixels / dm.density);
        if (dpH > 720)
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, dm));
        if (dpH < 400)
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, dm));
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, dm));
    }

    @Override
    protected int getFacebookLikeButtonID() {
        return R.id.main_fblike_button;
    }

    @Override
    protected int getOtherAppsButtonID() {
        return R.id.main_otherapps_button;
    }

    @Override
    protected int getShareButtonID() {
        return R.id.main_share_button;
    }

    @Override
    protected int getShopButtonID() {
        return R.id.main_shop_button;
    }

    @Override
    protected boolean hideBannerOffline() {
        return true;
    }

    @Override
    protected boolean showBackPressAgainMessage() {
        return true;
    }

    private class CloudPopUpTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // Loops only while has_focus is true and no player exists; the first cow tap
                // creates madCowPlayer and ends the loop after the current sleep.
                while(has_focus && madCowPlayer == null) {
                    // View changes are posted to the UI-thread handler, because this loop runs on
                    // a background thread.
                    handler.post(new Runnable() {
                        public void run() {
                            // Each pass flips the cloud between visible and invisible, so it
                            // blinks with a period of two intervals.
                            if (cloud_tap.isShown()) {
                                cloud_tap.setVisibility(View.INVISIBLE);
                                cloud_tap.invalidate();
                            } else {
                                cloud_tap.setVisibility(View.VISIBLE);
                                cloud_tap.invalidate();
                            }
                        }
                    });
                    Thread.sleep(CLOUD_INTERVAL);
                }
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
