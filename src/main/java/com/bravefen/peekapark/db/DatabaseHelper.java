/*
 * Creates the app's one spots table the first time the database is opened, and hands out a single
 * shared helper per process. Callers go through getInstance, which builds the helper lazily on the
 * application context. The tests look spots up by the table's _id column.
 */
package com.bravefen.peekapark.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the spots database. With AUTOINCREMENT the first row inserted gets _id 1, which the app
 * keeps as the parking spot.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "peekapark.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Shared by all callers. getInstance is synchronized so that two threads cannot each create
	 * one.
	 */
	private static DatabaseHelper sInstance = null;

	public static synchronized DatabaseHelper getInstance(Context context) {
		// The application context outlives any activity that asks first.
		if (sInstance == null) {
			sInstance = new DatabaseHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE spots (_id INTEGER PRIMARY KEY AUTOINCREMENT, spot_name TEXT, "
				+ "pic_uri TEXT, longitude REAL, latitude REAL, accuracy REAL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
