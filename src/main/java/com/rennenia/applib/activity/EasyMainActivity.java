/*
 * Wires a main menu's like, other-apps, share and shop buttons once ParentActivity's
 * setContentView has run onPostSetContentView, taking each view id from a subclass. Like, other
 * apps and the rate-us positive button all go through openPage's ACTION_VIEW intent, while share
 * and the store page both build on getGooglePlayLink. A shop purchase and any launch with ads
 * already blocked both end in adBlockBought. Back can require a second press within
 * BACK_AGAIN_MILLIS, and has_focus mirrors window focus for code on other threads.
 */
package com.rennenia.applib.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.rennenia.applib.R;
import com.rennenia.applib.billing.Billing;
import com.rennenia.applib.logic.Settings;

/** Base of a main menu: its like, other apps, share and shop buttons, Back and the rate-us prompt. */
public abstract class EasyMainActivity extends ParentActivity {

    /**
     * Product name the shop button hands to Billing.purchase.
     */
    private static final String AD_FREE_PRODUCT = "ad_block";
    /**
     * Window for the second Back press, in milliseconds.
     */
    private static final long BACK_AGAIN_MILLIS = 2000;

    /** True while the window has focus; read from background threads. */
    protected volatile boolean has_focus = true;

    /**
     * Wall-clock time of the last Back that only showed the toast; 0 until the first such press.
     */
    private long backPressedTime;

    /** The three ints are kept for the callers; nothing here uses them. */
    protected void onCreate(Bundle savedInstanceState, int unusedA, int unusedB, int unusedC) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Each of these four ids must name a view in the layout given to setContentView, since
     * onPostSetContentView calls setOnClickListener on findViewById's result and a null there
     * throws.
     */
    protected abstract int getFacebookLikeButtonID();

    protected abstract int getOtherAppsButtonID();

    protected abstract int getShareButtonID();

    protected abstract int getShopButtonID();

    @Override
    protected void onPostSetContentView() {
        // Runs the banner set-up first, so a later adBlockBought can hide layout_advert.
        super.onPostSetContentView();
        findViewById(getFacebookLikeButtonID()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(getString(R.string.applib_facebook_url));
            }
        });
        findViewById(getOtherAppsButtonID()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(getString(R.string.applib_other_apps_url));
            }
        });
        findViewById(getShareButtonID()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = getString(R.string.app_name);
                // The same name, link and call to action go out as plain text joined by newlines
                // and as HTML joined by <br />; the name alone is the subject.
                Settings.share(EasyMainActivity.this, getString(R.string.applib_share_alert_title),
                        name + "\n" + getGooglePlayLink() + "\n" + getString(R.string.applib_share_check_it_now), name,
                        name + "<br />" + getGooglePlayLink() + "<br />" + getString(R.string.applib_share_check_it_now));
            }
        });
        findViewById(getShopButtonID()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Billing.purchase(AD_FREE_PRODUCT)) {
                    adBlockBought();
                } else {
                    Toast.makeText(EasyMainActivity.this, R.string.applib_shop_unpaid, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Re-applies an earlier purchase on every launch, so an overriding adBlockBought runs then
        // as well as right after buying.
        if (Settings.isAdBlocked(this)) {
            adBlockBought();
        }
    }

    private void openPage(String address) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Stored before calling super.
        has_focus = hasFocus;
        super.onWindowFocusChanged(hasFocus);
    }

    protected boolean showBackPressAgainMessage() {
        return false;
    }

    /** With showBackPressAgainMessage(), only a second Back within two seconds exits. */
    @Override
    public void onBackPressed() {
        long now = System.currentTimeMillis();
        // Example: on the first press backPressedTime is 0, so the toast shows and the time is
        // kept; a press 1500 ms later fails both tests and exits; one 2500 ms later exceeds 2000,
        // shows the toast again and restarts the window.
        if (showBackPressAgainMessage() && (backPressedTime == 0 || now - backPressedTime > BACK_AGAIN_MILLIS)) {
            backPressedTime = now;
            Toast.makeText(this, R.string.applib_back_again, Toast.LENGTH_SHORT).show();
            return;
        }
        super.onBackPressed();
    }

    protected boolean isRateUsAlertEnabled() {
        return getResources().getBoolean(R.bool.applib_rate_us_enabled);
    }

    /** Asks the user to rate the app; rating opens its store page. */
    protected void rateUs() {
        // The negative button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setMessage(R.string.applib_rate_us_text)
                .setPositiveButton(R.string.applib_rate_us_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openPage(getGooglePlayLink());
                    }
                })
                .setNegativeButton(R.string.applib_rate_us_no, null)
                .show();
    }
}
