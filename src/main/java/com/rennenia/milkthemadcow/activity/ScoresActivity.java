/*
 * Screen listing the saved high scores, with a placeholder text when there are none. init reads
 * every Score from the HighScoresHelper backed by RepositoryOpenHelper, copies each getName()
 * value into the scores array and attaches ListViewAdapter, which reads that array for count,
 * items and row text. Back returns to MainActivity, because the menu finishes itself when it opens
 * this screen. Banner height is set to match MainActivity.
 */
package com.rennenia.milkthemadcow.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.applib.activity.ParentActivity;
import com.rennenia.applib.db.HighScoresHelper;
import com.rennenia.applib.db.Score;
import com.rennenia.applib.logic.Settings;
import com.rennenia.milkthemadcow.R;
import com.rennenia.milkthemadcow.db.RepositoryOpenHelper;
import com.google.android.gms.ads.AdRequest;

/** User's score screen */
public class ScoresActivity extends ParentActivity {

    /**
     * Filled only when at least one score exists; the adapter, which reads it, is attached only in
     * that case.
     */
    private String[] scores;

    private HighScoresHelper hiScores;
    Typeface vogue_bold;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scores);
        init();
    }

    private void init() {
        vogue_bold = Typeface.createFromAsset(getAssets(), "vogue_bold.ttf");

        hiScores = HighScoresHelper.getInstance(RepositoryOpenHelper.getInstance(getApplicationContext()));
        Score[] scr = hiScores.getScores();

        // With no scores, the empty-list text replaces the list and no adapter is set.
        if (scr.length == 0) {
            findViewById(R.id.emptyListText).setVisibility(View.VISIBLE);
            findViewById(R.id.TopScoresList).setVisibility(View.GONE);
        } else {
            scores = new String[scr.length];
            findViewById(R.id.emptyListText).setVisibility(View.GONE);
            findViewById(R.id.TopScoresList).setVisibility(View.VISIBLE);
            for (int i = 0; i < scores.length; i++) {
                scores[i] = scr[i].getName();
                // Logs each row's text under the "HSCORE" tag.
                Log.i("HSCORE", scores[i]);
            }
            ((ListView) findViewById(R.id.TopScoresList)).setAdapter(new ListViewAdapter());
        }

        ((TextView)findViewById(R.id.titl_top)).setTypeface(vogue_bold);
        ((TextView)findViewById(R.id.emptyListText)).setTypeface(vogue_bold);
    }

    @Override
    public void onBackPressed() {
        // Starts a new menu instead of going back, because MainActivity finished itself when it
        // opened this screen.
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }

    class ListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return scores.length;
        }

        @Override
        public Object getItem(int position) {
            return scores[position];
        }

        @Override
        public long getItemId(int position) {
            // Uses the position itself as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a new TextView for every row and ignores convertView, so rows are never
            // recycled.
            TextView tv = new TextView(getApplicationContext());
            tv.setTypeface(vogue_bold);
            // Rank is position + 1, so the first entry reads "1." followed by three tabs and the
            // score text.
            tv.setText((position + 1) + ".\t\t\t" + scores[position]);
            tv.setTextSize(40);
            tv.setTextColor(Color.BLACK);
            tv.setGravity(Gravity.CENTER);
            return tv;
        }
    }

    /**
     * Same sizing as the menu: over 720 dp gives 90 dp, under 400 dp gives 32 dp, otherwise 50 dp,
     * returned in pixels.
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
    protected void onPostSetContentView() {
        View v = findViewById(R.id.layout_advert);
        if (v != null) {
            if (!Settings.isAdBlocked(this)) {
                // Applied only when ads are not blocked, before the parent's post-layout handling.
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

    @Override
    protected boolean hideBannerOffline() {
        return true;
    }
}
