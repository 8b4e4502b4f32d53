/*
 * Holds the two action names for the sleep-download result broadcasts and a filter that matches
 * only those two actions, despite its Gatt name.
 */
package cn.selnorex.pedometer.service;

import android.content.IntentFilter;

public class DownloadSleepDataService {

	public static final String ACTION_DOWNLOADSLEEP_DATA_OK = "cn.selnorex.pedometer.service.DOWNLOADSLEEP_DATA_OK";
	public static final String ACTION_DOWNLOADSLEEP_DATA_FAIL = "cn.selnorex.pedometer.service.DOWNLOADSLEEP_DATA_FAIL";

	public static IntentFilter makeGattUpdateIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_DOWNLOADSLEEP_DATA_OK);
		intentFilter.addAction(ACTION_DOWNLOADSLEEP_DATA_FAIL);
		return intentFilter;
	}
}
