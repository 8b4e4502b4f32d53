/*
 * Drives the band setup flow with a simulated band in Bluetooth range and a local cloud stub. Each
 * binding test picks the band on the search screen, waits for the result text, and then checks the
 * saved preferences, the binding the cloud recorded and the order of command bytes the band
 * received. The cases are a free band that binds, a band that refuses pairing and so fails at the
 * bind timeout, a band owned by another account that ends in a support dialog before any pairing,
 * and older firmware that first opens the update page. A last test walks the setup steps and the
 * Bluetooth prompt. setUp clears static BluetoothLeService fields and routes bindService to a real
 * service instance.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import apps.utils.ConfigHelper;

import cn.l11.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.Wait;
import cn.selnorex.pedometer.service.BluetoothLeService;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Band;
import stubs.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class BindDeviceTest {
	/**
	 * Account 1001 is the one logged in; 1002 appears only as the owner in the other-account test.
	 * The firmware table gives the versions the server answers with.
	 */
	private static final String USERS = "\"users\":[{\"userId\":\"1001\",\"email\":\"a@b.c\",\"password\":\"pw\"},"
			+ "{\"userId\":\"1002\",\"email\":\"o@x.y\",\"password\":\"pw\"}],"
			+ "\"firmware\":{\"L110140\":\"2.04\",\"L110160\":\"2.04\"}";
	private Context app;
	private Band band;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// as in a new app process: no band was connected before (other tests leave these set)
		BluetoothLeService.isConnected = false;
		BluetoothLeService.bluetoothdevice = null;
		BluetoothLeService.lastpairedble = null;
		CloudServer.start("{" + USERS + "}");
		ConfigHelper.setSharePref(app, "setting", "CURRENT_USERID_ITEM", "1001");
		ConfigHelper.setSharePref(app, "setting", "CURRENT_EMAIL_ITEM", "a@b.c");
		band = new Band("ZeCircle 0001", "C4:7C:8D:6A:00:01");
		band.inRange(app);
		// Robolectric does not bind services on its own. This makes bindService for
		// BluetoothLeService hand back this instance's binder, so the screens talk to a real
		// service that reaches the simulated band.
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf((Application) app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), service.onBind(null));
	}

	/** Opens the search screen, lets its scan find the band, and taps it. */
	private ActivityController<DeviceSearchingActivity> pickBand() {
		ActivityController<DeviceSearchingActivity> c = Robolectric.buildActivity(DeviceSearchingActivity.class).setup();
		// Advancing the looper clock by a second lets the scan started on setup run before the
		// band advertises. The second idle after the click lets the connection begin.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		band.advertise();
		TextView first = c.get().findViewById(R.id.tv_devlist_1);
		assertEquals("ZeCircle 0001", first.getText().toString());
		first.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return c;
	}

	private static String result(Activity a) {
		TextView tv = a.findViewById(R.id.tv_result);
		// A hidden result view counts as empty, so a wait cannot match text that is set but not
		// shown.
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
	}

	private String commands() {
		StringBuilder sb = new StringBuilder();
		for (byte[] f : band.received()) {
			// Takes the third byte of each frame the band got, in the order received, giving for
			// example "03 03 04 12".
			sb.append(String.format("%02X ", f[2]));
		}
		return sb.toString().trim();
	}

	@Test
	public void bindsFreeBandToSuccess() {
		DeviceSearchingActivity a = pickBand().get();
		String ok = app.getString(R.string.SuccessfulSetUp);
		// The binding runs off the main thread; Wait.until keeps the main looper running until the
		// success text shows.
		Wait.until("success page", () -> ok.equals(result(a)));

		assertEquals("C4:7C:8D:6A:00:01", ConfigHelper.getSharePref(app, "setting", "MAC_KEY", 1));
		assertEquals(band.serial, ConfigHelper.getSharePref(app, "setting", "CURRENT_BIND_ID_ITEM", 1));
		assertEquals("1001", CloudServer.ownerOf(band.serial));
		// versions, D/N, then profile, time, reminders, display, three goals, switches, sleep, inactivity
		assertEquals("03 03 04 12 15 21 34 0D A2 A2 B4 36 43", commands());
		assertArrayEquals(new byte[] { 0x6E, 0x01, 0x0D, 0x58, 0x1B, 0, 0, (byte) 0x8F }, band.lastFrame(0x0D));
		// The firmware upload can finish after the success page, so it gets its own wait.
		Wait.until("firmware upload", () -> "2.04".equals(CloudServer.uploadedFirmware(band.serial)));
	}

	@Test
	public void pairingRefusedOnBandFailsAtBindTimeout() {
		band.refuseNext();
		DeviceSearchingActivity a = pickBand().get();
		Wait.until("pairing request", () -> band.lastFrame(0x12) != null);
		// After 58 s past the pairing request, nothing beyond it has been sent and no result
		// shows. One more second brings the failure text, so the bind timeout falls in that
		// second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
		assertEquals("03 03 04 12", commands());
		assertEquals("", result(a));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(app.getString(R.string.SetUpFailed), result(a));
		assertNull(CloudServer.ownerOf(band.serial));
	}

	@Test
	public void bandOfAnotherAccountEndsInSupportDialog() throws Exception {
		// Restarting the stub replaces setUp's data and adds a binding of this band to account
		// 1002.
		CloudServer.start("{" + USERS + ",\"bindings\":[{\"watchId\":\"" + band.serial + "\",\"userId\":\"1002\"}]}");
		DeviceSearchingActivity a = pickBand().get();
		String failed = app.getString(R.string.SetUpFailed);
		Wait.until("failure page", () -> failed.equals(result(a)));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith(band.serial));
		// No pairing frame was sent, so the ownership check ends the flow before pairing. The MAC
		// stays unset and reads as "".
		assertNull(band.lastFrame(0x12));
		assertEquals("1002", CloudServer.ownerOf(band.serial));
		assertEquals("", ConfigHelper.getSharePref(app, "setting", "MAC_KEY", 1));
	}

	@Test
	public void olderFirmwareShowsUpdatePageThenBinds() {
		// With minor 3 the band reports 2.03, below 2.04.
		band.fwMinor = 3;
		ActivityController<DeviceSearchingActivity> c = pickBand();
		DeviceSearchingActivity a = c.get();
		Wait.until("update page", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Intent update = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(UpdateFirmware.class.getName(), update.getComponent().getClassName());

		UpdateFirmware page = Robolectric.buildActivity(UpdateFirmware.class, update).setup().get();
		// The back key finishes the update page with RESULT_CANCELED.
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
		// Pause, deliver the result, then resume, as when the update page closes. The cancelled
		// result lets the binding go on.
		c.pause();
		shadowOf(a).receiveResult(update, Activity.RESULT_CANCELED, null);
		c.resume();

		String ok = app.getString(R.string.SuccessfulSetUp);
		Wait.until("success page", () -> ok.equals(result(a)));
		assertEquals("1001", CloudServer.ownerOf(band.serial));
		// firmware before 2.04 takes no inactivity frame
		assertEquals("03 03 04 12 15 21 34 0D A2 A2 B4 36", commands());
	}

	@Test
	public void setupStepNextAndBack() {
		// Next on this step opens the search screen.
		TurnOnZefit step = Robolectric.buildActivity(TurnOnZefit.class).setup().get();
		step.findViewById(R.id.btn_next).performClick();
		assertEquals(DeviceSearchingActivity.class.getName(),
				shadowOf(step).getNextStartedActivity().getComponent().getClassName());

		step = Robolectric.buildActivity(TurnOnZefit.class).setup().get();
		// The back control is found by its text among the views of the window. It both finishes
		// this step and starts the Bluetooth step, and the back key does the same.
		ArrayList<View> back = new ArrayList<>();
		step.getWindow().getDecorView().findViewsWithText(back, app.getString(R.string.cd_back),
				View.FIND_VIEWS_WITH_TEXT);
		back.get(0).performClick();
		assertTrue(step.isFinishing());
		assertEquals(TurnOnBluetoothActivity.class.getName(),
				shadowOf(step).getNextStartedActivity().getComponent().getClassName());

		step = Robolectric.buildActivity(TurnOnZefit.class).setup().get();
		step.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(step.isFinishing());
		Intent bluetoothStep = shadowOf(step).getNextStartedActivity();
		assertEquals(TurnOnBluetoothActivity.class.getName(), bluetoothStep.getComponent().getClassName());

		// the Bluetooth step asks to turn Bluetooth on while it is off, then goes on
		TurnOnBluetoothActivity bt = Robolectric.buildActivity(TurnOnBluetoothActivity.class, bluetoothStep).setup().get();
		// While the adapter is off, Next asks the system to enable Bluetooth and the step stays
		// open. Once it is on, Next goes on to TurnOnZefit.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		bt.findViewById(R.id.btn_next).performClick();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(bt).getNextStartedActivity().getAction());
		assertFalse(bt.isFinishing());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		bt.findViewById(R.id.btn_next).performClick();
		assertEquals(TurnOnZefit.class.getName(), shadowOf(bt).getNextStartedActivity().getComponent().getClassName());
	}
}
