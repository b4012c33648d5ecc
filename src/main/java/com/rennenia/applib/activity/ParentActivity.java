package com.rennenia.applib.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.rennenia.applib.R;
import com.rennenia.applib.logic.Settings;

/** Base of every screen: the banner in layout_advert and the interstitial. */
public class ParentActivity extends Activity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onPostSetContentView();
    }

    /**
     * Shows the banner in the layout's layout_advert, if it has one. With ads blocked, or when the
     * banner fails to load and hideBannerOffline() is true, the area is hidden.
     */
    protected void onPostSetContentView() {
        final ViewGroup advert = (ViewGroup) findViewById(R.id.layout_advert);
        if (advert == null) {
            return;
        }
        if (Settings.isAdBlocked(this)) {
            advert.setVisibility(View.GONE);
            return;
        }
        AdView banner = new AdView(this);
        banner.setAdSize(AdSize.SMART_BANNER);
        banner.setAdUnitId(getString(R.string.applib_banner_unit_id));
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (hideBannerOffline()) {
                    advert.setVisibility(View.GONE);
                }
            }
        });
        advert.addView(banner);
        banner.loadAd(createAdMobBannerRequest());
    }

    protected AdRequest createAdMobBannerRequest() {
        return new AdRequest.Builder().build();
    }

    protected AdRequest createAdMobInterstitialRequest() {
        return new AdRequest.Builder().build();
    }

    protected boolean hideBannerOffline() {
        return false;
    }

    protected void showLoader() {
    }

    protected void hideLoader() {
    }

    /**
     * Loads an interstitial and shows it once loaded, handing its end on to listener. Returns
     * false, loading nothing, when ads are blocked. The int and the boolean are kept for the
     * callers; nothing here uses them.
     */
    protected boolean interstitial(int unusedId, boolean unusedFlag, final AdListener listener) {
        if (Settings.isAdBlocked(this)) {
            return false;
        }
        final InterstitialAd ad = new InterstitialAd(this);
        ad.setAdUnitId(getString(R.string.applib_interstitial_unit_id));
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                ad.show();
            }

            @Override
            public void onAdClosed() {
                listener.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                listener.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                listener.onAdLeftApplication();
            }
        });
        ad.loadAd(createAdMobInterstitialRequest());
        return true;
    }

    /** This app's page in the store. */
    protected String getGooglePlayLink() {
        return getString(R.string.applib_store_url) + getPackageName();
    }

    /** Stores the ad block and hides the banner area. */
    protected void adBlockBought() {
        Settings.setAdBlocked(this, true);
        View advert = findViewById(R.id.layout_advert);
        if (advert != null) {
            advert.setVisibility(View.GONE);
        }
    }
}
