package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import apps.utils.ConfigHelper;

import cn.l11.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeLoginTest {

	@Before
	public void setUp() throws Exception {
		CloudServer.start("{\"users\":[{\"userId\":\"1001\",\"email\":\"a@b.c\",\"password\":\"pw\"}]}");
	}

	/**
	 * A started intent with no component, or no started activity at all, ends in a
	 * NullPointerException here rather than in a failed assertion.
	 */
	private static <T extends Activity> T open(Intent started, Class<T> cls) {
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	private static void fill(Activity a, String email, String password) {
		((EditText) a.findViewById(R.id.et_email)).setText(email);
		((EditText) a.findViewById(R.id.et_password)).setText(password);
	}

	private static String setting(String key) {
		return (String) ConfigHelper.getSharePref(RuntimeEnvironment.getApplication(), "setting", key, 1);
	}

	@Test
	public void newUserRegistersThenLogsInByItself() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.btn_reg).performClick();
		RegActivity reg = open(shadowOf(welcome).getNextStartedActivity(), RegActivity.class);

		// An empty password is refused before anything is sent.
		fill(reg, "new+user@x.org", "");
		reg.findViewById(R.id.btn_reg).performClick();
		assertNull(CloudServer.userIdOf("new+user@x.org"));

		fill(reg, "new+user@x.org", "s&cret");
		reg.findViewById(R.id.btn_reg).performClick();
		Wait.until("bluetooth step", () -> reg.isFinishing());
		assertEquals(TurnOnBluetoothActivity.class.getName(),
				shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		String uid = CloudServer.userIdOf("new+user@x.org");
		assertEquals(uid, setting("CURRENT_USERID_ITEM"));
		assertEquals("new+user@x.org", setting("CURRENT_EMAIL_ITEM"));

		// Next start: the saved pair takes the welcome screen through login by itself.
		WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertTrue(again.isFinishing());
		LoginActivity login = open(shadowOf(again).getNextStartedActivity(), LoginActivity.class);
		Wait.until("login", () -> login.isFinishing());
		assertEquals(TurnOnBluetoothActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordStaysOnLogin() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.btn_login).performClick();
		LoginActivity login = open(shadowOf(welcome).getNextStartedActivity(), LoginActivity.class);
		fill(login, "a@b.c", "wrong");
		login.findViewById(R.id.btn_login).performClick();
		Wait.until("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(login.getString(R.string.loginview_wrong),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", setting("CURRENT_USERID_ITEM"));

		// Back asks the welcome screen not to log in by itself.
		login.findViewById(R.id.btn_return).performClick();
		Intent back = shadowOf(login).getNextStartedActivity();
		// getIntExtra falls back to 0, so an intent without the extra fails this check just as a
		// value other than 1 does.
		assertEquals(1, back.getIntExtra("noautologin", 0));
	}
}
