/*
 * Step in device setup that shows a prompt screen and routes the user on. Back (the key or the
 * return button) goes to TurnOnBluetoothActivity, and next goes to DeviceSearchingActivity; each
 * path finishes this screen so it leaves the back stack.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.l11.selnorex.pedometer.activity.R;

public class TurnOnZefit extends Activity {
	private static final String TAG = "SetUpDeviceActivity";
	private static final int REQUEST_ENABLE_BT = 111; // 请求开启蓝牙服务值
	private TextView top_title_battery,top_title_time;
	private Button btn_next=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.turnon_zefit_view);
		initView();
	}

	private void initView() {
		((TextView)findViewById(android.support.v4.R.id.title)).setText(R.string.app_name);
		btn_next=(Button)findViewById(R.id.btn_next);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Passes null because the handler ignores its View argument.
			btn_return_clicked(null);
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	public void btn_return_clicked(View v) {
		Intent mIntent = new Intent(TurnOnZefit.this, TurnOnBluetoothActivity.class);
		startActivity(mIntent);
		finish();
	}

	public void btn_next_clicked(View v) {
		Intent mIntent = new Intent(TurnOnZefit.this, DeviceSearchingActivity.class);
		startActivity(mIntent);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
