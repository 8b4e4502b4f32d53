/*
 * Checks rules of the app's helper classes without a device: local-day arithmetic in zones east
 * and west of GMT, how the HTTP result parser turns a status and a body into a code and when it
 * stores a bound email, whether a night fits the preset sleep window, and the firmware-2.04 gate
 * with its dialog. Tests change the JVM default time zone, and restoreZone sets the saved zone
 * back after each one. The shared preferences file "setting" is the state that passes between the
 * tests and the code under test.
 */
package cn.selnorex.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.TimesrUtils;

import cn.selnorex.pedometer.service.HttpResDataService;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {
	/**
	 * Taken when JUnit builds the instance, which it does anew for each test, so it holds the zone
	 * from before that test's changes.
	 */
	private final TimeZone savedZone = TimeZone.getDefault();
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void restoreZone() {
		TimeZone.setDefault(savedZone);
	}

	/** Local time in the default zone, March 2024 (the US changes to DST on the 10th). */
	private static Calendar at(int day, int hour, int minute) {
		// clear() zeroes seconds and milliseconds, so two calls with the same arguments give equal
		// instants and the asserts can compare exact seconds.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, Calendar.MARCH, day, hour, minute);
		return c;
	}

	/**
	 * Epoch seconds, the unit that getTimesMorning returns and that getUnixDate and getUnixMins
	 * take.
	 */
	private static long secs(Calendar c) {
		return c.getTimeInMillis() / 1000L;
	}

	@Test
	public void dayArithmeticEastAndWestOfGmt() {
		for (String zone : new String[] { "Asia/Tokyo", "America/Los_Angeles" }) {
			TimeZone.setDefault(TimeZone.getTimeZone(zone));
			// 23:30 on the 9th must map back to 00:00 of the 9th in each zone.
			long morning = TimesrUtils.getTimesMorning(at(9, 23, 30));
			assertEquals(zone, secs(at(9, 0, 0)), morning);
			// These instants are one hour apart but on different local days. In Tokyo they are
			// 14:30 and 15:30 GMT on the 9th, and in Los Angeles 07:30 and 08:30 GMT on the 10th,
			// so a count of GMT days would give 0 where 1 is expected.
			assertEquals(zone, 1, TimesrUtils.getUnixDate(secs(at(10, 0, 30))) - TimesrUtils.getUnixDate(secs(at(9, 23, 30))));
			assertEquals(zone, 0, TimesrUtils.getUnixDate(secs(at(9, 23, 30))) - TimesrUtils.getUnixDate(morning));
			// In Los Angeles this span crosses the DST change and is 95 hours long. Dividing the
			// elapsed seconds by one day would give 3, while 4 local days are expected.
			assertEquals(zone, 4, TimesrUtils.getUnixDate(secs(at(12, 0, 0))) - TimesrUtils.getUnixDate(secs(at(8, 0, 0))));
			assertTrue(zone, CommonUtil.isSameDay(secs(at(9, 0, 30)), secs(at(9, 23, 30))));
		}
	}

	@Test
	public void commonParseResultCodes() {
		HttpResDataService service = new HttpResDataService(context);
		// As asserted: a negative status comes back unchanged, and 500 gives -1 even though the
		// body holds result 0. A body without "result" gives 2, a body that does not parse gives
		// 3, and otherwise the code is the body's own result.
		assertEquals(-4, service.commonParse(-4, "", "4"));
		assertEquals(-1, service.commonParse(500, "{\"result\":0}", "4"));
		assertEquals(2, service.commonParse(200, "{\"message\":\"ok\"}", "4"));
		assertEquals(3, service.commonParse(200, "{\"result\":", "4"));
		assertEquals(7789, service.commonParse(200, "{\"result\":7789,\"message\":\"\",\"data\":{}}", "18"));
		// Unset, this preference reads as an empty string.
		assertEquals("", otherEmail());
		// With type "18" and result 0, data.email is stored. With type "4" it is stored on result
		// 7782 but not on result 0, so the address from 7782 remains.
		assertEquals(0, service.commonParse(200, "{\"result\":0,\"data\":{\"email\":\"o@x.y\"}}", "18"));
		assertEquals("o@x.y", otherEmail());
		assertEquals(7782, service.commonParse(200, "{\"result\":7782,\"data\":{\"email\":\"p@x.y\"}}", "4"));
		assertEquals("p@x.y", otherEmail());
		assertEquals(0, service.commonParse(200, "{\"result\":0,\"data\":{\"email\":\"q@x.y\"}}", "4"));
		assertEquals("p@x.y", otherEmail());
	}

	private String otherEmail() {
		return (String) ConfigHelper.getSharePref(context, "setting", "OTHER_BINDEMAIL_ITEM", 1);
	}

	private boolean inPreSet(Calendar bed, Calendar awake) {
		// Both ends are passed as minutes, as getUnixMins gives them.
		return CommonUtil.isSleepTimeInPreSet(context, TimesrUtils.getUnixMins(secs(bed)),
				TimesrUtils.getUnixMins(secs(awake)));
	}

	@Test
	public void sleepWindowAcrossMidnight() {
		// Tokyo has no DST, so no clock change falls inside these nights.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		// unset: 23:00 to 07:00
		assertTrue(inPreSet(at(5, 23, 0), at(6, 7, 0)));
		// A stretch that lies wholly inside the window passes. A stretch that starts before 23:00
		// or ends after 07:00 fails, and so does one at midday.
		assertTrue(inPreSet(at(6, 1, 0), at(6, 2, 0)));
		assertFalse(inPreSet(at(5, 22, 30), at(5, 23, 30)));
		assertFalse(inPreSet(at(6, 6, 0), at(6, 7, 30)));
		assertFalse(inPreSet(at(5, 12, 0), at(5, 13, 0)));
		// These preferences set a custom window of 21:30 to 05:00. The night from 21:45 to 04:59
		// fits it, one that wakes at 06:00 does not, and one that starts at 21:00 does not.
		ConfigHelper.setSharePref(context, "setting", "SLEEP_BEDTIMEH_KEY", 21);
		ConfigHelper.setSharePref(context, "setting", "SLEEP_BEDTIMEM_KEY", 30);
		ConfigHelper.setSharePref(context, "setting", "SLEEP_AWAKETIMEH_KEY", 5);
		ConfigHelper.setSharePref(context, "setting", "SLEEP_AWAKETIMEM_KEY", 0);
		assertTrue(inPreSet(at(5, 21, 45), at(6, 4, 59)));
		assertFalse(inPreSet(at(5, 23, 0), at(6, 6, 0)));
		assertFalse(inPreSet(at(5, 21, 0), at(5, 22, 0)));
	}

	/**
	 * Stores the version as the band would report it, then runs the check. As asserted, the check
	 * is true for 2.03 and for 1.10, which shows it compares major before minor rather than as a
	 * decimal, and false for 2.04 and 3.00.
	 */
	private boolean fw(Context c, int major, int minor, boolean showDialog) {
		ConfigHelper.setSharePref(context, "setting", "CURRENT_VER_MAJOR_ITEM", major);
		ConfigHelper.setSharePref(context, "setting", "CURRENT_VER_MINOR_ITEM", minor);
		return DialogUtil.checkFw204(c, false, showDialog);
	}

	@Test
	public void firmwareOlderThan204() {
		// A real Activity hosts the dialog. The application context is used only with showDialog
		// false.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertFalse(fw(activity, 2, 4, true));
		// A version that passes shows no dialog even when showDialog is true.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(fw(context, 3, 0, false));
		assertTrue(fw(context, 1, 10, false));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A dialog appears only when the version fails and showDialog is set.
		assertTrue(fw(activity, 2, 3, true));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
	}
}
