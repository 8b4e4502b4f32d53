/*
 * Runs one unattended sync. onCreate raises the sync flags, binds BluetoothLeService, registers
 * for its broadcasts and arms a 30-second timeout. Once the bind lands it connects to the stored
 * band address; the link-ready broadcast triggers the 0x0F request, and the first matching 20-byte
 * answer is decoded, saved through DBService2 and ends the run. Success and timeout both end in
 * finishSyn, whose release undoes the binding, receiver, timer and flags.
 */
package cn.selnorex.pedometer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;

import cn.selnorex.pedometer.model.SportsEveryDate;

import java.util.Calendar;

/**
 * Background sync started by MyPushMsgService: reads today's totals (command 0x0F) from the
 * bound band, saves the day's record, then stops itself.
 */
public class SynBlueToothDataService extends Service {
	private static final String TAG = "SynBlueToothDataService";
	private static final long TIME_OUT = 30 * 1000;
	public static boolean isInAutoSynMode = false;

	private BluetoothLeService mBluetoothLeService;
	private String mDeviceAddress;
	private DBService2 dbService;
	private boolean mIsBind = false;
	private Handler mHandler = new Handler();

	private final Runnable mTimeOutRunnable = new Runnable() {
		@Override
		public void run() {
			Logger.w(TAG, "no data from device, stop");
			finishSyn();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.i(TAG, "onCreate()-->");
		isInAutoSynMode = true;
		PublicData.isSynningSportData = true;
		// Band address saved under MAC_KEY; if connect rejects it no broadcast arrives, and the
		// timeout ends the run.
		mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting",
				"MAC_KEY", 1);
		dbService = new DBService2(this);
		// Set before binding so release knows both the binding and the receiver are live.
		mIsBind = true;
		bindService(new Intent(this, BluetoothLeService.class),
				mServiceConnection, BIND_AUTO_CREATE);
		IntentFilter filter = BluetoothLeService.makeGattUpdateIntentFilter();
		// From Android 13 a runtime receiver can be registered as not exported, so other apps
		// cannot send it these actions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mGattUpdateReceiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver, filter);
		}
		mHandler.postDelayed(mTimeOutRunnable, TIME_OUT);
	}

	@Override
	public void onDestroy() {
		Logger.i(TAG, "onDestroy()-->");
		// After finishSyn, mIsBind is already false and this call only resets the flags and timer;
		// otherwise it also unbinds and unregisters.
		release();
		super.onDestroy();
	}

	private void finishSyn() {
		release();
		stopSelf();
	}

	private void release() {
		mHandler.removeCallbacks(mTimeOutRunnable);
		if (mIsBind) {
			unbindService(mServiceConnection);
			unregisterReceiver(mGattUpdateReceiver);
			mBluetoothLeService = null;
			mIsBind = false;
		}
		isInAutoSynMode = false;
		PublicData.isSynningSportData = false;
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// If BluetoothLeService already holds a ready link to this address, connect broadcasts
			// the ready action straight away.
			mBluetoothLeService.connect(mDeviceAddress,
					SynBlueToothDataService.this, false);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("cn.l11.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				if (mBluetoothLeService != null) {
					// Request frame: header 0x6E 0x01, command 0x0F, one data byte 0x01, trailer
					// 0x8F.
					mBluetoothLeService.sendDataToPedometer(new byte[] {
							(byte) 0x6E, (byte) 0x01, (byte) 0x0F,
							(byte) 0x01, (byte) 0x8F });
				}
			} else if ("cn.l11.selnorex.pedometer.service.ACTION_DATA_AVAILABLE"
					.equals(action)) {
				byte[] bytes = intent
						.getByteArrayExtra("cn.l11.selnorex.pedometer.service.EXTRA_DATA");
				Logger.e(TAG, "data:" + NumberUtils.bytes2HexString(bytes));
				// A match needs length 20, header 0x6E at 0, command 0x0F at 2 and trailer 0x8F at
				// 19; any other notification is ignored and the timeout keeps running.
				if (bytes.length == 20 && bytes[0] == (byte) 0x6E
						&& bytes[2] == (byte) 0x0F && bytes[19] == (byte) 0x8F) {
					saveToday(bytes);
					finishSyn();
				}
			}
		}
	};

	private void saveToday(byte[] bytes) {
		SportsEveryDate mData = new SportsEveryDate();
		// Stamp of today's local midnight, so each sync on the same day replaces one row.
		mData.date_time_stamp = TimesrUtils.getTimesMorning(Calendar.getInstance());
		// Each total is four bytes of the frame decoded by NumberUtils.byteReverseToInt: energy
		// from 3–6, cal from 7–10, steps from 11–14, goal from 15–18.
		mData.date_steps = NumberUtils.byteReverseToInt(new byte[] { bytes[11],
				bytes[12], bytes[13], bytes[14] });
		mData.date_cal = NumberUtils.byteReverseToInt(new byte[] { bytes[7],
				bytes[8], bytes[9], bytes[10] });
		mData.date_energy = NumberUtils.byteReverseToInt(new byte[] { bytes[3],
				bytes[4], bytes[5], bytes[6] });
		mData.date_goal_energy = NumberUtils.byteReverseToInt(new byte[] {
				bytes[15], bytes[16], bytes[17], bytes[18] });
		Logger.i(TAG, "SportsEveryDate=" + mData);
		dbService.saveSportsEveryDate(mData);
	}
}
