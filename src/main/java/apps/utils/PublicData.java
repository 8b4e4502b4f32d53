package apps.utils;

import android.content.Context;

public class PublicData {
	public static Context appContext2;
	public static String currentLang = "";
	public static boolean isSynningSportData = false;
	public static boolean BindingPedometer = false;

	public static void setCurrentLang(Context context) {
		currentLang = context.getResources().getConfiguration().locale.getLanguage();
	}

	public static void InitDragListData(Context context) {
		// Nothing in the app reads drag-list data, so there is nothing to prepare.
	}
}
