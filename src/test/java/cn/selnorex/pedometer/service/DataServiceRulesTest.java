package cn.selnorex.pedometer.service;

import static cn.selnorex.pedometer.service.DataService.SLEEP_AWAKE;
import static cn.selnorex.pedometer.service.DataService.SLEEP_DEEP;
import static cn.selnorex.pedometer.service.DataService.SLEEP_LIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SleepTime;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/** The phase rules the sleep page does not show: awake time and count, nights, empty input. */
public class DataServiceRulesTest {

	private static final long MIN = 60000L;

	private static SleepData d(int status, long minutes) {
		return new SleepData(0, status, minutes * MIN);
	}

	@Test
	public void phasesAwakeAndNights() {
		// Two nights a day apart; each with an awake phase in the middle.
		List<SleepData> details = Arrays.asList(d(SLEEP_LIGHT, 0), d(SLEEP_AWAKE, 60),
				d(SLEEP_DEEP, 75), d(SLEEP_AWAKE, 200), d(SLEEP_LIGHT, 1440), d(SLEEP_AWAKE, 1500),
				d(SLEEP_LIGHT, 1530), d(SLEEP_AWAKE, 1600));

		HashMap<String, List<SleepTime>> all = DataService.getOneDaySleepTimeList2(details.subList(0, 4));
		assertEquals(3, all.get("datetime").size());
		assertEquals(60 * MIN, DataService.totalLightSleep(all));
		assertEquals(125 * MIN, DataService.totalDeepSleep(all));
		assertEquals(15 * MIN, DataService.totalAwakeTime(all));
		assertEquals(1, DataService.awakeTimes(all));

		List<HashMap<String, List<SleepTime>>> nights = DataService.getOneDaySleepTimeListByDate2(details);
		assertEquals(2, nights.size());
		assertEquals(200 * MIN, nights.get(0).get("datetime").get(2).endTime);
		assertEquals(1440 * MIN, nights.get(1).get("datetime").get(0).startTime);
		assertEquals(130 * MIN, DataService.totalLightSleep(nights.get(1)));
		assertEquals(30 * MIN, DataService.totalAwakeTime(nights.get(1)));

		// A lone detail only marks an end: no phase, no map; a null map counts nothing.
		assertNull(DataService.getOneDaySleepTimeList2(Arrays.asList(d(SLEEP_LIGHT, 0))));
		assertEquals(0, DataService.totalLightSleep(null) + DataService.totalDeepSleep(null)
				+ DataService.totalAwakeTime(null) + DataService.awakeTimes(null));
	}
}
