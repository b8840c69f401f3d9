package com.belvebex.mapyou.lib.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.ActiveAndroid;

/**
 * Raw SQL access to the models' database. It opens no file of its own: both accessors hand out
 * the database that ActiveAndroid opened (the manifest's AA_DB_NAME), which also creates the
 * tables, so raw queries and models see the same data.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static DatabaseHelper instance;

	private DatabaseHelper(Context context) {
		super(context, null, null, 1);
	}

	public static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		return ActiveAndroid.getDatabase();
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		return ActiveAndroid.getDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
