package com.rennenia.applib.db;

/** One saved game: its score and the name it is listed under. */
public class Score {

    private final int score;
    private final String name;

    public Score(int score, String name) {
        this.score = score;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
