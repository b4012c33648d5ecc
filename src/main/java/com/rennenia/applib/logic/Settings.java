package com.rennenia.applib.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/** The app's stored settings, and sharing. */
public class Settings {

    private static final String SOUND_BG_ON = "SOUND_BG_ON";
    private static final String AD_BLOCKED = "AD_BLOCKED";

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Background sound is on until the user turns it off. */
    public static boolean isSoundBGOn(Context context) {
        return getPrefs(context).getBoolean(SOUND_BG_ON, true);
    }

    public static void setSoundBGOn(Context context, boolean on, int unused) {
        getPrefs(context).edit().putBoolean(SOUND_BG_ON, on).apply();
    }

    /** True once the ad-free version is bought. */
    public static boolean isAdBlocked(Context context) {
        return getPrefs(context).getBoolean(AD_BLOCKED, false);
    }

    public static void setAdBlocked(Context context, boolean blocked) {
        getPrefs(context).edit().putBoolean(AD_BLOCKED, blocked).apply();
    }

    /** Sends text, subject and HTML text through a chooser titled title. */
    public static void share(Activity activity, String title, String text, String subject, String html) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
