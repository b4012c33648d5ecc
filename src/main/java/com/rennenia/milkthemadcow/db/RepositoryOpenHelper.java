/*
 * Provides one shared SQLite helper for the game's database and creates its high-score table when
 * the database is first created.
 */
package com.rennenia.milkthemadcow.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rennenia.applib.db.TableTopScores;

public class RepositoryOpenHelper extends SQLiteOpenHelper implements
        TableTopScores {

	private static RepositoryOpenHelper instance;

	private static final String DATABASE_NAME = "milkthemadcow_db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Builds the single instance lazily on the first call; later calls return it and ignore the
	 * context they pass.
	 */
	public static RepositoryOpenHelper getInstance(Context con) {
		if(instance != null)
			return instance;
		instance = new RepositoryOpenHelper(con);
		return instance;
	}
	
	private RepositoryOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet; SQLite assigns the integer primary
		// key _id when an insert omits it.
		db.execSQL("CREATE TABLE HiScores (_id integer primary key, Score integer not null, Player text ); ");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
