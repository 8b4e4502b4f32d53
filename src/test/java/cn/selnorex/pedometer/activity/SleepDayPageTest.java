/*
 * Loads a cloud stub with one night of sleep for account 1001 that ends at 07:00 today. The test
 * then opens MainActivity's default page and checks the day's sleep totals, bed and wake times,
 * the previous and next day buttons and the firmware gate on the sleep popup's start button. Sleep
 * data loads off the main thread, so each step waits for the visibility of the sleep time layout:
 * VISIBLE when the day has a night, INVISIBLE when it has none. setUp switches the JVM default
 * zone, and tearDown puts the saved zone back.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import apps.utils.ConfigHelper;

import cn.l11.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.Wait;
import cn.selnorex.pedometer.application.GlobalApp;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class SleepDayPageTest {

	private TimeZone savedZone;
	private Application app;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		savedZone = TimeZone.getDefault();
		// East of GMT, so the page's shifted window differs from plain GMT days.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		// The page's time base: today's local wall clock, read as GMT.
		Calendar local = Calendar.getInstance();
		// midnight is 00:00 GMT on today's local date, in milliseconds. The offsets in at are
		// added to it, so -60 min gives 23:00 on the evening before.
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		day.clear();
		day.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
		long midnight = day.getTimeInMillis();
		long min = 60000L;
		// 23:00 light, 00:30 deep, 02:00 light, 04:00 awake, 04:20 light, 06:10 deep, 07:00 end:
		// light 5h20, deep 2h20, awake 20 min.
		long[] at = { -60 * min, 30 * min, 120 * min, 240 * min, 260 * min, 370 * min, 420 * min };
		// Each entry starts a phase that runs until the next one; the last entry, at 07:00, marks
		// the end.
		int[] status = { 1, 2, 1, 0, 1, 2, 0 };
		StringBuilder details = new StringBuilder();
		for (int i = 0; i < at.length; i++) {
			details.append(i == 0 ? "" : ",").append("{\"id\":").append(i + 1).append(",\"status\":")
					.append(status[i]).append(",\"startTime\":").append(midnight + at[i]).append("}");
		}
		CloudServer.start("{\"users\":[{\"userId\":\"1001\",\"email\":\"a@b.c\",\"password\":\"pw\"}],"
				+ "\"sleep\":[{\"userId\":\"1001\",\"details\":[" + details + "]}]}");
		app = RuntimeEnvironment.getApplication();
		ConfigHelper.setSharePref(app, "setting", "CURRENT_USERID_ITEM", "1001");
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(savedZone);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private View sleepTimes() {
		return main.findViewById(R.id.sleeptime2_layout);
	}

	private void openTodayWithNight() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.until("today's night", () -> sleepTimes().getVisibility() == View.VISIBLE);
	}

	@Test
	public void dayShowsNightAndMovesBetweenDays() {
		openTodayWithNight();
		// 7 h 40 min is 460 minutes: 320 light plus 140 deep, with the 20 awake minutes left out.
		assertEquals("7", text(R.id.textview_slept_hours));
		assertEquals("40", text(R.id.textview_slept_mins));
		// 460 of 480 minutes (default goal 8 h).
		assertEquals("96%", text(R.id.textview_sleep_goal));
		assertEquals("23:00", text(R.id.sleep_bedtime));
		assertEquals("07:00", text(R.id.sleep_wakeuptime));
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.sleep_layout)).getChildCount());

		// The day before: its window ends where the night's end falls, so no night.
		main.findViewById(R.id.imagebutton_sub).performClick();
		Wait.until("yesterday", () -> sleepTimes().getVisibility() == View.INVISIBLE);
		assertEquals("0", text(R.id.textview_slept_hours));
		assertEquals("0%", text(R.id.textview_sleep_goal));
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.sleep_layout)).getChildCount());
		assertFalse(app.getString(R.string.today).equals(text(R.id.textview_top)));

		main.findViewById(R.id.imagebutton_add).performClick();
		Wait.until("today again", () -> sleepTimes().getVisibility() == View.VISIBLE);
		assertEquals("7", text(R.id.textview_slept_hours));
		assertEquals(app.getString(R.string.today), text(R.id.textview_top));

		main.findViewById(R.id.imagebutton_add).performClick();
		// Moving past today gives the no_more_data toast and stays on today.
		assertEquals(app.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.today), text(R.id.textview_top));

		// The day before at a later time of day than now: the next day is still today.
		main.findViewById(R.id.imagebutton_sub).performClick();
		Wait.until("yesterday again", () -> sleepTimes().getVisibility() == View.INVISIBLE);
		// The test moves the time in the calendar that GlobalApp returns to 23:59:59 on the
		// previous day. One step forward must still land on today rather than go past it.
		Calendar shown = ((GlobalApp) app).getCalendar();
		shown.set(Calendar.HOUR_OF_DAY, 23);
		shown.set(Calendar.MINUTE, 59);
		shown.set(Calendar.SECOND, 59);
		main.findViewById(R.id.imagebutton_add).performClick();
		Wait.until("today from a late hour", () -> sleepTimes().getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.today), text(R.id.textview_top));
	}

	/**
	 * Opens the sleep popup and taps its start control. The popup has its own window outside the
	 * activity's views, so each shown window is searched, and the last one that holds the control
	 * wins.
	 */
	private void tapPopupStart() {
		main.findViewById(R.id.btn_sleep_set).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View start = null;
		for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (window.isShown() && window.findViewById(R.id.sleepWheelStart) != null) {
				start = window.findViewById(R.id.sleepWheelStart);
			}
		}
		start.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void popupStartNeedsFirmware204() {
		((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
		// Stored version 2.03 is below 2.04. Start then shows the utils_fw_update_needed dialog
		// and opens no screen.
		ConfigHelper.setSharePref(app, "setting", "CURRENT_VER_MAJOR_ITEM", 2);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_VER_MINOR_ITEM", 3);
		openTodayWithNight();

		tapPopupStart();
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(refusal.isShowing());
		assertEquals(app.getString(R.string.utils_fw_update_needed),
				shadowOf(refusal).getMessage().toString());
		assertNull(shadowOf(main).getNextStartedActivity());
		refusal.dismiss();

		// At 2.04, start opens StartSleepActivity. Creating it sets the static isInSleepMode flag,
		// and its stop button clears the flag and finishes the screen.
		ConfigHelper.setSharePref(app, "setting", "CURRENT_VER_MINOR_ITEM", 4);
		tapPopupStart();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(StartSleepActivity.class.getName(), started.getComponent().getClassName());

		StartSleepActivity sleep = Robolectric.buildActivity(StartSleepActivity.class, started).setup().get();
		assertTrue(StartSleepActivity.isInSleepMode);
		sleep.findViewById(R.id.btn_stop_sleep).performClick();
		assertFalse(StartSleepActivity.isInSleepMode);
		assertTrue(sleep.isFinishing());
	}
}
