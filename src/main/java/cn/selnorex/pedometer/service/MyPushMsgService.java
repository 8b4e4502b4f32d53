package cn.selnorex.pedometer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;

import cn.selnorex.pedometer.Contact.ContactUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyPushMsgService extends Service {
	private String gLastCallNo = "";
	private String gLastName = "";
	private static final String TAG = "MyPushMsgService";
	private static final int AUTOSYN_INTERVAL = 60;
	private static int misCallnum = 0;
	private static int unReadsmsNum = 0;
	private static int subversion = 0;
	
	private static int sendOrderIndex = MyPushMsgService.NO_RESPOND;

	private static int lastetState = 0;
	private static int mailMsgCount = 0;
	private static int calMsgCount = 0;
	private static int socMsgCount = 0;

	private static boolean showDebugToast = false;
	private static final int NO_RESPOND = -3;

	private static long lastSyncCheckTimeStamp = 0;
	private static long lastCallstateTimeStamp = 0;

	private final ContentObserver mSmsMmsObserver = new SmsMmsContentObserver();
	private MyCallListener customPhoneListener;
	private BluetoothLeService mBluetoothLeService;
	private TelephonyManager tm;

	private Timer timer1;

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	private static int gmailCount = 0;
	private static int outlookcount = 0;
	private static int qqmailCount = 0;
	private static int androidEmailCount = 0;

	private static int androidCalCount = 0;
	private static int gCalCount = 0;

	private static int qqLiteCount = 0;
	private static int qqCount = 0;
	private static int facebCount = 0;
	private static int twitterCount = 0;
	private static int lineCount = 0;
	private static int whatAppCount = 0;
	private static int weixiCount = 0;
	private static int instCount = 0;
	private static int skype1Count = 0;
	private static int skype2Count = 0;

	private void refreshMsgCount() {
		mailMsgCount = gmailCount + outlookcount + qqmailCount
				+ androidEmailCount;
		calMsgCount = androidCalCount + gCalCount;
		socMsgCount = qqLiteCount + qqCount + facebCount + twitterCount
				+ lineCount + whatAppCount + weixiCount + skype1Count
				+ skype2Count + instCount;
	}

	private static String smsTime, smsText, CallingName, callingNO, smsNO,
			smsName;

	private boolean isAlphaNum(String str) {
		boolean ret = false;
		if (str == null) {
			ret = false;
		} else {
			Pattern p = Pattern.compile("^[À-ſ\u0000-\u007fA-Z0-9a-z\\s]+$");
			Matcher m = p.matcher(str);
			ret = m.matches();
		}
		return ret;
	}

	private void getPhoneStatus() {

		try {
			isEnableCall = (Boolean) ConfigHelper.getSharePref(
					getApplicationContext(), "setting", "NOTI_CALLSW_ITEM_KEY",
					4) ? 1 : 0;
			isEnableMiscall = (Boolean) ConfigHelper.getSharePref(
					getApplicationContext(), "setting",
					"NOTI_MISCALLSW_ITEM_KEY", 4) ? 1 : 0;
			isEnablesms = (Boolean) ConfigHelper.getSharePref(
					getApplicationContext(), "setting", "NOTI_SMSSW_ITEM_KEY",
					4) ? 1 : 0;
			Log.d(TAG, "isEnableCall,isEnableMiscall:" + isEnableCall + ","
					+ isEnableMiscall);
		} catch (Exception ex) {
			isEnableMiscall = 1;
			isEnablesms = 1;
			isEnableCall = 1;
		}

	}

	private void parseBytesArray(byte[] readBuf) {

	}

	private int getMajorVer() {
		int iMajorVer = (Integer) ConfigHelper.getSharePref(this,
				"setting", "CURRENT_VER_MAJOR_ITEM", 2);
		return iMajorVer;
	}

	public void sendOrderToDevice(int orderType) {
		if (PublicData.isSynningSportData == true) {
			return;
		}
		Log.d(TAG, "sendrorderData" + orderType);
		byte[] sendData = null;
		if (mBluetoothLeService != null) {

			switch (orderType) {
			case 0:
				if (getMajorVer() < 2) {
					sendData = new byte[] { (byte) 0x6e, (byte) 0x01,
							(byte) 0xb2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
							0, 0, 0, (byte) 0x8f };
					if (gLastName.length() == 0) {
						if (gLastCallNo.equals("00000000000") == false) {
							System.arraycopy(gLastCallNo.getBytes(), 0,
									sendData, 3, gLastCallNo.getBytes().length);
						} else {
							byte[] infoData = "UNKNOWN".getBytes();
							System.arraycopy(infoData, 0, sendData, 3,
									infoData.length);
						}
					} else {
						byte[] infoData;
						if (isAlphaNum(gLastName)) {
							infoData = gLastName.getBytes();
						} else {
							infoData = gLastCallNo.getBytes();
						}
						if (infoData.length < 15) {
							System.arraycopy(infoData, 0, sendData, 3,
									infoData.length);
						} else {
							System.arraycopy(infoData, 0, sendData, 3, 15);
						}
					}
				} else {
					sendData = new byte[56];
					sendData[0] = (byte) 0x6e;
					sendData[1] = (byte) 0x01;
					sendData[2] = (byte) 0xb2;
					sendData[55] = (byte) 0x8f;

					if (gLastName.length() == 0) {
						if (gLastCallNo.equals("00000000000") == false) {
							System.arraycopy(gLastCallNo.getBytes(), 0,
									sendData, 3, gLastCallNo.getBytes().length);
						}
					} else {
						byte[] infoData;
						if (isAlphaNum(gLastName)) {
							infoData = gLastName.getBytes();
						} else {
							infoData = gLastCallNo.getBytes();
						}
						if (infoData.length < 52) {
							System.arraycopy(infoData, 0, sendData, 3,
									infoData.length);
						} else {
							System.arraycopy(infoData, 0, sendData, 3, 52);
						}
					}
				}
				break;
			case 2:
				int missedCalls = ContactUtils
						.UpdateUnAnsweredCalls(getApplicationContext());

				sendData = new byte[] { (byte) 0x6e, (byte) 0x01,
						(byte) 0xb3, (byte) 0x01, (byte) 0x02, (byte) missedCalls,
						(byte) 0x8f };
				break;
			case 5:

				int unreadSms = ContactUtils
						.UpdateUnreadMmsSms(getApplicationContext());
				sendData = new byte[] { (byte) 0x6e, (byte) 0x01,
						(byte) 0xb3, (byte) 0x01, (byte) 0x08, (byte) unreadSms,
						(byte) 0x8f };
				break;
			case 9:
				sendData = new byte[] { (byte) 0x6e, (byte) 0x01,
						(byte) 0xb3, (byte) 0x01, (byte) 0x01,
						(byte) mailMsgCount, (byte) 0x8f };
				break;
			case 10:
				sendData = new byte[] { (byte) 0x6e, (byte) 0x01,
						(byte) 0xb3, (byte) 0x01, (byte) 0x04,
						(byte) calMsgCount, (byte) 0x8f };
				break;
			case 11:
				sendData = new byte[] { (byte) 0x6e, (byte) 0x01,
						(byte) 0xb3, (byte) 0x01, (byte) 0x20,
						(byte) socMsgCount, (byte) 0x8f };
				break;
			case 12:
				sendData = new byte[] { (byte) 0x6e, (byte) 0x01,
						(byte) 0xb3, (byte) 0x02, (byte) 0x40, (byte) 0x00,
						(byte) 0x8f };
				break;
			case 13:
				sendData = syncTimeToDevice();
				break;
			default:
				break;
			}

			if (sendData != null) {
				mBluetoothLeService.sendDataToPedometer(sendData);
				Logger.w(TAG,
						"要发送的命令是=" + NumberUtils.bytes2HexString(sendData));
			}
		}
	}

	public void bindLeService() {
		Intent gattServiceIntent = new Intent(getApplicationContext(),
				BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);

		IntentFilter filter = BluetoothLeService.makeGattUpdateIntentFilter();
		filter.addAction("com.selnorex.new_notification_l11");
		filter.addAction("com.selnorex.del_notification_l11");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mGattUpdateReceiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver, filter);
		}
	}

	private byte[] syncTimeToDevice() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		byte[] ret = new byte[] { (byte) 0x6e, (byte) 0x01, (byte) 0x15,
				(byte) year,
				(byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
				(byte) c.get(Calendar.DAY_OF_MONTH),
				(byte) c.get(Calendar.HOUR_OF_DAY),
				(byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND),
				(byte) 0x8f };

		return ret;
	}

	private void hideCallingICON() {
		try {

			boolean is_callpush = (Boolean) ConfigHelper.getSharePref(
					getApplicationContext(), "setting", "NOTI_CALLSW_ITEM_KEY",
					4);

			if (is_callpush == false) {
				Log.d(TAG, "call notification disable");
				return;
			} else {
				isNeedConnect = true;
				Needresponse = true;
				String mDeviceAddress = (String) ConfigHelper.getSharePref(
						getApplicationContext(), "setting",
						"MAC_KEY", 1);
				BluetoothLeService.NeedSynTime = false;
				setSendIndex(12);// SEND_HIDE_CALL_ICON;
				if (BluetoothLeService.isConnected) {
					Log.d(TAG, "already connected ...");
					sendOrderToDevice(sendOrderIndex);
				} else {
					Log.d(TAG, "need connected ...");
					mBluetoothLeService.connect(mDeviceAddress,
							getApplicationContext(), false);
				}
				return;
			}
		} catch (Exception ex) {

		}
	}

	private String getContactNameByNumber(Context _context, String number)
			throws Exception {
		// 根据电话号码取得联系人姓名
		try {
			Uri personUri = Uri
					.parse("content://com.android.contacts/data/phones/filter/"
							+ number);
			ContentResolver cr = _context.getContentResolver();
			Cursor pCur = cr.query(personUri, new String[] { "display_name" },
					null, null, null);
			if (pCur != null && pCur.moveToFirst()) {
				int nameIndex = 0;
				String name = pCur.getString(nameIndex);
				Log.i(TAG, name);
				if (name != null) {
					pCur.close();
					return name;
				}

			}
			if (pCur != null)
				pCur.close();
			return null;
		} catch (Exception ex) {
			return null;
		}
	}

	private String mDeviceAddress = "";
	private boolean mConnected = false;
	private int orderType = 1;

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService="
					+ mBluetoothLeService);

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			Log.i(TAG, "Service DISCONNECT...");
		}
	};
	private boolean isFirstEntry = true;
	private Msginfo curMsg = new Msginfo();
	private int sendOrderType = 0;

	private boolean Needresponse = true;

	private int isEnablesms = 0;
	private int isEnableCall = 0;
	private int isEnableMiscall = 0;
	private int isEnableemail = 0;
	private int isEnableschedule = 0;
	private int isEnablesocial = 0;

	private boolean isNeedConnect = false;
	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {

			if (PublicData.isSynningSportData == true
					&& SynBlueToothDataService.isInAutoSynMode == false)
				return;
			final String action = intent.getAction();
			byte[] seg = null;
			Logger.i(TAG, "BroadcastReceiver.action=" + action);

			if (("cn.l11.selnorex.pedometer.service.ACTION_GATT_CONNECTED").equals(action)) {
				Log.d(TAG, "Connected......................");
				mConnected = true;
			} else if (("cn.l11.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED")
					.equals(action)) {
				Log.d(TAG, "DisConnected......................");
				mConnected = false;
			} else if (("cn.l11.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED")
					.equals(action)) {
				Log.d(TAG, "DISCOVERD......................");
				Log.d(TAG, "<<<==isNeedConnect:" + isNeedConnect);
				if (isNeedConnect) {
					isNeedConnect = false;
					sendOrderToDevice(sendOrderIndex);
				}
			} else if (("cn.l11.selnorex.pedometer.service.ACTION_DATA_AVAILABLE").equals(action)) {
				if (Needresponse == false) {
					Log.d(TAG, "--Not Need Response");
					return;
				}
				seg = intent
						.getByteArrayExtra("cn.l11.selnorex.pedometer.service.EXTRA_DATA");
				Logger.e(TAG,
						"获取到的数据2：" + NumberUtils.bytes2HexString(seg));
				parseBytesArray(seg);

			} else if (intent.getAction().equals(
					"com.selnorex.new_notification_l11")) {
				String event = intent.getStringExtra("event");
				if (event != null) {
					Log.d("new-test3", "get event :" + event);
					if (event.toLowerCase().contains("com.google.android.gm")) {
						gmailCount++;
						setSendIndex(9);
					} else if (event.contains("com.outlook.Z7")) {
						outlookcount++;
						setSendIndex(9);
					} else if (event.toLowerCase().contains(
							"com.tencent.androidqqmail")) {
						qqmailCount++;
						setSendIndex(9);
					} else if (event.toLowerCase().contains("com.android.email")) {
						androidEmailCount++;
						setSendIndex(9);
					} else if ((event.toLowerCase()
							.contains("com.android.calendar"))
							|| (event.toLowerCase()
									.contains("com.bbk.calendar"))
							|| (event.toLowerCase()
									.contains("com.htc.calendar"))) {
						androidCalCount++;
						setSendIndex(10);
					} else if (event.toLowerCase().contains(
							"com.google.android.calendar")) {
						gCalCount++;
						setSendIndex(10);
					} else if (event.toLowerCase().contains("com.tencent.qqlite")) {
						qqLiteCount++;
						setSendIndex(11);
					} else if (event.toLowerCase().contains("com.tencent.mobileqq")) {
						qqCount++;
						setSendIndex(11);
					} else if ((event.toLowerCase().contains("com.facebook.katana"))
							|| (event.toLowerCase()
									.contains("com.facebook.orca"))) {
						facebCount++;
						setSendIndex(11);
					} else if (event.toLowerCase().contains(
							"com.twitter.android")) {
						twitterCount++;
						setSendIndex(11);
					} else if (event.toLowerCase().contains("com.whatsapp")) {
						whatAppCount++;
						setSendIndex(11);
					} else if (event.toLowerCase().contains("com.tencent.mm")) {
						weixiCount++;
						setSendIndex(11);
					} else if (event.toLowerCase().contains(
							"jp.naver.line.android")) {
						lineCount++;
						setSendIndex(11);
					} else if (event.toLowerCase().contains(
							"com.skype.android.verizon")) {
						skype1Count++;
						setSendIndex(11);
					} else if (event.toLowerCase().contains("com.skype.polaris")
							|| event.toLowerCase().contains("com.skype.rover")) {
						skype2Count++;
						setSendIndex(11);
					} else if (event.toLowerCase().contains(
							"com.instagram.android")) {
						instCount++;
						setSendIndex(11);
					}
					if (sendOrderIndex >= -1) {
						sendOrderType = 3;
						refreshMsgCount();
						Log.d("new-test3", "add noti:  :" + event
								+ ":sendindex :" + sendOrderIndex);
						boolean is_email_on = false, is_soc_on = false, is_cal_on = false;
						try {
							is_email_on = (Boolean) ConfigHelper
									.getSharePref(
											getApplicationContext(),
											"setting",
											"NOTI_EMAILSW_ITEM_KEY",
											4);
							is_soc_on = (Boolean) ConfigHelper.getSharePref(
									getApplicationContext(), "setting",
									"NOTI_SOCSW_ITEM_KEY",
									4);
							is_cal_on = (Boolean) ConfigHelper.getSharePref(
									getApplicationContext(), "setting",
									"NOTI_CALSW_ITEM_KEY",
									4);

						} catch (Exception ex) {

						}

						if ((sendOrderIndex == 9 && is_email_on)
								|| (sendOrderIndex == 10 && is_cal_on)
								|| (sendOrderIndex == 11 && is_soc_on)) {
							isNeedConnect = true;
							Needresponse = true;

							mDeviceAddress = (String) ConfigHelper
									.getSharePref(getApplicationContext(),
											"setting", "MAC_KEY",
											1);
							BluetoothLeService.NeedSynTime = false;
							mDeviceAddress = (String) ConfigHelper
									.getSharePref(getApplicationContext(),
											"setting", "MAC_KEY",
											1);

							if (BluetoothLeService.isConnected) {
								Log.d(TAG, "already connected ...");
								sendOrderToDevice(sendOrderIndex);
							} else if (mBluetoothLeService != null) {
								Log.d(TAG, "need connected ...");
								mBluetoothLeService.connect(mDeviceAddress,
										getApplicationContext(), false);
							}
						}
					}
				}
			} else if (intent.getAction().equals(
					"com.selnorex.del_notification_l11")) {
				String event = intent.getStringExtra("event");
				if (event != null) {
					if (event.toLowerCase().contains("com.google.android.gm")) {
						gmailCount = 0;
					} else if (event.contains("com.outlook.Z7")) {
						outlookcount = 0;
					} else if (event.toLowerCase().contains(
							"com.tencent.androidqqmail")) {
						qqmailCount = 0;
					} else if (event.toLowerCase().contains("com.android.email")) {
						androidEmailCount = 0;
					} else if ((event.toLowerCase()
							.contains("com.android.calendar"))
							|| (event.toLowerCase()
									.contains("com.bbk.calendar"))
							|| (event.toLowerCase()
									.contains("com.htc.calendar"))) {
						androidCalCount = 0;
					} else if (event.toLowerCase().contains(
							"com.google.android.calendar")) {
						gCalCount = 0;
					} else if (event.toLowerCase().contains("com.tencent.qqlite")) {
						qqLiteCount = 0;
					} else if (event.toLowerCase().contains("com.tencent.mobileqq")) {
						qqCount = 0;
					} else if ((event.toLowerCase().contains("com.facebook.katana"))
							|| (event.toLowerCase()
									.contains("com.facebook.orca"))) {
						facebCount = 0;
					} else if (event.toLowerCase().contains(
							"com.twitter.android")) {
						twitterCount = 0;
					} else if (event.toLowerCase().contains("com.whatsapp")) {
						whatAppCount = 0;
					} else if (event.toLowerCase().contains("com.tencent.mm")) {

						weixiCount = 0;
					} else if (event.toLowerCase().contains(
							"jp.naver.line.android")) {
						lineCount = 0;
					} else if (event.toLowerCase().contains(
							"com.skype.android.verizon")) {
						skype1Count = 0;
					} else if (event.toLowerCase().contains("com.skype.polaris")
							|| event.toLowerCase().contains("com.skype.rover")) {
						skype2Count = 0;
					} else if (event.toLowerCase().contains(
							"com.instagram.android")) {
						instCount = 0;
					}
					if (sendOrderIndex >= -1) {
						Log.d("new-test3", "add noti:  :" + event
								+ ":sendindex :" + sendOrderIndex);
						Log.d("new-test3", "remove noti: " + event);
					}
				}
			}

		}
	};
	private Uri SMS_INBOX = Uri.parse("content://sms/inbox");

	class MyCallListener extends PhoneStateListener {

		private String TAG = "MyCallListener";
		private Context context;
		private String lastCallNo;

		public MyCallListener(Context _context) {
			super();
			context = _context;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			if (Math.abs(System.currentTimeMillis() - lastCallstateTimeStamp) < 500)
				Log.d(TAG, "state change interval too fast, Skip...");
			else {
				lastCallstateTimeStamp = System.currentTimeMillis();
				Log.v(TAG, "<<==CallListener call state changed : "
						+ incomingNumber);

				if (PublicData.isSynningSportData == true
						&& SynBlueToothDataService.isInAutoSynMode == false)
					return;

				getPhoneStatus();
				Log.d(TAG, "<<==state:" + state + "  " + lastCallNo);

				if (lastetState == TelephonyManager.CALL_STATE_RINGING
						&& state == TelephonyManager.CALL_STATE_IDLE) {
					String missName = "";
					try {
						missName = getContactNameByNumber(context, lastCallNo);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					if (showDebugToast)
						Toast.makeText(context,
								"：未接号码:" + lastCallNo + "   " + missName, Toast.LENGTH_SHORT)
								.show();
					lastetState = state;
					if (isEnableMiscall == 1) {

						mhander.postDelayed(new Runnable() {
							@Override
							public void run() {
								isNeedConnect = true;
								Needresponse = true;
								mDeviceAddress = (String) ConfigHelper
										.getSharePref(
												getApplicationContext(),
												"setting",
												"MAC_KEY",
												1);
								BluetoothLeService.NeedSynTime = false;
								setSendIndex(2);
								if (BluetoothLeService.isConnected) {
									Log.d(TAG, "already connected ...");
									sendOrderToDevice(sendOrderIndex);
								} else if (mBluetoothLeService != null) {
									Log.d(TAG, "need connected ...");
									mBluetoothLeService.connect(mDeviceAddress,
											getApplicationContext(), false);
								}
							}
						}, 1000);
					}

				}

				lastetState = state;
				switch (state) {

				case TelephonyManager.CALL_STATE_IDLE:
					if (isFirstEntry) {
						isFirstEntry = false;
					} else {
						hideCallingICON();
					}
					Log.d(TAG, "call notification     IDLE");
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					try {
						lastCallNo = incomingNumber;
					} catch (Exception ex) {
						lastCallNo = "00000000000";
					}
					String name = "";
					try {
						name = getContactNameByNumber(context, lastCallNo);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					if (lastCallNo == null
							|| !(lastCallNo.length() > 2 && lastCallNo
									.matches("[0-9]+"))) {
						lastCallNo = "00000000000";
					}
					if (lastCallNo != null && lastCallNo.length() > 2) {
						boolean is_callpush = (Boolean) ConfigHelper
								.getSharePref(context, "setting",
										"NOTI_CALLSW_ITEM_KEY",
										4);

						if (is_callpush == false) {
							Log.d(TAG, "call notification disable");
							return;
						}

						Log.d(TAG, "incoming call" + incomingNumber
								+ " , now connect bluetooth device..");
						gLastCallNo = lastCallNo;
						if (name != null && name.length() > 0) {
							gLastName = name;
							Log.d(TAG, "incoming name is " + gLastName);
						} else {
							name = "";
						}

						gLastName = name;
						isNeedConnect = true;
						Needresponse = true;

						String mDeviceAddress = (String) ConfigHelper
								.getSharePref(context, "setting",
										"MAC_KEY",
										1);
						BluetoothLeService.NeedSynTime = false;
						setSendIndex(0);

						if (BluetoothLeService.isConnected) {
							Log.d(TAG, "already connected ...");
							sendOrderToDevice(sendOrderIndex);
						} else if (mBluetoothLeService != null) {
							Log.d(TAG, "need connected ...");
							mBluetoothLeService.connect(mDeviceAddress,
									getApplicationContext(), false);
						}
					}

					Log.d(TAG, "<<==RINGING");
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Log.d(TAG, "call notification    OOFHOK");
					hideCallingICON();
					Log.d(TAG, "<<==OFFHOOK");
					break;
				}

			}
		}
	}

	private Handler mhander = new Handler();

	class Msginfo {
		public String content;
		public String name;
		public String phoneNo;
		public long recvTimeMs;
		public int nameindex = 1;
		public int namePacketCount = 1;
		public int contentindex = 1;
		public int contentPacketCount = 1;
	}

	class UnAnsCall {
		public String name;
		public String callNo;
		public int namePacketCount = 1;
		public int nameIndex = 1;

		public UnAnsCall() {
			name = "";
			callNo = "";
		}
	}

	private long recentSetTime = 0;

	private void setSendIndex(int i) {
		recentSetTime = System.currentTimeMillis();
		sendOrderIndex = i;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "MyNotiPushService  Create.............");
		/* 初始化服务 */
		lastSyncCheckTimeStamp = System.currentTimeMillis() - 40 * 1000;

		getPhoneStatus();
		registerObserver();
		bindLeService();
		unReadsmsNum = ContactUtils.UpdateUnreadMmsSms(getApplicationContext());

		Log.e("", "未读短信===" + unReadsmsNum);

		tm = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
		customPhoneListener = new MyCallListener(this);
		tm.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		initReceiver();

		timer1 = new Timer();
		timer1.schedule(new TimerTask() {
			@Override
			public void run() {
				Calendar cc = Calendar.getInstance();
				int h = cc.get(Calendar.HOUR_OF_DAY);
				int hour = cc.get(Calendar.HOUR);
				int minute = cc.get(Calendar.MINUTE);
				int second = cc.get(Calendar.SECOND);
				if ((minute == 0 || minute == 30) && second == 0) {
					Log.e(TAG, "h:" + h + "/hour:" + hour + "/minute:" + minute
							+ "/second:" + second);
					sendOrderToDevice(13);
				}

				if ((System.currentTimeMillis() - recentSetTime) > 8000)
					sendOrderIndex = NO_RESPOND;

				if (Math.abs(System.currentTimeMillis()
						- BluetoothLeService.lastSendCommandTime) > 60000
						&& Math.abs(System.currentTimeMillis()
								- lastSyncCheckTimeStamp) / 1000 > AUTOSYN_INTERVAL
						&& !PublicData.isSynningSportData) {

					lastSyncCheckTimeStamp = System.currentTimeMillis();
					boolean isAwaysOn = (boolean) ConfigHelper.getSharePref(
							PublicData.appContext2,
							"setting",
							"ALWAYS_ON_KEY", 4);
					String sn = (String) ConfigHelper.getSharePref(
							PublicData.appContext2,
							"setting",
							"CURRENT_BIND_ID_ITEM",
							1);

					boolean isBinded = false;
					if (sn != null && !"".equals(sn)) {
						isBinded = true;
					}
					Log.d(TAG, "isBinded:" + isBinded);
					if (isAwaysOn && isBinded) {
						
						TimeZone tz = TimeZone.getDefault();
						
						Log.d(TAG, "start new SynBlueData Service");
						Intent intent = new Intent(getApplicationContext(),
								SynBlueToothDataService.class);
						Log.d(TAG, "Stop  SynBlueData Service");
						stopService(intent);
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Log.d(TAG, "Start  SynBlueData Service");
						startService(intent);

					} else
						Log.d(TAG, "isBinded:" + isBinded + "  isAwaysOn:"
								+ isAwaysOn);

				}
			}
		}, 1000, 1000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		timer1.cancel();
		unregisterObserver();
		unReceiver();
		unbindService(mServiceConnection);
		tm.listen(customPhoneListener, PhoneStateListener.LISTEN_NONE);
	}

	private void unregisterObserver() {
		getContentResolver().unregisterContentObserver(this.mSmsMmsObserver);
	}

	private void registerObserver() {
		getContentResolver().registerContentObserver(Uri.parse("content://sms"),
				true, this.mSmsMmsObserver);
	}

	private void initReceiver() {
	}

	private void unReceiver() {
		unregisterReceiver(mGattUpdateReceiver);
	}

	public Msginfo getSmsFromPhone() {
		Msginfo info = null;
		ContentResolver cr;
		try {
			info = new Msginfo();

			cr = this.getContentResolver();
			String[] projection = new String[] { "address", "person", "body",
					"date" };
			String where = " type = 1 and read = 0 and  date >  "
					+ (System.currentTimeMillis() - 30 * 1000);
			Cursor cur = cr.query(SMS_INBOX, projection, where, null,
					"date desc");

			if (null == cur) {
				info = null;
				return info;
			}

			// only the newest unread message is taken
			if (cur.moveToNext()) {
				SimpleDateFormat sim = new SimpleDateFormat("yyyyMMddHHmmss");
				String number = cur.getString(cur.getColumnIndex("address"));// 手机号
				String name = "1";

				try {
					name = getContactNameByNumber(getApplicationContext(),
							number);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				String body = cur.getString(cur.getColumnIndex("body"));
				String time = sim.format(new Date(cur.getLong(cur
						.getColumnIndex("date"))));

				info.name = name;
				info.phoneNo = number;
				info.content = body;
				info.recvTimeMs = cur.getLong(cur.getColumnIndex("date"));
				info.contentindex = 1;
				info.nameindex = 1;
				if (name == null)
					info.namePacketCount = 1;
				else if (name.getBytes().length > 57)
					info.namePacketCount = 2;
				else
					info.namePacketCount = 1;

				if (body == null)
					info.contentPacketCount = 1;
				else if (body.getBytes().length > 57)
					info.contentPacketCount = 2;
				else
					info.contentPacketCount = 1;
			} else {
				info = null;
			}
			cur.close();

			return info;

		} catch (Exception ex) {
			return null;
		}

	}

	private class SmsMmsContentObserver extends ContentObserver {
		public SmsMmsContentObserver() {
			super(new Handler());

		}

		@Override
		public void onChange(boolean selfChange) {
			if (PublicData.isSynningSportData == true
					&& SynBlueToothDataService.isInAutoSynMode == false)
				return;
			getPhoneStatus();
			if (isEnablesms != 0) {
				int newSMSCount = ContactUtils
						.UpdateUnreadMmsSms(getApplicationContext());
				if (newSMSCount == unReadsmsNum) {
					return;
				} else {
					if (newSMSCount > 0 && newSMSCount > unReadsmsNum) {
						curMsg = getSmsFromPhone();

						if (showDebugToast)
							Toast.makeText(
									getApplicationContext(),
									"  新短信数：" + newSMSCount + ","
											+ curMsg.content, Toast.LENGTH_LONG).show();
						sendOrderType = 2;
						setSendIndex(5);
						if (mBluetoothLeService != null) {
							isNeedConnect = true;
							Needresponse = true;
							String mDeviceAddress = (String) ConfigHelper
									.getSharePref(getApplicationContext(),
											"setting", "MAC_KEY",
											1);
							BluetoothLeService.NeedSynTime = false;
							if (BluetoothLeService.isConnected) {
								Log.d(TAG, "already connected ...");
								sendOrderToDevice(sendOrderIndex);
							} else {
								Log.d(TAG, "need connected ...");
								BluetoothLeService.NeedSynTime = false;
								mBluetoothLeService.connect(mDeviceAddress,
										getApplicationContext(), false);
							}
						}
					} else if (newSMSCount < unReadsmsNum) {
						if (showDebugToast)
							Toast.makeText(getApplicationContext(),
									"未读短信数：" + newSMSCount, Toast.LENGTH_SHORT)
									.show();
					}
					Log.e(TAG, "------未读短信---" + newSMSCount + ","+ unReadsmsNum);

					unReadsmsNum = newSMSCount;

				}

				super.onChange(selfChange);
			}
		}
	}

}
