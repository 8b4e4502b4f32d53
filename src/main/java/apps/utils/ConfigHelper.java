package apps.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigHelper {

	/**
	 * type 1 String (default ""), 2 Integer (default 0), 4 Boolean (default false).
	 */
	public static Object getSharePref(Context context, String file, String key, int type) {
		SharedPreferences sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		switch (type) {
		case 1:
			return sp.getString(key, "");
		case 2:
			return sp.getInt(key, 0);
		case 4:
			return sp.getBoolean(key, false);
		default:
			return null;
		}
	}

	public static Object getCommonSharePref(Context context, String file, String key, int type) {
		return getSharePref(context, file, key, type);
	}

	public static void setSharePref(Context context, String file, String key, Object value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
		if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Double) {
			// SharedPreferences has no double, so it is kept as a float.
			editor.putFloat(key, ((Double) value).floatValue());
		}
		editor.commit();
	}

	public static String GetBind_DN(Context context) {
		return (String) getSharePref(context, "setting", "CURRENT_BIND_ID_ITEM", 1);
	}
}
