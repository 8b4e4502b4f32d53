package cn.selnorex.pedometer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.selnorex.pedometer.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Band;
import stubs.CloudServer;

/**
 * The app's start here, where Robolectric is its host: the cloud stand-in with the sample data,
 * the phone's Bluetooth on with the band stand-in in range, then the launcher screen, whose
 * visible texts are printed. Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		CloudServer.startFile("stubs/cloud-sample.json");
		new Band("ZeCircle-0001", "C0:11:22:33:44:55").inRange(RuntimeEnvironment.getApplication());
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		System.out.println("== " + welcome.getClass().getSimpleName() + " shows:");
		print(welcome.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
