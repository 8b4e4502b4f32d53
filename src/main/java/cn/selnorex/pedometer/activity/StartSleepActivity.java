package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.l11.selnorex.pedometer.activity.R;

/**
 * Shown while the user sleeps; isInSleepMode is true while it is on screen.
 */
public class StartSleepActivity extends Activity {

	public static boolean isInSleepMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_sleep_view);
		((TextView) findViewById(android.support.v4.R.id.title)).setText(R.string.start_sleep_title);
		isInSleepMode = true;
	}

	public void btn_stop_sleep_clicked(View v) {
		isInSleepMode = false;
		finish();
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}

	@Override
	protected void onDestroy() {
		isInSleepMode = false;
		super.onDestroy();
	}
}
