package cn.selnorex.pedometer.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import apps.utils.Logger;
import apps.utils.TimesrUtils;

import cn.selnorex.pedometer.model.SleepData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DBService {
	private static final String TAG = "DBService";
	private DBHelper dbHelper;

	public DBService(Context context) {
		dbHelper = new DBHelper(context);
	}

	/**
	 * Deletes the cached sports rows of the days from startDay to endDay (yyyy-MM-dd), both
	 * included.
	 */
	public void delSportsCacheData(String startDay, String endDay) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int n = db.delete(DBHelper.TABLE_SPORTS_CACHE, "day >= ? AND day <= ?",
				new String[] { startDay, endDay });
		Logger.d(TAG, "delSportsCacheData " + startDay + "~" + endDay + " rows=" + n);
	}

	public void deleteRemindNotesTableData() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(DBHelper.TABLE_REMIND_NOTES, null, null);
	}

	/**
	 * Cached sleep rows of the days from startDay to endDay (yyyy-MM-dd), in time order.
	 * result[0] is 0 when rows were read and 2000 when none are cached.
	 */
	public List<SleepData> getSleepCacheDataList(String startDay, String endDay, int[] result) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(DBHelper.TABLE_SLEEP_CACHE,
				new String[] { "_id", "sleep_type", "sleep_time_stamp" },
				"day >= ? AND day <= ?", new String[] { startDay, endDay }, null,
				null, "sleep_time_stamp");
		List<SleepData> list = readSleepData(cursor);
		result[0] = list.isEmpty() ? 2000 : 0;
		return list;
	}

	/**
	 * Sleep rows whose stamp (ms) lies on the local day of the calendar, in time order.
	 */
	public List<SleepData> getSleepDataList(Calendar calendar) {
		long start = TimesrUtils.getTimesMorning(calendar) * 1000L;
		long end = start + 24 * 3600 * 1000L;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(DBHelper.TABLE_SLEEP_DATA,
				new String[] { "_id", "sleep_type", "sleep_time_stamp" },
				"sleep_time_stamp >= ? AND sleep_time_stamp < ?",
				new String[] { String.valueOf(start), String.valueOf(end) }, null,
				null, "sleep_time_stamp");
		return readSleepData(cursor);
	}

	private List<SleepData> readSleepData(Cursor cursor) {
		List<SleepData> list = new ArrayList<SleepData>();
		while (cursor.moveToNext()) {
			list.add(new SleepData(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2)));
		}
		cursor.close();
		return list;
	}
}
