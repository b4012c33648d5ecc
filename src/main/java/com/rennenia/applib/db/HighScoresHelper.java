package com.rennenia.applib.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

/** Saves and reads the high scores in the app's database. A score is a time: lower is better. */
public class HighScoresHelper {

    private static HighScoresHelper instance;

    private final SQLiteOpenHelper helper;

    private HighScoresHelper(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /** Returns one shared helper; the database from the first call is the one kept. */
    public static HighScoresHelper getInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new HighScoresHelper(helper);
        }
        return instance;
    }

    public void addTopScore(int score, String name) {
        ContentValues values = new ContentValues();
        values.put(TableTopScores.COLUMN_SCORE, score);
        values.put(TableTopScores.COLUMN_PLAYER, name);
        helper.getWritableDatabase().insert(TableTopScores.TABLE_NAME, null, values);
    }

    /** Every saved score, shortest time first; an empty array when none is saved. */
    public Score[] getScores() {
        Cursor cursor = helper.getReadableDatabase().query(TableTopScores.TABLE_NAME,
                new String[] {TableTopScores.COLUMN_SCORE, TableTopScores.COLUMN_PLAYER}, null, null, null, null,
                TableTopScores.COLUMN_SCORE + ", " + TableTopScores.COLUMN_ID);
        Score[] scores = new Score[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            scores[i] = new Score(cursor.getInt(0), cursor.getString(1));
        }
        cursor.close();
        return scores;
    }
}
