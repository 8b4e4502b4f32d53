/*
 * Checks what the app's services send to the stub Band over Bluetooth LE when phone events happen,
 * and what the background sync stores from the band. setUp puts the band in range, writes its
 * address, serial and firmware major into the 'setting' preferences, and makes any bind to
 * BluetoothLeService return the binder of le. The first test feeds calls, call-log and message
 * rows through the Phone provider and mail notifications through the listener. It compares the
 * frames the band kept, found by lastFrame, with bytes built by frame. The second test runs
 * SynBlueToothDataService once with the band answering and once with no band at the stored
 * address.
 */
package cn.selnorex.pedometer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.CallLog;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import apps.utils.ConfigHelper;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;

import cn.selnorex.pedometer.Wait;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stubs.Band;

/** Phone events reach the bound band through MyPushMsgService; the background sync. */
@RunWith(RobolectricTestRunner.class)
public class PhoneEventsTest {
	private static final String MAC = "C0:11:22:33:44:66";
	private Application app;
	private Band band;
	private BluetoothLeService le;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		band = new Band("ZeCircle-B2", MAC);
		band.inRange(app);
		ConfigHelper.setSharePref(app, "setting", "MAC_KEY", MAC);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_ID_ITEM", band.serial);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_VER_MAJOR_ITEM", band.fwMajor);
		le = Robolectric.setupService(BluetoothLeService.class);
		// Robolectric answers a bindService for this component with le's own binder, so services
		// started later reach the same instance that le.connect links to the band.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), le.onBind(null));
	}

	@Test
	public void callsMessagesAndMailReachTheBand() throws Exception {
		for (String key : new String[] { "NOTI_CALLSW_ITEM_KEY", "NOTI_MISCALLSW_ITEM_KEY",
				"NOTI_SMSSW_ITEM_KEY", "NOTI_EMAILSW_ITEM_KEY" }) {
			ConfigHelper.setSharePref(app, "setting", key, true);
		}
		// Each authority gets its own Phone instance with its own in-memory database. All four
		// tables exist in each, but table() uses only the one matching the uri, so an SMS row is
		// seen only through the sms authority.
		for (String authority : new String[] { "com.android.contacts", "sms", "mms", "call_log" }) {
			Robolectric.setupContentProvider(Phone.class, authority);
		}
		ContentResolver cr = app.getContentResolver();
		// Phone.query turns a /data/phones/filter/<number> lookup into number = ?, which lets the
		// ringing number 5550100 resolve to this name.
		cr.insert(Uri.parse("content://com.android.contacts/data"),
				row("number", "5550100", "display_name", "Alice Smith"));
		le.connect(MAC, app, false);
		Wait.until("band linked", () -> BluetoothLeService.isConnected);
		ServiceController<MyPushMsgService> push = Robolectric.buildService(MyPushMsgService.class).create();
		TelephonyManager tm = (TelephonyManager) push.get().getSystemService(Context.TELEPHONY_SERVICE);

		// the service skips call states less than 500 ms apart
		Thread.sleep(600);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		Wait.until("caller sent", () -> band.lastFrame(0xB2) != null);
		byte[] call = band.lastFrame(0xB2);
		// The 56 bytes reach the band as writes of 20, 20 and 16 bytes, and the short last write
		// makes Band close the frame. The name fills bytes 3 to 13, which is 11 bytes of UTF-8,
		// and byte 14 must be 0.
		assertEquals(56, call.length);
		assertEquals("Alice Smith", new String(call, 3, 11, StandardCharsets.UTF_8));
		assertEquals(0, call[14]);

		// one new missed call; an old one and a new incoming call don't count
		cr.insert(CallLog.Calls.CONTENT_URI, row("type", CallLog.Calls.MISSED_TYPE, "new", 1));
		cr.insert(CallLog.Calls.CONTENT_URI, row("type", CallLog.Calls.MISSED_TYPE, "new", 0));
		cr.insert(CallLog.Calls.CONTENT_URI, row("type", CallLog.Calls.INCOMING_TYPE, "new", 1));
		Thread.sleep(600);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Wait.until("missed calls sent", () -> b3Type() == 0x02);
		// Only the first of the three rows is both missed and new, so the count byte is 1: 6E 01
		// B3 01 02 01 8F.
		assertArrayEquals(frame(0xB3, 0x01, 0x02, 1), band.lastFrame(0xB3));

		// unread SMS and MMS are counted together
		long now = System.currentTimeMillis();
		// Phone.insert calls notifyChange on each uri. The MMS row and the second SMS are unread
		// and the first SMS is read, so the expected count is 1 + 1 = 2.
		cr.insert(Uri.parse("content://mms/inbox"), row("read", 0));
		cr.insert(Uri.parse("content://sms/inbox"), row("address", "5550100", "body", "old", "date", now, "type", 1, "read", 1));
		cr.insert(Uri.parse("content://sms/inbox"), row("address", "5550100", "body", "hi", "date", now, "type", 1, "read", 0));
		Wait.until("unread sms sent", () -> b3Type() == 0x08);
		assertArrayEquals(frame(0xB3, 0x01, 0x08, 2), band.lastFrame(0xB3));

		// a mail app's notification, through the app's notification listener
		NotificationMonitorService monitor = Robolectric.setupService(NotificationMonitorService.class);
		monitor.onNotificationPosted(posted("com.google.android.gm"));
		Wait.until("mail count sent", () -> b3Type() == 0x01);
		assertArrayEquals(frame(0xB3, 0x01, 0x01, 1), band.lastFrame(0xB3));
		ConfigHelper.setSharePref(app, "setting", "NOTI_EMAILSW_ITEM_KEY", false);
		// Taking the size before posting lets the next check prove that no frame of any kind went
		// out, not only that no 0xB3 frame did.
		int sent = band.received().size();
		monitor.onNotificationPosted(posted("com.google.android.gm"));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(sent, band.received().size());

		// the clock frame that the timer sends on the hour and half hour
		Calendar c = Calendar.getInstance();
		push.get().sendOrderToDevice(13);
		Wait.until("time sent", () -> band.lastFrame(0x15) != null);
		byte[] time = band.lastFrame(0x15);
		// The year is read low byte first from bytes 3 and 4. The month is compared plus one
		// because Calendar.MONTH counts from 0.
		assertEquals(c.get(Calendar.YEAR), (time[3] & 0xFF) | (time[4] & 0xFF) << 8);
		assertEquals(c.get(Calendar.MONTH) + 1, time[5]);
		assertEquals(c.get(Calendar.DAY_OF_MONTH), time[6]);

		// once destroyed, the service passes on no call and no notification
		push.destroy();
		// With mail switched back on, a destroyed service is the only reason left for silence in
		// the next check.
		ConfigHelper.setSharePref(app, "setting", "NOTI_EMAILSW_ITEM_KEY", true);
		sent = band.received().size();
		Thread.sleep(600);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		monitor.onNotificationPosted(posted("com.google.android.gm"));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(sent, band.received().size());
		Thread.sleep(600);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);

		// a new service that has lost the Bluetooth service, with the band away: nothing goes out
		push = Robolectric.buildService(MyPushMsgService.class).create();
		// Closing le and telling every bound connection that the service has gone imitates losing
		// the Bluetooth service.
		le.close();
		for (ServiceConnection conn : shadowOf(app).getBoundServiceConnections()) {
			conn.onServiceDisconnected(new ComponentName(app, BluetoothLeService.class));
		}
		monitor.onNotificationPosted(posted("com.google.android.gm"));
		Thread.sleep(600);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(sent, band.received().size());
		push.destroy();
	}

	@Test
	public void backgroundSyncStoresTodayThenStops() {
		// Band puts these values into its 0x0F answer as little-endian ints at offsets 3, 7, 11
		// and 15 (energy, calories, steps, goal). The same values are expected back in today's
		// row.
		band.steps = 4321;
		band.calories = 210;
		band.energy = 1500;
		band.goal = 9000;
		ServiceController<SynBlueToothDataService> sync = Robolectric.buildService(SynBlueToothDataService.class)
				.create();
		Wait.until("sync done", () -> shadowOf(sync.get()).isStoppedBySelf());
		assertFalse(SynBlueToothDataService.isInAutoSynMode || PublicData.isSynningSportData);
		Cursor cur = new DBHelper(app).getReadableDatabase().query(DBHelper.TABLE_SPORTS_EVERY_DATE,
				new String[] { "date_steps", "date_cal", "date_energy", "date_goal_energy" }, "date_time_stamp = ?",
				new String[] { String.valueOf(TimesrUtils.getTimesMorning(Calendar.getInstance())) }, null, null, null);
		assertTrue(cur.moveToFirst());
		assertEquals("4321 210 1500 9000",
				cur.getInt(0) + " " + cur.getInt(1) + " " + cur.getInt(2) + " " + cur.getInt(3));
		cur.close();

		// no band answers: the sync gives up after its time limit
		ConfigHelper.setSharePref(app, "setting", "MAC_KEY", "C0:11:22:33:44:77");
		ServiceController<SynBlueToothDataService> lost = Robolectric.buildService(SynBlueToothDataService.class)
				.create();
		ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
		assertTrue(SynBlueToothDataService.isInAutoSynMode && PublicData.isSynningSportData);
		// The sync is still running after 29 seconds and has stopped after 30, which pins its time
		// limit between those two marks of main-looper time.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(SynBlueToothDataService.isInAutoSynMode || PublicData.isSynningSportData);
		assertTrue(shadowOf(lost.get()).isStoppedBySelf());
	}

	/** The kind byte of the last 0xB3 frame: 01 mail, 02 missed calls, 08 messages. */
	private int b3Type() {
		byte[] f = band.lastFrame(0xB3);
		return f == null ? -1 : f[4];
	}

	/**
	 * Builds a 7-byte frame: 6E 01, the command, three data bytes, then 8F.
	 */
	private static byte[] frame(int cmd, int a, int b, int c) {
		return new byte[] { 0x6E, 0x01, (byte) cmd, (byte) a, (byte) b, (byte) c, (byte) 0x8F };
	}

	/**
	 * Takes key and value pairs in turn. An odd count throws ArrayIndexOutOfBoundsException, and a
	 * key that is not a String throws ClassCastException.
	 */
	private static ContentValues row(Object... pairs) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		return v;
	}

	private static StatusBarNotification posted(String pkg) {
		return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, new Notification(), Process.myUserHandle(), null,
				System.currentTimeMillis());
	}

	/** The phone's contacts, SMS, MMS and call-log providers: one table per authority. */
	public static class Phone extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// create(null) opens an in-memory database, so each provider instance starts empty.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, number TEXT, display_name TEXT)");
			db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER,"
					+ " type INTEGER, read INTEGER)");
			db.execSQL("CREATE TABLE mms (_id INTEGER PRIMARY KEY, read INTEGER)");
			db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, new INTEGER)");
			return true;
		}

		private static String table(Uri uri) {
			String a = uri.getAuthority();
			// Maps com.android.contacts to contacts and call_log to calls. Any other authority,
			// such as sms or mms, is used as the table name as it stands.
			return a.equals("com.android.contacts") ? "contacts" : a.equals("call_log") ? "calls" : a;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			if (uri.getPath().startsWith("/data/phones/filter/")) {
				selection = "number = ?";
				args = new String[] { uri.getLastPathSegment() };
			}
			return db.query(table(uri), projection, selection, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			long id = db.insert(table(uri), null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			return ContentUris.withAppendedId(uri, id);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Update and delete change no row and report 0, so rows stay as inserted for the whole
			// test.
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}
