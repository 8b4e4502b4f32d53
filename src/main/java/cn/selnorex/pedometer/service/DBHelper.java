/*
 * Creates the five tables on first open and otherwise leaves the schema to SQLiteOpenHelper's
 * version check; DBService and DBService2 each build their own helper on the same file name.
 */
package cn.selnorex.pedometer.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database. Days are yyyy-MM-dd text, sleep stamps are milliseconds and the
 * every-date stamp is seconds at local midnight.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "pedometer.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which as written alters no table.
	 */
	private static final int DB_VERSION = 1;

	public static final String TABLE_SPORTS_CACHE = "sports_cache";
	public static final String TABLE_REMIND_NOTES = "remind_notes";
	public static final String TABLE_SLEEP_CACHE = "sleep_cache";
	public static final String TABLE_SLEEP_DATA = "sleep_data";
	public static final String TABLE_SPORTS_EVERY_DATE = "sports_every_date";

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_SPORTS_CACHE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, day TEXT, steps INTEGER)");
		db.execSQL("CREATE TABLE " + TABLE_REMIND_NOTES
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, remind_time INTEGER, remind_text TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_SLEEP_CACHE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, day TEXT, sleep_type INTEGER, sleep_time_stamp INTEGER)");
		db.execSQL("CREATE TABLE " + TABLE_SLEEP_DATA
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, sleep_type INTEGER, sleep_time_stamp INTEGER)");
		db.execSQL("CREATE TABLE " + TABLE_SPORTS_EVERY_DATE
				+ " (date_time_stamp INTEGER PRIMARY KEY, date_steps INTEGER, date_cal INTEGER, date_energy INTEGER, date_goal_energy INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
