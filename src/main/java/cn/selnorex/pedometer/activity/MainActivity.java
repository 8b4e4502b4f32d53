package cn.selnorex.pedometer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import apps.utils.ConfigHelper;

import cn.selnorex.pedometer.service.MyPushMsgService;
import cn.l11.selnorex.pedometer.activity.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts one page at a time. The "dateType" extra picks it: "settings_item_key" shows the
 * settings list, anything else the sleep day page. Pages return here by starting this activity
 * again with the extra they want.
 */
public class MainActivity extends FragmentActivity {
	private static final String TAG = "MainActivity";
	private View settings_list;
	private List<MyTouchListener> myTouchListeners = new ArrayList<MyTouchListener>();

	public interface MyTouchListener {
		void onTouchEvent(MotionEvent event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_view);
		settings_list = findViewById(R.id.main_settings_list);
		startService(new Intent(this, MyPushMsgService.class));

		String dateType = getIntent().getStringExtra("dateType");
		Log.d(TAG, "dateType=" + dateType);
		if ("settings_item_key".equals(dateType)) {
			settings_list.setVisibility(View.VISIBLE);
			((CheckBox) findViewById(R.id.main_settings_always_on)).setChecked(
					(Boolean) ConfigHelper.getSharePref(this, "setting", "ALWAYS_ON_KEY", 4));
		} else {
			showPage(new TabSportsNewSleepDayActivity());
		}
	}

	private void showPage(Fragment page) {
		settings_list.setVisibility(View.GONE);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_container, page).commit();
	}

	private void restart(String dateType) {
		Intent mIntent = new Intent(this, MainActivity.class);
		mIntent.putExtra("dateType", dateType);
		startActivity(mIntent);
		finish();
	}

	/**
	 * android:onClick of the tabs and the settings entries.
	 */
	public void main_item_clicked(View v) {
		switch (v.getId()) {
		case R.id.main_tab_sleep:
			restart("");
			break;
		case R.id.main_tab_settings:
			restart("settings_item_key");
			break;
		case R.id.main_settings_notifications:
			showPage(new NotificationActivity());
			break;
		case R.id.main_settings_help:
			showPage(new HelpActivity());
			break;
		case R.id.main_settings_sync:
			startActivity(new Intent(this, SynDataActivity2.class));
			break;
		case R.id.main_settings_device:
			startActivity(new Intent(this, SetUpDeviceActivity.class));
			break;
		case R.id.main_settings_always_on:
			ConfigHelper.setSharePref(this, "setting", "ALWAYS_ON_KEY", ((CheckBox) v).isChecked());
			break;
		default:
			break;
		}
	}

	public void registerMyTouchListener(MyTouchListener listener) {
		myTouchListeners.add(listener);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		for (MyTouchListener listener : myTouchListeners) {
			listener.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
}
