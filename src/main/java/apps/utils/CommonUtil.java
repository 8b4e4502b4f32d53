package apps.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import cn.l11.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.model.SleepTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class CommonUtil {
	private static final String TAG = "CommonUtil";

	public static void updateGobalcontext(Context context) {
		PublicData.appContext2 = context.getApplicationContext();
	}

	/**
	 * True when bedMins..awakeMins (unix minutes) lies inside the preset sleep window in local
	 * time. Negative values, or an empty window (unset keys read 0:00 to 0:00), give 23:00 to 07:00.
	 */
	public static boolean isSleepTimeInPreSet(Context context, long bedMins, long awakeMins) {
		int bedH = (Integer) ConfigHelper.getSharePref(context, "setting", "SLEEP_BEDTIMEH_KEY", 2);
		int bedM = (Integer) ConfigHelper.getSharePref(context, "setting", "SLEEP_BEDTIMEM_KEY", 2);
		int awakeH = (Integer) ConfigHelper.getSharePref(context, "setting", "SLEEP_AWAKETIMEH_KEY", 2);
		int awakeM = (Integer) ConfigHelper.getSharePref(context, "setting", "SLEEP_AWAKETIMEM_KEY", 2);
		int start = bedH * 60 + bedM;
		int end = awakeH * 60 + awakeM;
		if (bedH < 0 || bedM < 0 || awakeH < 0 || awakeM < 0 || start == end) {
			start = 23 * 60;
			end = 7 * 60;
		}
		long window = Math.floorMod(end - start, 24 * 60);
		long bedLocal = bedMins + TimeZone.getDefault().getOffset(bedMins * 60000L) / 60000L;
		long fromStart = Math.floorMod(bedLocal - start, 24 * 60);
		long span = awakeMins - bedMins;
		return span >= 0 && fromStart + span <= window;
	}

	/** Seconds s1 and s2 fall on the same local calendar day. */
	public static boolean isSameDay(long s1, long s2) {
		return TimesrUtils.getUnixDate(s1) == TimesrUtils.getUnixDate(s2);
	}

	public static void myAddPieceSleepData(Map<String, List<SleepTime>> day,
			HashMap<String, List<SleepTime>> piece) {
		List<SleepTime> list = day.get("datetime");
		if (list == null) {
			list = new ArrayList<SleepTime>();
			day.put("datetime", list);
		}
		list.addAll(piece.get("datetime"));
	}

	/** Shares a picture of what the activity shows through the system chooser. */
	public static void showShareView(Activity activity) {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(activity.getExternalCacheDir(), "share.png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "save share picture failed: " + e);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.utils_share_title)));
	}
}
