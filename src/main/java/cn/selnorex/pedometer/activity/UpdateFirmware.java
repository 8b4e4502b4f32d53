package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.l11.selnorex.pedometer.activity.R;

/**
 * Tells that the server has newer firmware for the band. DeviceSearchingActivity opens it for
 * result; back gives RESULT_CANCELED, which lets the binding go on.
 */
public class UpdateFirmware extends Activity {
	private static final String TAG = "UpdateFirmware";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_firmware);
		((TextView) findViewById(android.support.v4.R.id.title)).setText(R.string.update_firmware_title);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			btn_return_clicked(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void btn_return_clicked(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
