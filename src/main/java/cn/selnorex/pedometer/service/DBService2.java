/*
 * Writes daily sports totals into sports_every_date through its own DBHelper.
 */
package cn.selnorex.pedometer.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import apps.utils.Logger;

import cn.selnorex.pedometer.model.SportsEveryDate;

public class DBService2 {
	private static final String TAG = "DBService2";
	private DBHelper dbHelper;

	public DBService2(Context context) {
		dbHelper = new DBHelper(context);
	}

	/**
	 * Keeps one row per day: a new sync of the same date_time_stamp replaces the old row.
	 */
	public void saveSportsEveryDate(SportsEveryDate data) {
		ContentValues values = new ContentValues();
		values.put("date_time_stamp", data.date_time_stamp);
		values.put("date_steps", data.date_steps);
		values.put("date_cal", data.date_cal);
		values.put("date_energy", data.date_energy);
		values.put("date_goal_energy", data.date_goal_energy);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// replace deletes the row with the same primary key and inserts the new one; it returns
		// the new row id, or -1 on error, which is only logged.
		long row = db.replace(DBHelper.TABLE_SPORTS_EVERY_DATE, null, values);
		Logger.d(TAG, "saveSportsEveryDate row=" + row);
	}
}
