/*
 * Entry screen offering register and login, which forwards straight to LoginActivity when saved
 * credentials exist. onCreate adds the activity to AppManager.activityStack, which onDestroy
 * undoes, and sets up shared app state through CommonUtil and PublicData before the layout is
 * loaded. initView sizes the two buttons by text length and checks the stored username and
 * password. The noautologin intent extra, when it is 1, keeps the user on this screen even with
 * saved credentials; test only logs a sleep-time check.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import apps.utils.AESEncrypty;
import apps.utils.AppManager;
import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;

import cn.l11.selnorex.pedometer.activity.R;

import java.util.Calendar;

public class WelcomeActivity extends Activity {
	private static final String TAG = "WelcomeActivity";
	private String[] titles;
	private Button  btn_login, btn_reg;
	private TextView tv_title;
	private Intent mIntent;
	/**
	 * Read from the "noautologin" extra; 0 when absent. Only the value 1 suppresses the automatic
	 * forward to login.
	 */
	private int noautoLogin = 0;
	private static String KEY_HEX = "YOUR_AES_KEY_HEX";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and removed in onDestroy, so the stack holds this activity only while it
		// is alive.
		AppManager.activityStack.add(this);
		CommonUtil.updateGobalcontext(this);
		PublicData.setCurrentLang(this);
		PublicData.InitDragListData(getApplicationContext());
		setContentView(R.layout.welcome);
		Log.i(TAG, "--->onCreate(): set curlang = " + PublicData.currentLang);

		try {
			// Any exception while reading the extra is swallowed, and noautoLogin keeps its
			// default of 0.
			noautoLogin = getIntent().getIntExtra("noautologin", 0);
		} catch (Exception e) {
		}
	
		initView();

	
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int h = dm.heightPixels;
		int width = dm.widthPixels;
		Log.d(TAG, "h=" + h + "  width=" + width + " density:" + dm.density
				+ " densty dpi:" + dm.densityDpi + " densty scale :"
				+ dm.scaledDensity);
		test();
	}

	private void initView() {
		AESEncrypty aes = new AESEncrypty(KEY_HEX);
		Log.d(TAG, "AES:" + aes.encrypt("123456"));
		Log.d(TAG, "AES:" + aes.encrypt("654321"));
		tv_title = (TextView) findViewById(android.support.v4.R.id.title);
		btn_reg = (Button) findViewById(R.id.btn_reg);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_reg.setOnClickListener(new ClickListener());
		btn_login.setOnClickListener(new ClickListener());
		// Text size steps down as labels grow: more than 16 characters gives 14, 13–16 gives 17,
		// and up to 12 gives 20. For example, a 14-character label gets 17.
		if (btn_reg.length() > 16) {
			btn_reg.setTextSize(14);
		} else {
			if (btn_reg.length() > 12) {
				btn_reg.setTextSize(17);
			} else {
				btn_reg.setTextSize(20);
			}
		}

		if (btn_login.length() > 16) {
			btn_login.setTextSize(14);
		} else {
			if (btn_login.length() > 12) {
				btn_login.setTextSize(17);
			} else {
				btn_login.setTextSize(20);
			}
		}
		String login_username = (String) ConfigHelper.getSharePref(
				WelcomeActivity.this, "setting",
				"login_username_key", 1);
		String login_password = (String) ConfigHelper.getSharePref(
				WelcomeActivity.this, "setting",
				"login_password_key", 1);

		// Forwards only when both stored values are non-empty and auto-login was not disabled;
		// finishing removes the welcome screen from the back stack.
		if ((!"".equals(login_username)) && (!"".equals(login_password))
				&&noautoLogin != 1) {
			Intent intent = new Intent();
			intent.setClass(WelcomeActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * 测试
	 */
	private void test() {
		Calendar cal = Calendar.getInstance();
		long currentTimestamp = cal.getTimeInMillis();
		// 1.构造睡眠开始时间
		long bedtime = currentTimestamp + 8 * 60 * 60 * 1000 - 4 * 60 * 60
				* 1000;
		long awaketimes = bedtime + 1 * 60 * 60 * 1000;
		// Both times are converted from milliseconds to seconds before getUnixMins; the result is
		// only logged.
		boolean inPreSetTime = CommonUtil.isSleepTimeInPreSet(PublicData.appContext2,
				TimesrUtils.getUnixMins(bedtime / 1000),
				TimesrUtils.getUnixMins(awaketimes / 1000));
		if (inPreSetTime) {
			Log.d(TAG, "sleepTime in PreSetTime");
		} else {
			Log.d(TAG, "sleepTime Not in PreSetTime");
		}

	}

	public void btn_return_clicked(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		AppManager.activityStack.remove(this);
		super.onDestroy();
	}
	
	class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_reg:
				// Registration leaves this screen in place so the user can come back, while login
				// below finishes it.
				mIntent = new Intent(WelcomeActivity.this, RegActivity.class);
				startActivity(mIntent);
				break;
			case R.id.btn_login:
				mIntent = new Intent(WelcomeActivity.this, LoginActivity.class);
				startActivity(mIntent);
				finish();
				break;
			default:
				break;
			}
		}
	}
}
