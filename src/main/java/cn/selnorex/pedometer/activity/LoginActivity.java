package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.PropertiesUtil;

import cn.l11.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.service.HttpResDataService;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class LoginActivity extends Activity {
	private static final String TAG = "LoginActivity";
	private EditText et_email, et_password;
	private String email, password;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_view);
		et_email = (EditText) findViewById(R.id.et_email);
		et_password = (EditText) findViewById(R.id.et_password);

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.d(TAG, "login result:" + msg.what);
				switch (msg.what) {
				case 0:
					String bindId = (String) ConfigHelper.getSharePref(
							LoginActivity.this, "setting", "CURRENT_BIND_ID_ITEM", 1);
					Intent intent;
					if (!"".equals(bindId)) {
						intent = new Intent(LoginActivity.this, MainActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("dateType", "");
						intent.putExtras(bundle);
					} else {
						intent = new Intent(LoginActivity.this, TurnOnBluetoothActivity.class);
					}
					startActivity(intent);
					finish();
					break;
				case 1:
					DialogUtil.commonDialog(LoginActivity.this, getString(R.string.app_name),
							getString(R.string.loginview_wrong));
					break;
				default:
					DialogUtil.commonDialog(LoginActivity.this, getString(R.string.app_name),
							getString(R.string.loginview_server_error));
					break;
				}
			}
		};

		// Saved credentials are filled in and sent at once.
		String login_username = (String) ConfigHelper.getSharePref(this,
				"setting", "login_username_key", 1);
		String login_password = (String) ConfigHelper.getSharePref(this,
				"setting", "login_password_key", 1);
		if ((!"".equals(login_username)) && (!"".equals(login_password))) {
			et_email.setText(login_username);
			et_password.setText(login_password);
			btn_login_clicked(null);
		}
	}

	public void btn_login_clicked(View v) {
		email = et_email.getText().toString().trim();
		password = et_password.getText().toString();
		if ("".equals(email) || "".equals(password)) {
			Toast.makeText(this, R.string.loginview_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				int retData = postAccount(LoginActivity.this, "server.login", "1",
						email, password);
				mHandler.obtainMessage(retData).sendToTarget();
			}
		}).start();
	}

	/**
	 * Runs on a worker thread for login and registration: posts e-mail and password to the
	 * server address under urlKey. On result 0 the answer's user id, the e-mail and the
	 * credentials are saved. Returns commonParse's result (3 when data.userId is missing).
	 */
	static int postAccount(Context context, String urlKey, String request, String email,
			String password) {
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(context, R.raw.server);
		String url = pu.getPropsObj().getProperty(urlKey, "127.0.0.1");
		Log.d(TAG, "请求地址：" + url);

		String params = "email=" + URLEncoder.encode(email, StandardCharsets.UTF_8)
				+ "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
		HttpUtil httpUtil = new HttpUtil(context);
		int httpResult = httpUtil.httpReq("post", url, params);
		String JsonAnsStr = httpUtil.httpResponseResult;

		HttpResDataService resDataService = new HttpResDataService(context.getApplicationContext());
		int retData = resDataService.commonParse(httpResult, JsonAnsStr, request);
		Log.i(TAG, "------------->>>:" + retData);
		if (retData == 0) {
			try {
				String userId = new JSONObject(JsonAnsStr).getJSONObject("data").getString("userId");
				ConfigHelper.setSharePref(context, "setting", "CURRENT_USERID_ITEM", userId);
				ConfigHelper.setSharePref(context, "setting", "CURRENT_EMAIL_ITEM", email);
				ConfigHelper.setSharePref(context, "setting", "login_username_key", email);
				ConfigHelper.setSharePref(context, "setting", "login_password_key", password);
			} catch (JSONException e) {
				return 3;
			}
		}
		return retData;
	}

	/**
	 * The welcome screen is told not to log in by itself again.
	 */
	public void btn_return_clicked(View v) {
		Intent mIntent = new Intent(LoginActivity.this, WelcomeActivity.class);
		mIntent.putExtra("noautologin", 1);
		startActivity(mIntent);
		finish();
	}
}
