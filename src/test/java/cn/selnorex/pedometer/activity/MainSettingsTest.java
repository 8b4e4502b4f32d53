/*
 * setUp writes preferences as a finished binding leaves them: the MAC, the band's serial and its
 * firmware version. It starts a cloud stub in which account 1001 owns the band and routes
 * bindService to a real BluetoothLeService. Tests open MainActivity on its settings page through
 * the "dateType" extra. Robolectric only records started activities and services, so each test
 * takes the recorded intent and builds the next screen or service itself. todayRows reads the
 * sports_every_date table directly, to check what a sync stored.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import apps.utils.ConfigHelper;
import apps.utils.TimesrUtils;

import cn.l11.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.Wait;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.DBHelper;
import cn.selnorex.pedometer.service.MyPushMsgService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.Band;
import stubs.CloudServer;

/**
 * Sync, help page and notification switches, started from MainActivity's settings page with a
 * bound band in range.
 */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsTest {
	private Application app;
	private Band band;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		band = new Band("ZeCircle-A1", "C0:11:22:33:44:55");
		band.inRange(app);
		CloudServer.start("{\"users\":[{\"userId\":\"1001\",\"email\":\"a@b.c\",\"password\":\"pw\"}],"
				+ "\"bindings\":[{\"watchId\":\"" + band.serial + "\",\"userId\":\"1001\"}]}");
		ConfigHelper.setSharePref(app, "setting", "CURRENT_USERID_ITEM", "1001");
		ConfigHelper.setSharePref(app, "setting", "CURRENT_EMAIL_ITEM", "a@b.c");
		ConfigHelper.setSharePref(app, "setting", "MAC_KEY", "C0:11:22:33:44:55");
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_ID_ITEM", band.serial);
		// The version is copied from the band, so any version check agrees with what the band
		// reports.
		ConfigHelper.setSharePref(app, "setting", "CURRENT_VER_MAJOR_ITEM", band.fwMajor);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_VER_MINOR_ITEM", band.fwMinor);
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), service.onBind(null));
	}

	private MainActivity settingsPage() {
		// The extra with this value opens MainActivity on its settings page. The help page's
		// return button sends the same extra to come back.
		Intent intent = new Intent(app, MainActivity.class).putExtra("dateType", "settings_item_key");
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static String text(android.view.View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void syncTodayShowsBatteryAndStepsSavesTheDayThenCloses() {
		band.battery = 90;
		band.steps = 3500;
		band.calories = 120;
		MainActivity main = settingsPage();
		main.findViewById(R.id.main_settings_sync).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(SynDataActivity2.class.getName(), started.getComponent().getClassName());

		SynDataActivity2 sync = Robolectric.buildActivity(SynDataActivity2.class, started).setup().get();
		// The goal in effect here is 7000 steps: 3500 reads 50%, and 7000 in the second sync reads
		// 100%.
		Wait.until("today's steps", () -> text(sync.getWindow().getDecorView(), R.id.textview_today_steps).contains("50%"));
		assertEquals("90%", text(sync.getWindow().getDecorView(), R.id.textview_battery));

		// todayRows gives the day's row from the database as "steps calories".
		assertEquals("3500 120", todayRows());

		assertFalse(sync.isFinishing());
		// The sync page closes itself within three seconds of looper time after showing the data.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(sync.isFinishing());

		// A new sync of the same day replaces its row.
		band.steps = 7000;
		// The same intent is reused. The row check below shows that a second sync keeps one row
		// for the day, since several rows would be joined with "; ".
		SynDataActivity2 again = Robolectric.buildActivity(SynDataActivity2.class, started).setup().get();
		Wait.until("second sync", () -> text(again.getWindow().getDecorView(), R.id.textview_today_steps).contains("100%"));
		assertEquals("7000 120", todayRows());
	}

	@Test
	public void syncWithTheBandAwayTellsTheUserAfter15sAndCloses() {
		// A MAC that no band in range has, so the sync finds nothing.
		ConfigHelper.setSharePref(app, "setting", "MAC_KEY", "C0:11:22:33:44:66");
		SynDataActivity2 sync = Robolectric.buildActivity(SynDataActivity2.class).setup().get();
		// The page is still open at 14 s and closes at 15 s with the make_sure_zefit toast,
		// storing no row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
		assertFalse(sync.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(sync.isFinishing());
		assertEquals(app.getString(R.string.make_sure_zefit), ShadowToast.getTextOfLatestToast());
		assertEquals("", todayRows());
	}

	/** MyPushMsgService checks about 20 s after its start whether to run the background sync. */
	@Test
	public void backgroundSyncBoxLetsThePushServiceStartTheSync() throws InterruptedException {
		// The clock frame sent on the hour and half hour holds the check back a minute: start after it.
		Calendar now = Calendar.getInstance();
		// Seconds into the current half hour. Within the last 50 s of it, the test sleeps until
		// one second past the boundary. For example, at 12:29:20 the value is 1760, above 1750, so
		// it sleeps 41 s until 12:30:01.
		int intoHalfHour = now.get(Calendar.MINUTE) % 30 * 60 + now.get(Calendar.SECOND);
		if (intoHalfHour > 30 * 60 - 50) {
			Thread.sleep((30 * 60 - intoHalfHour + 1) * 1000L);
		}
		// This static field is shared with other tests and is reset before the push service runs
		// its check.
		BluetoothLeService.lastSendCommandTime = 0;
		MainActivity main = settingsPage();
		CheckBox box = main.findViewById(R.id.main_settings_always_on);
		assertFalse(box.isChecked());
		// The settings page started MyPushMsgService; the test creates the service from that
		// intent.
		Intent push = shadowOf(main).getNextStartedService();
		assertEquals(MyPushMsgService.class.getName(), push.getComponent().getClassName());

		BooleanSupplier syncStarted = () -> shadowOf(app).getAllStartedServices().stream()
				.anyMatch(i -> SynBlueToothDataService.class.getName().equals(i.getComponent().getClassName()));
		ServiceController<MyPushMsgService> off = Robolectric.buildService(MyPushMsgService.class, push).create();
		// The check is timed on the real clock, so the wait allows 25 s of wall time for the log
		// line. Destroying the service afterwards stops it from checking again while the box is
		// on.
		Wait.until("check with the box off", 25, () -> ShadowLog.getLogsForTag("MyPushMsgService").stream()
				.anyMatch(log -> log.msg.contains("isAwaysOn:false")));
		off.destroy();
		assertFalse(syncStarted.getAsBoolean());

		box.performClick();
		// A newly built settings page shows the box checked, so the click was stored and not only
		// drawn.
		assertTrue(settingsPage().<CheckBox>findViewById(R.id.main_settings_always_on).isChecked());
		ServiceController<MyPushMsgService> on = Robolectric.buildService(MyPushMsgService.class, push).create();
		Wait.until("background sync started", 25, syncStarted);
		on.destroy();
	}

	/** Today's rows in the database, as "steps calories" each. */
	private String todayRows() {
		DBHelper db = new DBHelper(app);
		// Rows are keyed by the local midnight of today in epoch seconds, as getTimesMorning gives
		// it.
		Cursor cur = db.getReadableDatabase().rawQuery(
				"SELECT date_steps, date_cal FROM sports_every_date WHERE date_time_stamp = ?",
				new String[] { String.valueOf(TimesrUtils.getTimesMorning(Calendar.getInstance())) });
		StringBuilder rows = new StringBuilder();
		while (cur.moveToNext()) {
			rows.append(rows.length() > 0 ? "; " : "").append(cur.getInt(0)).append(' ').append(cur.getInt(1));
		}
		cur.close();
		db.close();
		return rows.toString();
	}

	@Test
	public void helpPageShowsTheBandAndMailsItsReport() {
		MainActivity main = settingsPage();
		main.findViewById(R.id.main_settings_help).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.view.View help = main.findViewById(R.id.main_container);
		assertEquals("D/N:" + band.serial, text(help, R.id.tv_Deivice_SN));
		assertEquals(String.format("%d.%02d", band.fwMajor, band.fwMinor), text(help, R.id.tv_help_hwver));

		// The phone's battery reaches the header while the page is shown.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 37).putExtra("scale", 50));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("74%", text(help, R.id.top_title_battery));

		help.findViewById(R.id.layout_contact_support).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The report sent through the chooser carries the band's serial after "D/N......".
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("D/N......" + band.serial));

		help.findViewById(R.id.btn_help_return).performClick();
		Intent back = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("settings_item_key", back.getStringExtra("dateType"));
	}

	@Test
	public void smsSwitchGoesToBandAndServerAndRevertsOnRefusal() {
		MainActivity main = settingsPage();
		main.findViewById(R.id.main_settings_notifications).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		CheckBox sms = main.findViewById(R.id.btn_sleepsw);

		// Set to refuse, the band gets a 0xB4 frame with byte 3 equal to 0x04. The box turns back
		// off, nothing reaches the server and the preference stays false.
		band.refuseNext();
		sms.performClick();
		Wait.until("refusal", () -> !sms.isChecked());
		assertEquals(0x04, band.lastFrame(0xB4)[3]);
		assertNull(CloudServer.notiSwitches("1001", band.serial));
		assertFalse((Boolean) ConfigHelper.getSharePref(app, "setting", "NOTI_SMSSW_ITEM_KEY", 4));

		// Accepted, the switch is stored in preferences and sent to the server for account 1001.
		sms.performClick();
		Wait.until("switch saved", () -> (Boolean) ConfigHelper.getSharePref(app, "setting", "NOTI_SMSSW_ITEM_KEY", 4));
		assertTrue(sms.isChecked());
		assertEquals("0010000", CloudServer.notiSwitches("1001", band.serial));

		// The band takes the mail switch, but the server refuses it: the box goes back, and so does
		// the band.
		ConfigHelper.setSharePref(app, "setting", "CURRENT_USERID_ITEM", "1002");
		// Account 1002 is not in the stub, so the upload fails. Before that the band received a
		// 0xB4 frame with 0x0C, and then 0x04 again as the switch was undone. The server still
		// holds the earlier value for 1001.
		CheckBox mail = main.findViewById(R.id.noti_email_btn);
		mail.performClick();
		Wait.until("upload refused", () -> !mail.isChecked() && band.lastFrame(0xB4)[3] == 0x04);
		assertTrue(band.received().stream().anyMatch(f -> f[2] == (byte) 0xB4 && f[3] == 0x0C));
		assertEquals("0010000", CloudServer.notiSwitches("1001", band.serial));
		assertFalse((Boolean) ConfigHelper.getSharePref(app, "setting", "NOTI_EMAILSW_ITEM_KEY", 4));

		// The left top button leads back to the settings page.
		main.findViewById(R.id.btn_left1).performClick();
		assertEquals("settings_item_key", shadowOf(main).getNextStartedActivity().getStringExtra("dateType"));
	}
}
