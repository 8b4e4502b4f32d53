/*
 * Drives a single BluetoothGatt from connect to usable: connectGatt, then discoverServices on the
 * connected state, then a write of the notify characteristic's configuration descriptor, then
 * onLinkReady, which sets isConnected and broadcasts ACTION_GATT_SERVICES_DISCOVERED. Outgoing
 * frames are split into a queue that writeNext drains one write at a time, and each later chunk is
 * started from onCharacteristicWrite. Every callback compares its gatt with mBluetoothGatt, so
 * events of a link replaced by close or connect are dropped. The public static flags and device
 * fields are shared with other classes.
 */
package cn.selnorex.pedometer.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import apps.utils.Logger;
import apps.utils.NumberUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The one GATT link to the band. Frames go to the write characteristic, 20 bytes per write, and
 * every notification of the notify characteristic is broadcast as ACTION_DATA_AVAILABLE. GATT
 * callbacks come on binder threads, so all their work is posted to the main thread.
 */
public class BluetoothLeService extends Service {
	private final static String TAG = "BluetoothLeService";

	/**
	 * SynBlueToothDataService compares incoming actions and the extra key with these exact strings
	 * written out, so renaming one here silently breaks that receiver.
	 */
	public final static String ACTION_GATT_CONNECTED = "cn.l11.selnorex.pedometer.service.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "cn.l11.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "cn.l11.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "cn.l11.selnorex.pedometer.service.ACTION_DATA_AVAILABLE";
	public final static String ACTION_GATT_TIMEOUT = "cn.l11.selnorex.pedometer.service.ACTION_GATT_TIMEOUT";
	public final static String EXTRA_DATA = "cn.l11.selnorex.pedometer.service.EXTRA_DATA";

	/**
	 * Short 16-bit UUIDs placed in the Bluetooth base UUID; 0x2902 is the standard Client
	 * Characteristic Configuration descriptor that turns notifications on.
	 */
	public final static UUID UUID_PEDOMETER_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_PEDOMETER_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_PEDOMETER_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * 20 bytes is the payload of one write at the default ATT MTU of 23, minus the 3-byte header.
	 */
	private static final int MAX_WRITE = 20;
	private static final long SEND_TIMEOUT = 5 * 1000;

	/** Write the time frame (0x15) before the link is reported ready. */
	public static boolean NeedSynTime = false;
	/** Report a frame that gets no answer within SEND_TIMEOUT as ACTION_GATT_TIMEOUT. */
	public static boolean SendTimeOut = false;
	/** Set once notifications are on, cleared when the link ends. */
	public static boolean isConnected = false;
	/**
	 * Stamped on every sendDataToPedometer call with a non-null frame, even when the frame is then
	 * dropped for lack of a link.
	 */
	public static long lastSendCommandTime = 0;
	public static BluetoothDevice bluetoothdevice;
	public static BluetoothDevice lastpairedble;
	/**
	 * Set in connect before the link is up; connect compares against it to detect a repeat request
	 * for the same band.
	 */
	public static String mDeviceAddress;

