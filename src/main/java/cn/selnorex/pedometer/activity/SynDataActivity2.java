/*
 * Connects to the saved pedometer over BLE, asks it for today's summary, shows the battery level
 * and progress toward the step goal, stores the day's record, and then closes itself. initView
 * reads the MAC address from shared preferences, binds BluetoothLeService and registers
 * mGattUpdateReceiver. onServiceConnected starts the connection, and the services-discovered
 * broadcast sends the command chosen by orderType. Replies arrive as data broadcasts and go to
 * parseBytesArray, which picks a branch by packet length and marker bytes and may send the next
 * command; a 20-byte summary is saved as a SportsEveryDate through DBService2. mHandler closes the
 * screen either 3 seconds after a saved summary or at the 15-second timeout, and isSaveData
 * decides whether RESULT_DATA_LOADED goes back to the caller.
 */
package cn.selnorex.pedometer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.TimesrUtils;

import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SportsData;
import cn.selnorex.pedometer.model.SportsEveryDate;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.DBService2;
import cn.l11.selnorex.pedometer.activity.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SynDataActivity2 extends Activity {
	private ProgressBar progress_horizontal;
	private TextView textview_battery, textview_today_steps, tv_syndata;
	private BluetoothLeService mBluetoothLeService;
	private BluetoothGattService mGattPedometerService;
	private BluetoothGattCharacteristic mGattPedometerCharacteristic_1;
	private BluetoothGattCharacteristic mGattPedometerCharacteristic_2;
	private boolean mConnected = false;
	private String mDeviceAddress;
	private static final String TAG = "SynDataActivity2";
	/**
	 * Command selector passed to sendOrderToDevice, and also read at the timeout. Only the battery
	 * branch of parseBytesArray sets it to 2, so a value below 2 at that point means no battery
	 * packet was parsed.
	 */
	private int orderType = 0;
	/**
	 * Stays 0 until a battery packet or a 6-byte packet arrives; while it is 0, a 6-byte packet
	 * causes command 1 to be sent again.
	 */
	private int retValue = 0;
	private int currentSteps;
	private boolean mIsBind = false;
	private static final long SPLASHTIME = 3 * 1000;
	private static final int RESULT_DATA_LOADED = 333;
	private static final long TIME_PERIOD = 15 * 1000;
	/**
	 * Becomes true only after the daily summary is written to the database; the close paths return
	 * RESULT_DATA_LOADED only when it is set.
	 */
	private boolean isSaveData = false;
	private static final int UNFINISH_CLOSE = 1111;
	private static final int FINISH_CLOSE = 1112;
	private static final int SPORTS_DATA_LOADED = 11333;
	private static final int SLEEP_DATA_LOADED = 11222;
	private boolean isGetSportsDataFinished = true;
	private boolean isGetSleepDataFinished = true;
	private List<SleepData> mGetPedometerSleepDataList;// 用于接收从计步器得到的睡眠数据
	private List<SportsData> mGetPedometerSportsDataList;// 用于接收从计步器得到的运动数据
	private DBService2 dbService;
	private static final int STOPSPLASH = 0;// 延时关闭
	/**
	 * Created during construction on the main thread, so every close and dialog step below runs on
	 * the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOPSPLASH:
				if (isSaveData) {
					Logger.i(TAG, "isSaveData=" + isSaveData);
					Intent intent = new Intent();
					setResult(RESULT_DATA_LOADED, intent);
				}
				finish();
				break;
			case UNFINISH_CLOSE:
				// Runs 15 seconds after initView. If no battery packet was parsed, a toast is
				// shown and the activity finishes, and control then continues into FINISH_CLOSE,
				// which sets the result when data was saved and calls finish again.
				if (orderType < 2) {
					Toast.makeText(SynDataActivity2.this,
							R.string.make_sure_zefit, Toast.LENGTH_SHORT)
							.show();
					finish();
				}
				// 以下进行case执行时，需要break;否则会执行后面的case
			case FINISH_CLOSE:
				if (isSaveData) {
					Logger.i(TAG, "isSaveData=" + isSaveData);
					Intent intent = new Intent();
					setResult(RESULT_DATA_LOADED, intent);
				}
				finish();
				break;
			// Asks whether to continue. Yes reconnects to the same address through the bound
			// service, which repeats the discovery-and-command cycle; No closes the screen.
			case SLEEP_DATA_LOADED: {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SynDataActivity2.this);
				builder.setTitle("");
				builder.setMessage("获取睡眠详细数据意外中断，要继续获取吗？");
				builder.setPositiveButton(
						SynDataActivity2.this.getString(android.R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mBluetoothLeService.connect(mDeviceAddress,
										SynDataActivity2.this, true);
							}
						});
				builder.setNegativeButton(
						SynDataActivity2.this.getString(android.R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
				builder.show();
			}
				break;
			case SPORTS_DATA_LOADED: {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SynDataActivity2.this);
				builder.setTitle("");
				builder.setMessage("获取运动详细数据意外中断，要继续获取吗？");
				builder.setPositiveButton(
						SynDataActivity2.this.getString(android.R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mBluetoothLeService.connect(mDeviceAddress,
										SynDataActivity2.this, true);
							}
						});
				builder.setNegativeButton(
						SynDataActivity2.this.getString(android.R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
				builder.show();
			}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Gives the user 3 seconds (SPLASHTIME) to read the battery and step text before STOPSPLASH
	 * closes the activity.
	 */
	private void sendDelayedMsg() {
		Message msg = new Message();
		msg.what = STOPSPLASH;
		mHandler.sendMessageDelayed(msg, SPLASHTIME);// 延时关闭
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title-bar feature must be requested before setContentView, otherwise Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syn_data_view);
		setFinishOnTouchOutside(false);// 手指触摸到其它地方后view不消失
		initView();
	}

	private void initView() {
		textview_battery = (TextView) findViewById(R.id.textview_battery);
		textview_today_steps = (TextView) findViewById(R.id.textview_today_steps);
		tv_syndata = (TextView) findViewById(R.id.tv_syndata);
		progress_horizontal = (ProgressBar) findViewById(android.support.v7.appcompat.R.id.progress_horizontal);
		mDeviceAddress = (String) ConfigHelper.getSharePref(SynDataActivity2.this,"setting","MAC_KEY", 1);
		Logger.i(TAG, "mac=" + mDeviceAddress);
		dbService=new DBService2(SynDataActivity2.this);
		bindLeService();
		// Schedules the 15-second fallback close in case the device never answers.
		mHandler.sendEmptyMessageDelayed(UNFINISH_CLOSE, TIME_PERIOD);
		// Binding completes asynchronously after initView returns, so orderType is already 1 when
		// the first command is sent on service discovery.
		orderType = 1;
		mGetPedometerSleepDataList=new ArrayList<>();
		mGetPedometerSportsDataList=new ArrayList<>();
	}

	@Override
	public void onResume() {
		Logger.w(TAG, "onResume()-->");
		super.onResume();
	}

	@Override
	public void onPause() {
		Logger.w(TAG, "onPause()-->");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Logger.w(TAG, "onDestroy()-->");
		// bindLeService sets mIsBind and registers the receiver together, so the flag guards both
		// the unbind and the unregister here.
		if (mIsBind) {
			unbindService(mServiceConnection);
			unregisterReceiver(mGattUpdateReceiver);
			mBluetoothLeService = null;
			mIsBind = false;
		}
		super.onDestroy();
	}

	public void bindLeService() {
		mIsBind = true;
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		registerReceiver(mGattUpdateReceiver,
				BluetoothLeService.makeGattUpdateIntentFilter());
	}

	// 监听蓝牙服务连接情况
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// Connecting here starts the chain: the GATT broadcasts that follow reach
			// mGattUpdateReceiver, registered in bindLeService.
			mBluetoothLeService.connect(mDeviceAddress,SynDataActivity2.this, true);
			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	// 广播接收器
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			// mConnected only records the link state; sending is driven by the services-discovered
			// broadcast.
			if ("cn.l11.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
			} else if ("cn.l11.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
				mConnected = false;
			} else if ("cn.l11.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				getGattServiceAndSendData();
			} else if ("cn.l11.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
				// 接收从计步器设备接收到的数据
				byte[] bytes = intent.getByteArrayExtra("cn.l11.selnorex.pedometer.service.EXTRA_DATA");
				Logger.e(TAG, "获取到的数据：" + NumberUtils.bytes2HexString(bytes));
				parseBytesArray(bytes);
			} else {
				byte[] bytes = intent.getByteArrayExtra("cn.l11.selnorex.pedometer.service.EXTRA_DATA");
				Logger.e(TAG, "获取到的数据111："+ NumberUtils.bytes2HexString(bytes));
				parseBytesArray(bytes);
			}
		}
	};

	/**
	 * 说明: 将字节数组解析成对应的功能
	 */
	private void parseBytesArray(byte[] bytes) {
		Logger.d(TAG, "===>>parseBytesArray");
		Logger.d(TAG, "===>>bytes.length:" + bytes.length);
		Logger.d(TAG, "===>>获取到的bytes:" + NumberUtils.bytes2HexString(bytes));
		// Battery packet: 5 bytes with 0x6E first, 0x00 at index 2 and 0x8F last.
		if (bytes.length == 5 && bytes[0] == (byte) 0x6E
				&& bytes[2] == (byte) 0x00
				&& bytes[4] == (byte) 0x8F) {
			// Byte 3 is scaled by 5 and capped at 100; for example 18 gives 90%, and 21 gives 105,
			// which is capped to 100%.
			int batteryPercent = bytes[3] * 5;
			if (batteryPercent > 100) {
				batteryPercent = 100;
			}
			textview_battery.setText(batteryPercent + "%");
			retValue = 1;
			orderType = 2;
			// After the battery reply, command 2 is sent and retValue is set so that later 6-byte
			// packets no longer resend command 1.
			sendOrderToDevice(orderType);
		}
		// 6-byte packet with 0x01 at index 2: only the first such packet, seen while retValue is
		// still 0, resends command 1.
		if (bytes.length == 6 && bytes[0] == (byte) 0x6E
				&& bytes[2] == (byte) 0x01) {
			if (retValue == 0) {
				orderType = 1;
				sendOrderToDevice(orderType);
			}
			retValue = 1;
		}
		// 获取当天运动数据
		if (bytes.length == 20 && bytes[0] == (byte) 0x6E
				&& bytes[2] == (byte) 0x0F
				&& bytes[19] == (byte) 0x8F) {
			// Steps come from bytes 11–14 through byteReverseToInt; bytes 7–10, 3–6 and 15–18 fill
			// the other fields below in the same way.
			currentSteps = NumberUtils.byteReverseToInt(new byte[] { bytes[11],
					bytes[12], bytes[13], bytes[14] });
			int targetSteps = 7000;
			// The stored goal replaces the default of 7000 only when it is above 0, so the
			// division below never divides by zero.
			int shpStep = (Integer) ConfigHelper.getSharePref(SynDataActivity2.this,"setting","total_target_steps_key", 2);
			if (shpStep > 0) {
				targetSteps = shpStep;
			}
			// Integer percentage of the goal: 3500 steps against 7000 gives 3500*100/7000 = 50,
			// shown as "50% ".
			textview_today_steps.setText(getString(R.string.today_steps1)
					+ " "
					+ (currentSteps * 100 / targetSteps)+ "% "
					+ getString(R.string.today_steps2));

			SportsEveryDate mData=new SportsEveryDate();
			// 获取当前系统时间(秒)
			Calendar calendar = Calendar.getInstance();
			mData.date_time_stamp=TimesrUtils.getTimesMorning(calendar);
			mData.date_steps=currentSteps;
			mData.date_cal= NumberUtils.byteReverseToInt(new byte[] { bytes[7], bytes[8],
					bytes[9], bytes[10] });
			mData.date_energy=NumberUtils.byteReverseToInt(new byte[] { bytes[3], bytes[4],
					bytes[5], bytes[6] });
			mData.date_goal_energy=NumberUtils.byteReverseToInt(new byte[] { bytes[15], bytes[16],
					bytes[17], bytes[18] });
			Logger.i(TAG, "SportsEveryDate=" + mData);
			dbService.saveSportsEveryDate(mData);
			// Set once the record is saved, so the delayed close below returns RESULT_DATA_LOADED.
			isSaveData = true;
			progress_horizontal.setVisibility(View.GONE);
			tv_syndata.setVisibility(View.GONE);
			// Progress widgets are hidden first, and the activity then closes after SPLASHTIME.
			sendDelayedMsg();// 等待时间结束
		}
	}

	// 获取低功耗(BLE)蓝牙设备所支持的Gatt服务
	private void getGattServiceAndSendData() {
		// Called on each services-discovered broadcast; it sends whatever orderType currently
		// holds, so a reconnect repeats the last selected command.
		mGattPedometerService = mBluetoothLeService.getPedometerGattService();
		Logger.i(TAG, "mGattPedometerService=" + mGattPedometerService
				+ " Ch_1=" + mGattPedometerCharacteristic_1 + " Ch_2="
				+ mGattPedometerCharacteristic_2);
		sendOrderToDevice(orderType);
	}

	/**
	 * 说明: 发送指令给计步器设备
	 */
	private void sendOrderToDevice(int orderType) {
		byte[] bytes = null;
		// With no bound service, nothing is built or sent.
		if (mBluetoothLeService != null) {
			Logger.i(TAG, "b================b>>>orderType:" + orderType);
			// 获取当前系统时间(秒)
			Calendar calendar = Calendar.getInstance();
			// Only the listed types build a command; any other leaves bytes null, and that null is
			// still handed to the service and the log.
			switch (orderType) {
			case 0x01://读取当天详细数据
				bytes = new byte[] { (byte) 0x6E, (byte) 0x01, (byte) 0x0F,
						(byte) 0x01, (byte) 0x8F };
				break;
			case 0x02:
				bytes = new byte[] { (byte) 0x6E, (byte) 0x01, (byte) 0x1B,
						(byte) 0x01, (byte) 0x8F };
				break;
			case 0x04:
				bytes = new byte[] { (byte) 0x6E, (byte) 0x01, (byte) 0x04,
						(byte) 0x01, (byte) 0x8F };
				break;
			case 0x06://读取睡眠详细信息
				bytes = new byte[] { (byte) 0x6E, (byte) 0x01, (byte) 0x06,
						(byte) 0x01, (byte) 0x8F };
				break;
			case 0x0B://设定用户个人信息指令
				// The year takes two bytes, index 3 and then index 2 of intToByteArray's result.
				// The month is Calendar.MONTH + 1 because Calendar months start at 0.
				bytes = new byte[] {
						(byte) 0x6E,
						(byte) 0x01,
						(byte) 0x0B,
						(byte) 0x00,
						NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[3],
						NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[2],
						NumberUtils.intToByteArray(calendar.get(Calendar.MONTH) + 1)[3],
						NumberUtils.intToByteArray(calendar.get(Calendar.DAY_OF_MONTH))[3],
						NumberUtils.intToByteArray(0xaa)[3],
						NumberUtils.intToByteArray(50)[3],
						NumberUtils.intToByteArray(50)[3],
						(byte) 0x8F };
				break;
			case 0x17:
				bytes = setStepsTargetOrder();
				break;
			// Same date layout as 0x0B, followed by hour, minute and second, each taken from index
			// 3 of intToByteArray.
			case 0x15://时间更新指令
				bytes = new byte[] { (byte) 0x6E, (byte) 0x01, (byte) 0x15,
						NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[3],
						NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[2],
						NumberUtils.intToByteArray(calendar.get(Calendar.MONTH) + 1)[3],
						NumberUtils.intToByteArray(calendar.get(Calendar.DAY_OF_MONTH))[3],
						NumberUtils.intToByteArray(calendar.get(Calendar.HOUR_OF_DAY))[3],
						NumberUtils.intToByteArray(calendar.get(Calendar.MINUTE))[3],
						NumberUtils.intToByteArray(calendar.get(Calendar.SECOND))[3],
						(byte) 0x8F };
				SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Logger.i(TAG, "当前时间="+s.format(calendar.getTime()));
				break;
			case 0x18:
				bytes = new byte[] { (byte) 0x6E, (byte) 0x01, (byte) 0x18,
						(byte) 0x01, (byte) 0x8F };
				break;
			case 0x31:
				bytes = new byte[] { (byte) 0x6E, (byte) 0x01, (byte) 0x31,
						(byte) 0x01, (byte) 0x8F };
				break;
			default:
				break;
			}
			mBluetoothLeService.sendDataToPedometer(bytes);
			Logger.w(TAG, "要发送的命令是="+NumberUtils.bytes2HexString(bytes));
		}
	}

	/**
	 * Builds the 20-byte 0x17 frame, with payload bytes 3–18 left at 0.
	 */
	private byte[] setStepsTargetOrder() {
		byte[] bytes = new byte[20];
		bytes[0] = (byte) 0x6E;// 协议开始字节
		bytes[1] = (byte) 0x01;// 命令字节
		bytes[2] = (byte) 0x17;// 此处为0x17，为设置目标
		// 总目标步数
		int totalTargetSteps = 0;
		// totalTargetSteps is fixed at 0, so this branch always runs; a new Java byte array
		// already starts zeroed, so the assignments leave the frame unchanged.
		if (totalTargetSteps == 0) {
			bytes[3] = 0;
			bytes[4] = 0;
			bytes[5] = 0;
			bytes[6] = 0;
			bytes[7] = 0;
			bytes[8] = 0;
			bytes[9] = 0;
			bytes[10] = 0;
			bytes[11] = 0;
			bytes[12] = 0;
			bytes[13] = 0;
			bytes[14] = 0;
			bytes[15] = 0;
			bytes[16] = 0;
			bytes[17] = 0;
			bytes[18] = 0;
		}
		bytes[19] = (byte) 0x8F;// 协议结束字节
		return bytes;
	}

}
