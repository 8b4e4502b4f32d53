package apps.utils;

import java.util.Calendar;
import java.util.TimeZone;

public class TimesrUtils {

	/** Seconds since the epoch at local midnight of the calendar's day. */
	public static long getTimesMorning(Calendar cal) {
		Calendar c = (Calendar) cal.clone();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() / 1000L;
	}

	/** Local day number of a time in seconds; two of them differ by the calendar days between. */
	public static long getUnixDate(long seconds) {
		long offset = TimeZone.getDefault().getOffset(seconds * 1000L) / 1000L;
		return Math.floorDiv(seconds + offset, 24 * 3600L);
	}

	public static long getUnixMins(long seconds) {
		return seconds / 60L;
	}
}
