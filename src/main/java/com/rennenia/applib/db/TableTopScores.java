package com.rennenia.applib.db;

/** The high-score table, named as the app's database creates it. */
public interface TableTopScores {
    String TABLE_NAME = "HiScores";
    String COLUMN_ID = "_id";
    String COLUMN_SCORE = "Score";
    String COLUMN_PLAYER = "Player";
}
