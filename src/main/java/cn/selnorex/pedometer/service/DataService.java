package cn.selnorex.pedometer.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SleepTime;

/**
 * Turns time-ordered sleep details into phases. Each detail starts a phase of its status (1 light,
 * 2 deep, 0 awake) that lasts until the next detail; the last detail only marks the end.
 */
public class DataService {

	public static final int SLEEP_AWAKE = 0;
	public static final int SLEEP_LIGHT = 1;
	public static final int SLEEP_DEEP = 2;

	/** A gap longer than this between two details starts a new night. */
	private static final long NIGHT_GAP_MS = 4 * 3600 * 1000L;

	/**
	 * @return a map whose "datetime" list holds the phases, or null when there are fewer than two
	 *         details (no phase)
	 */
	public static HashMap<String, List<SleepTime>> getOneDaySleepTimeList2(List<SleepData> datas) {
		if (datas == null || datas.size() < 2) {
			return null;
		}
		List<SleepTime> times = new ArrayList<SleepTime>();
		for (int i = 0; i < datas.size() - 1; i++) {
			SleepTime time = new SleepTime();
			time.startTime = datas.get(i).sleep_time_stamp;
			time.endTime = datas.get(i + 1).sleep_time_stamp;
			time.type = datas.get(i).sleep_type;
			times.add(time);
		}
		HashMap<String, List<SleepTime>> map = new HashMap<String, List<SleepTime>>();
		map.put("datetime", times);
		return map;
	}

	public static HashMap<String, List<SleepTime>> getOneDaySleepTimeListlocal(List<SleepData> datas) {
		return getOneDaySleepTimeList2(datas);
	}

	/**
	 * One map per night. A night ends at the detail after which nothing follows for more than
	 * NIGHT_GAP_MS; nights with a single detail give no map.
	 */
	public static List<HashMap<String, List<SleepTime>>> getOneDaySleepTimeListByDate2(List<SleepData> datas) {
		if (datas == null) {
			return null;
		}
		List<HashMap<String, List<SleepTime>>> nights = new ArrayList<HashMap<String, List<SleepTime>>>();
		List<SleepData> night = new ArrayList<SleepData>();
		for (SleepData data : datas) {
			if (!night.isEmpty()
					&& data.sleep_time_stamp - night.get(night.size() - 1).sleep_time_stamp > NIGHT_GAP_MS) {
				addNight(nights, night);
				night = new ArrayList<SleepData>();
			}
			night.add(data);
		}
		addNight(nights, night);
		return nights;
	}

	private static void addNight(List<HashMap<String, List<SleepTime>>> nights, List<SleepData> night) {
		HashMap<String, List<SleepTime>> map = getOneDaySleepTimeList2(night);
		if (map != null) {
			nights.add(map);
		}
	}

	public static long totalLightSleep(Map<String, List<SleepTime>> map) {
		return totalOf(map, SLEEP_LIGHT);
	}

	public static long totalDeepSleep(Map<String, List<SleepTime>> map) {
		return totalOf(map, SLEEP_DEEP);
	}

	public static long totalAwakeTime(Map<String, List<SleepTime>> map) {
		return totalOf(map, SLEEP_AWAKE);
	}

	public static int awakeTimes(Map<String, List<SleepTime>> map) {
		int count = 0;
		if (map != null && map.get("datetime") != null) {
			for (SleepTime time : map.get("datetime")) {
				if (time.type == SLEEP_AWAKE) {
					count++;
				}
			}
		}
		return count;
	}

	private static long totalOf(Map<String, List<SleepTime>> map, int type) {
		long total = 0;
		if (map != null && map.get("datetime") != null) {
			for (SleepTime time : map.get("datetime")) {
				if (time.type == type) {
					total += time.endTime - time.startTime;
				}
			}
		}
		return total;
	}
}