	private final IBinder mBinder = new LocalBinder();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final LinkedList<byte[]> mWriteQueue = new LinkedList<byte[]>();
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattService mPedometerService;
	/**
	 * True while a characteristic write is outstanding; new frames only queue until
	 * onCharacteristicWrite starts the next chunk.
	 */
	private boolean mWriting = false;
	private byte[] mWaitingFrame;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// Left null when the device has no Bluetooth adapter; connect refuses to run then.
		mBluetoothAdapter = bluetoothManager.getAdapter();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		close();
		super.onDestroy();
	}

	public static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_GATT_CONNECTED);
		intentFilter.addAction(ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(ACTION_DATA_AVAILABLE);
		intentFilter.addAction(ACTION_GATT_TIMEOUT);
		return intentFilter;
	}

	/**
	 * Every caller waits for ACTION_GATT_SERVICES_DISCOVERED before it writes, so a link that is
	 * already up to this address reports it again at once.
	 */
	public boolean connect(final String address, Context context, boolean autoConnect) {
		// checkBluetoothAddress accepts only the upper-case colon-separated form, so a lower-case
		// address returns false here.
		if (mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			Log.w(TAG, "connect: no adapter or bad address " + address);
			return false;
		}
		// All three must hold: a gatt exists, notifications were enabled on it, and it belongs to
		// the same address. After a disconnect isConnected is false, so the link is rebuilt
		// instead.
		if (mBluetoothGatt != null && isConnected && address.equals(mDeviceAddress)) {
			Log.d(TAG, "already connected to " + address);
			broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			return true;
		}
		// Dropping the old gatt first makes any of its late callbacks fail the gatt ==
		// mBluetoothGatt checks.
		close();
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		mDeviceAddress = address;
		mBluetoothGatt = device.connectGatt(context, autoConnect, mGattCallback);
		Log.d(TAG, "connecting to " + address + " autoConnect=" + autoConnect);
		return true;
	}

	/** Ends the link without a DISCONNECTED broadcast, as BluetoothGatt.close gives none. */
	public void close() {
		// State is reset before the null check, so close also clears a queue or timer left over
		// after a plain disconnect.
		mHandler.removeCallbacks(mTimeoutRunnable);
		mWaitingFrame = null;
		mWriteQueue.clear();
		mWriting = false;
		isConnected = false;
		mPedometerService = null;
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	public BluetoothGattService getPedometerGattService() {
		return mPedometerService;
	}

	/** Frames longer than 20 bytes go out in 20-byte writes, each after the last one is done. */
	public void sendDataToPedometer(byte[] data) {
		if (data == null) {
			return;
		}
		lastSendCommandTime = System.currentTimeMillis();
		if (mBluetoothGatt == null || mPedometerService == null) {
			Log.w(TAG, "not connected, frame dropped: " + NumberUtils.bytes2HexString(data));
			return;
		}
		// Example: a 45-byte frame becomes chunks of 20, 20 and 5 bytes; an empty array adds
		// nothing, and writeNext then just clears mWriting.
		for (int i = 0; i < data.length; i += MAX_WRITE) {
			mWriteQueue.add(Arrays.copyOfRange(data, i, Math.min(i + MAX_WRITE, data.length)));
		}
		// Each new frame restarts the timer and replaces mWaitingFrame, so only the latest
		// unanswered frame is reported.
		if (SendTimeOut) {
			mWaitingFrame = data;
			mHandler.removeCallbacks(mTimeoutRunnable);
			mHandler.postDelayed(mTimeoutRunnable, SEND_TIMEOUT);
		}
		if (!mWriting) {
			writeNext();
		}
	}

	private void writeNext() {
		byte[] part = mWriteQueue.poll();
		if (part == null || mBluetoothGatt == null) {
			mWriting = false;
			return;
		}
		BluetoothGattCharacteristic characteristic = mPedometerService.getCharacteristic(UUID_PEDOMETER_WRITE);
		characteristic.setValue(part);
		// writeCharacteristic returns false when the stack will not start the write; the rest of
		// the queue is then dropped, so the next frame starts a fresh chain.
		mWriting = mBluetoothGatt.writeCharacteristic(characteristic);
		if (!mWriting) {
			Log.e(TAG, "write failed: " + NumberUtils.bytes2HexString(part));
			mWriteQueue.clear();
		}
	}

	private final Runnable mTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on the main looper SEND_TIMEOUT after the last frame unless a notification
			// cancelled it first.
			Log.d(TAG, "no answer to " + NumberUtils.bytes2HexString(mWaitingFrame));
			broadcastUpdate(ACTION_GATT_TIMEOUT, mWaitingFrame);
			mWaitingFrame = null;
		}
	};

	/** The link is up and notifications are on. */
	private void onLinkReady(BluetoothGatt gatt) {
		isConnected = true;
		bluetoothdevice = gatt.getDevice();
		lastpairedble = bluetoothdevice;
		// The time frame is queued before the broadcast, so a client's first frame sent in
		// reaction goes out after it.
		if (NeedSynTime) {
			sendDataToPedometer(getTimeBytes());
		}
		broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
	}

	private byte[] getTimeBytes() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Frame: header 0x6e 0x01, command 0x15, year low byte then high byte, month made 1-based
		// from Calendar's 0-based MONTH, day, hour, minute, second, trailer 0x8f.
		return new byte[] { (byte) 0x6e, (byte) 0x01, (byte) 0x15, (byte) year, (byte) (year >> 8),
				(byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH),
				(byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
				(byte) c.get(Calendar.SECOND), (byte) 0x8f };
	}

	private void broadcastUpdate(String action) {
		broadcastUpdate(action, null);
	}

	private void broadcastUpdate(String action, byte[] data) {
		Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		if (data != null) {
			intent.putExtra(EXTRA_DATA, data);
		}
		sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt != mBluetoothGatt) {
						return;
					}
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						Log.i(TAG, "Connected to GATT server.");
						broadcastUpdate(ACTION_GATT_CONNECTED);
						gatt.discoverServices();
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						Log.i(TAG, "Disconnected from GATT server.");
						// mBluetoothGatt is kept here, unlike in close, so the stale object stays
						// current until the next connect closes it.
						mHandler.removeCallbacks(mTimeoutRunnable);
						mWriteQueue.clear();
						mWriting = false;
						isConnected = false;
						mPedometerService = null;
						broadcastUpdate(ACTION_GATT_DISCONNECTED);
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt != mBluetoothGatt) {
						return;
					}
					// Without this service no link-ready broadcast is sent, and
					// sendDataToPedometer keeps dropping frames.
					mPedometerService = gatt.getService(UUID_PEDOMETER_SERVICE);
					if (mPedometerService == null) {
						Log.w(TAG, "pedometer service not found");
						return;
					}
					BluetoothGattCharacteristic notify = mPedometerService.getCharacteristic(UUID_PEDOMETER_NOTIFY);
					// setCharacteristicNotification only enables local delivery; the band starts
					// notifying once the client configuration descriptor is written below.
					gatt.setCharacteristicNotification(notify, true);
					BluetoothGattDescriptor descriptor = notify.getDescriptor(UUID_CLIENT_CONFIG);
					if (descriptor == null) {
						onLinkReady(gatt);
						return;
					}
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(descriptor);
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt == mBluetoothGatt) {
						onLinkReady(gatt);
					}
				}
			});
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt == mBluetoothGatt) {
						// A finished write starts the next queued chunk, keeping only one write in
						// flight.
						writeNext();
					}
				}
			});
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Copied now because the characteristic's value can be replaced by a later
			// notification before the posted runnable runs.
			final byte[] data = characteristic.getValue().clone();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt != mBluetoothGatt) {
						return;
					}
					mHandler.removeCallbacks(mTimeoutRunnable);
					mWaitingFrame = null;
					Logger.d(TAG, "notify: " + NumberUtils.bytes2HexString(data));
					broadcastUpdate(ACTION_DATA_AVAILABLE, data);
				}
			});
		}
	};
}
