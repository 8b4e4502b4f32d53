/*
 * Setup screen that checks the Bluetooth adapter. The next button either asks the system to turn
 * Bluetooth on or, when it is already on, opens TurnOnZefit and finishes. The return button and
 * the back key both open MainActivity with an empty dateType extra and finish this screen.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.l11.selnorex.pedometer.activity.R;

/**
 * First setup step: Bluetooth must be on before the band can be found.
 */
public class TurnOnBluetoothActivity extends Activity {
	private static final String TAG = "TurnOnBluetoothActivity";
	private static final int REQUEST_ENABLE_BT = 112;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.turnon_bluetooth_view);
		((TextView) findViewById(android.support.v4.R.id.title)).setText(R.string.app_name);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and routed through the return button, so leaving by the key and by the
		// button take the same path.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			btn_return_clicked(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void btn_return_clicked(View v) {
		Intent mIntent = new Intent(TurnOnBluetoothActivity.this, MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("dateType", "");
		mIntent.putExtras(bundle);
		startActivity(mIntent);
		finish();
	}

	/**
	 * With Bluetooth off this only asks to turn it on; the next tap goes on.
	 */
	public void btn_next_clicked(View v) {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The system dialog's answer is not handled here; after it closes the user stays on
			// this screen.
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			return;
		}
		Intent mIntent = new Intent(TurnOnBluetoothActivity.this, TurnOnZefit.class);
		startActivity(mIntent);
		finish();
	}
}
