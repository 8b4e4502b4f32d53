package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import apps.utils.ConfigHelper;

import cn.l11.selnorex.pedometer.activity.R;

/**
 * The bound band's page: its D/N, and a new binding from the Bluetooth step.
 */
public class SetUpDeviceActivity extends Activity {
	private static final String TAG = "SetUpDeviceActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_device_view);
		((TextView) findViewById(android.support.v4.R.id.title)).setText(R.string.app_name);
		String sn = (String) ConfigHelper.getSharePref(this, "setting", "CURRENT_BIND_ID_ITEM", 1);
		((TextView) findViewById(R.id.tv_bind_dn)).setText(getString(R.string.setup_device_dn) + sn);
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
		Intent mIntent = new Intent(SetUpDeviceActivity.this, MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("dateType", "settings_item_key");
		mIntent.putExtras(bundle);
		startActivity(mIntent);
		finish();
	}

	public void btn_new_bind_clicked(View v) {
		Intent mIntent = new Intent(SetUpDeviceActivity.this, TurnOnBluetoothActivity.class);
		startActivity(mIntent);
		finish();
	}
}
