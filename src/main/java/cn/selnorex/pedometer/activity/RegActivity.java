package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import apps.utils.DialogUtil;

import cn.l11.selnorex.pedometer.activity.R;

public class RegActivity extends Activity {
	private static final String TAG = "RegActivity";
	private EditText et_email, et_password;
	private String email, password;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg_view);
		et_email = (EditText) findViewById(R.id.et_email);
		et_password = (EditText) findViewById(R.id.et_password);

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.d(TAG, "register result:" + msg.what);
				switch (msg.what) {
				case 0:
					startActivity(new Intent(RegActivity.this, TurnOnBluetoothActivity.class));
					finish();
					break;
				case 1:
					DialogUtil.commonDialog(RegActivity.this, getString(R.string.app_name),
							getString(R.string.regview_email_taken));
					break;
				default:
					DialogUtil.commonDialog(RegActivity.this, getString(R.string.app_name),
							getString(R.string.loginview_server_error));
					break;
				}
			}
		};
	}

	public void btn_reg_clicked(View v) {
		email = et_email.getText().toString().trim();
		password = et_password.getText().toString();
		if ("".equals(email) || "".equals(password)) {
			Toast.makeText(this, R.string.loginview_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				int retData = LoginActivity.postAccount(RegActivity.this, "server.register", "2",
						email, password);
				mHandler.obtainMessage(retData).sendToTarget();
			}
		}).start();
	}

	/**
	 * The welcome screen stays underneath registration, so closing returns to it.
	 */
	public void btn_return_clicked(View v) {
		finish();
	}
}
