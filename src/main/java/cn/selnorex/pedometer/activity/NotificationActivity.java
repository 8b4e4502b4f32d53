/*
 * Lets the user turn seven phone-notification types on or off on a paired band, and pushes each
 * change to the band and then to a server. A checkbox change stores the new value in its is_*_on
 * field and opens a BLE connection through the bound BluetoothLeService. It also posts a delayed
 * timeout. When GATT services are discovered, the receiver sends a command whose byte 3 is the
 * seven-flag bitmask. A success reply starts SetNotiSwRunnable, which uploads the same flags as a
 * digit string. mhander then either saves the flag to preferences or flips the checkbox back.
 * Randomcode and isAlreadyReturn make sure only one outcome per change is acted on.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;

import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.l11.selnorex.pedometer.activity.R;

import java.util.List;
import java.util.Random;

/**
 * A support Fragment whose fields hold the state of one sync at a time; starting a new toggle
 * overwrites the state of any sync still running.
 */
public class NotificationActivity extends Fragment {

	private final String TAG= "NotificationActivity";
	private String mDeviceAddress;
	private boolean mIsBind;
	private BluetoothLeService mBluetoothLeService;
	private BluetoothGattService mGattPedometerService;
	private static final int REQUEST_ENABLE_BT = 1111;

	/**
	 * These flags mirror the checkboxes, and both getNotiSwBytes and getNofiSwstatus read them.
	 * They must therefore hold the new value before the command or the upload is built.
	 */
	private boolean is_call_on=false;
	private boolean is_miscall_on=false;
	private boolean is_sms_on=false;
	private boolean is_email_on=false;
	private boolean is_soc_on=false;
	private boolean is_cal_on=false;
	private boolean is_antilost_on=false;
	private boolean isSetPush = false;
	
	
	/**
	 * mhander acts only on the SynNotiSW_OK and SynNotiSW_TIMEOUT codes; the rest are never sent
	 * in this class.
	 */
	final int SynTimeTypeOK = 4641,SYnTimeTypeError=4642,SYnTimeTIMEOUT=4643,SynPushTypeOK=4644,SynPushTypeERROR=4645,SynNotiSW_TIMEOUT=12838,SynNotiSW_OK=12839;
	/**
	 * Cleared while the handler flips a checkbox back, so that the listener updates the flag but
	 * does not start another sync.
	 */
	private boolean needHandler = true;
	private Boolean isSynTimeFormatSuccess=false,isSynPushData=false;
	private Boolean IsSyning = false;
	/**
	 * Milliseconds (18 s) before an unanswered sync is reported as failed.
	 */
	private static final long MAXSYNTIME = 18000;
	/**
	 * Picks the command built in sendOrderToDevice; 1 is the notification-switch command.
	 */
	private int orderType = 1;
	private int retValue =0;

	/**
	 * 1:call,2:missed_call,3:sms,4:email,5:social,6:calendar,7:antilost
	 */
	private static int curSynType = 0;
	/**
	 * Created in onCreateView on the main thread, so messages posted from the upload thread are
	 * handled on the UI thread.
	 */
	private Handler mhander= null;
	
	private Random rand = null;
	
	/**
	 * Token for the latest posted message. Each new message draws a fresh value, so an earlier
	 * message whose arg1 no longer matches is dropped.
	 */
	private  int Randomcode = 0;

	/**是否需要等待设备端通知*/
	private boolean Needresponse = false;
	private ProgressDialog mProgressDialog = null;
	private AlertDialog.Builder builder = null;
	
	/**
	 * Set by a toggle and cleared on the first services-discovered broadcast, so the command goes
	 * out once per connection.
	 */
	private boolean isNeedConnect = false;

	private CheckBox noti_call_btn;
	private CheckBox noti_missed_btn;
	private CheckBox noti_sms_btn;
	private CheckBox noti_email_btn;
	private CheckBox noti_soc_btn;
	private CheckBox noti_cal_btn;
	private CheckBox noti_anti_btn;


	private ImageButton btn_left1;
	private ImageButton btn_left2;
	private TextView tv_title; // 顶部提示
	private TextView top_title_battery; // 顶部提示
	private TextView top_title_time;//顶部时间
	private View rootView;

	private HttpUtil httpUtil=null;
	
	private ScrollView sv_advanced,sv_timeformat,sv_lengthunits,sv_weightunits,sv_scrollpushView,sv_dateformat;

	private SwitchChangeListener switchListener = new SwitchChangeListener();
	/**
	 * True once a sync has been resolved; it keeps a second OK or timeout message from acting on
	 * the same toggle.
	 */
	private boolean isAlreadyReturn = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "----------->Create_View");
		// The inflated view is kept and reused, so the set-up below runs only the first time the
		// view is created.
		if (rootView == null) {
			rootView = inflater.inflate(
					R.layout.notifications, container, false);
			httpUtil = new HttpUtil(PublicData.appContext2);
			
			curSynType = 0;
			findView(); // 加载控件
			init(); // 初始化
			rand  = new Random(25); //随机参数符

			/* 打开通知访问权限设置 */
			Intent settingsIntent = new  Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
			   
			   // Starts the notification-listener settings screen only if some activity resolves
			   // the action; startActivity would throw if none did.
			   List<ResolveInfo> resolveInfo = getActivity().getPackageManager().queryIntentActivities(settingsIntent,PackageManager.MATCH_DEFAULT_ONLY);
			   if(resolveInfo.size()>0)
			   {
			    startActivity(settingsIntent);
			   }
			
			mhander = new Handler() {
				public void handleMessage(android.os.Message msg) {
					// After onPause has unbound the service, every result message is ignored.
					if(!mIsBind)
						return;
					switch (msg.what) {
					case SynNotiSW_OK:
						// A stale token or an already resolved sync leaves the current state
						// alone.
						if(msg.arg1 != Randomcode || isAlreadyReturn)
							break;
						if (mBluetoothLeService != null) {
							mBluetoothLeService.close();
						}
						isAlreadyReturn = true;
						IsSyning = false;
						isSynTimeFormatSuccess = true;
						closeProgressDiag();
						// Only the switch that started this sync is saved, chosen by curSynType (1
						// call … 7 anti-lost).
						switch (curSynType) {
						case 1:
							ConfigHelper.setSharePref(getActivity(), "setting", "NOTI_CALLSW_ITEM_KEY",
									is_call_on);
							break;
						case 2:
							ConfigHelper.setSharePref(getActivity(), "setting", "NOTI_MISCALLSW_ITEM_KEY",
									is_miscall_on);
							break;
						case 3:
							ConfigHelper.setSharePref(getActivity(), "setting", "NOTI_SMSSW_ITEM_KEY",
									is_sms_on);
							break;
						case 4:
							ConfigHelper.setSharePref(getActivity(), "setting", "NOTI_EMAILSW_ITEM_KEY",
									is_email_on);
							break;
						case 5:
							ConfigHelper.setSharePref(getActivity(), "setting", "NOTI_SOCSW_ITEM_KEY",
									is_soc_on);
							break;
						case 6:
							ConfigHelper.setSharePref(getActivity(), "setting", "NOTI_CALSW_ITEM_KEY",
									is_cal_on);
							break;
						case 7:
							ConfigHelper.setSharePref(getActivity(), "setting", "NOTI_ANTILOST_SW_ITEM_KEY",
									is_antilost_on);
							break;

						}
						builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.tips);
						builder.setMessage(R.string.success);
						builder.setPositiveButton(getString(android.R.string.ok), null);
						builder.show();
						break;
					case SynNotiSW_TIMEOUT:
						if(msg.arg1 != Randomcode || isAlreadyReturn)
							break;
						isAlreadyReturn = true;
						IsSyning = false;
						isSynTimeFormatSuccess = false;
						closeProgressDiag();	
						// 设置失败，恢复开关原来的状态
						switch (curSynType) {
						case 1:
							// setChecked triggers SwitchChangeListener, which first sets the
							// matching is_*_on field back to its old value. Only after that does
							// it see needHandler false and return. getNotiSwBytes below therefore
							// builds the restored state.
							needHandler = false;
							// Inverts the box, undoing the user's change.
							noti_call_btn.setChecked(!noti_call_btn.isChecked()?true:false);
							needHandler = true;
							break;
						case 2:
							needHandler = false;
							noti_missed_btn.setChecked(!noti_missed_btn.isChecked()?true:false);
							needHandler = true;
							break;
						case 3:
							needHandler = false;
							noti_sms_btn.setChecked(!noti_sms_btn.isChecked()?true:false);
							needHandler = true;
							break;
						case 4:
							needHandler = false;
							noti_email_btn.setChecked(!noti_email_btn.isChecked()?true:false);
							needHandler = true;
							break;
						case 5:
							needHandler = false;
							noti_soc_btn.setChecked(!noti_soc_btn.isChecked()?true:false);
							needHandler = true;
							break;
						case 6:
							needHandler = false;
							noti_cal_btn.setChecked(!noti_cal_btn.isChecked()?true:false);
							needHandler = true;
							break;
						case 7:
							needHandler = false;
							noti_anti_btn.setChecked(!noti_anti_btn.isChecked()?true:false);
							needHandler = true;
							break;

						
						}
						// arg2 1: the band took the new state before the upload failed, so it gets
						// the old state back on the open connection. Otherwise the connection
						// opened for the request is closed.
						if (mBluetoothLeService != null) {
							if (msg.arg2 == 1)
								mBluetoothLeService.sendDataToPedometer(getNotiSwBytes());
							else
								mBluetoothLeService.close();
						}
						builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.tips);
						builder.setMessage(R.string.setting_failed);
						builder.setPositiveButton(getString(android.R.string.ok), null);
						builder.show();
						break;
					}

				}
			};
			// The band's address is read again on every toggle, so this value is only the starting
			// one.
			this.mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting",
					"MAC_KEY", 1); // 获取手机绑定的蓝牙设备地址
			
			setListeners();
		}
		return rootView;
		}

	 /** 找页面控件 */
	 
	private void findView() {
		

		tv_title = (TextView) rootView.findViewById(android.support.v4.R.id.title);
		
		top_title_time = (TextView) rootView.findViewById(R.id.top_title_time);
		top_title_battery = (TextView) rootView.findViewById(R.id.top_title_battery);
		btn_left1 = (ImageButton) rootView.findViewById(R.id.btn_left1);
		btn_left2 = (ImageButton) rootView.findViewById(R.id.btn_left2);


		noti_missed_btn = (CheckBox) rootView
				.findViewById(R.id.noti_missed_btn);
		noti_call_btn = (CheckBox) rootView.findViewById(R.id.noti_call_btn);
		// The SMS checkbox uses the layout id btn_sleepsw, and the listener's switch matches that
		// same id.
		noti_sms_btn = (CheckBox)  rootView.findViewById(R.id.btn_sleepsw);
		noti_email_btn = (CheckBox)  rootView.findViewById(R.id.noti_email_btn);
		noti_soc_btn = (CheckBox)  rootView.findViewById(R.id.noti_social_btn);
		noti_cal_btn = (CheckBox)   rootView.findViewById(R.id.noti_cal_btn);
		noti_anti_btn = (CheckBox) rootView.findViewById(R.id.noti_anti_btn);

		
	}

	/**
	 * Loads the saved flags into the checkboxes before any change listener is attached, so these
	 * initial setChecked calls start no sync.
	 */
	private void init() {
		tv_title.setText(getString(R.string.notice_title));
		
		btn_left1.setVisibility(View.VISIBLE);
			btn_left2.setVisibility(View.GONE);

			
			// Preference type code 4 is cast to Boolean here, matching the Boolean values written
			// by the handler on success.
			is_call_on = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting", "NOTI_CALLSW_ITEM_KEY", 4);
			is_miscall_on = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting", "NOTI_MISCALLSW_ITEM_KEY",
						4);
			is_sms_on = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting", "NOTI_SMSSW_ITEM_KEY",
					4);
			is_email_on = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting", "NOTI_EMAILSW_ITEM_KEY",
					4);
			is_soc_on = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting", "NOTI_SOCSW_ITEM_KEY",
					4);
			is_cal_on = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting", "NOTI_CALSW_ITEM_KEY",
					4);
			is_antilost_on = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting", "NOTI_ANTILOST_SW_ITEM_KEY",
					4);
			
			noti_call_btn.setChecked(is_call_on);
			noti_missed_btn.setChecked(is_miscall_on);
			noti_sms_btn.setChecked(is_sms_on);
			noti_email_btn.setChecked(is_email_on);
			noti_soc_btn.setChecked(is_soc_on);
			noti_cal_btn.setChecked(is_cal_on);
			noti_anti_btn.setChecked(is_antilost_on);
			// This attaches the same listener instances that onCreateView attaches again right
			// after init; the setters just replace them.
			setListeners();
			
	}

	
	/************************************************************************
	 * sets the listeners on the back button and the notification checkboxes.
	 ***********************************************************************/
	public void setListeners() {

		btn_left1.setOnClickListener(new ClickListener());
		btn_left2.setOnClickListener(new ClickListener());
		
		noti_call_btn.setOnCheckedChangeListener(switchListener);
		noti_missed_btn.setOnCheckedChangeListener(switchListener);
		noti_sms_btn.setOnCheckedChangeListener(switchListener);
		noti_email_btn.setOnCheckedChangeListener(switchListener);
		noti_soc_btn.setOnCheckedChangeListener(switchListener);
		noti_cal_btn.setOnCheckedChangeListener(switchListener);
		noti_anti_btn.setOnCheckedChangeListener(switchListener);
	}
	
	

	@Override
	public void onStart() {
		Log.d(TAG, "-------->Start");
		super.onStart();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "-------->Pause");
		// Cleared first so that any broadcast still arriving is ignored by mGattUpdateReceiver.
		this.Needresponse = false;
		Log.d(TAG, "--NeedResponse is false");
		// Unbinding and unregistering are guarded by mIsBind so they pair with bindLeService from
		// onResume; unregistering a receiver twice would throw.
		if (mIsBind) { // 未绑定过就没注销
			Log.d(TAG, "STOP bind servcie / unreg recver");
			getActivity().unbindService(mServiceConnection);
			getActivity().unregisterReceiver(mGattUpdateReceiver);
			if (mBluetoothLeService != null) {
				mBluetoothLeService.close();
			}
			mBluetoothLeService = null;
			mIsBind = false;
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {

		Log.d(TAG, "----------->Destroy");
		super.onDestroy();
	}

	@Override
	public void onResume() {
		android.util.Log.d(TAG, "-------->Resume");
		// The service is bound on every resume and released on every pause.
		bindLeService();
		this.closeProgressDiag();
		// Any delayed timeout left from before the pause is neutralised, and any leftover progress
		// dialog is closed.
		isAlreadyReturn = true;
		this.IsSyning = false;
		super.onResume();
	}

	public void btn_return1_clicked(View v) {
		Log.d(TAG, ">>>>>>>>>>>return1");
		getActivity().finish();
		
	}

	/**
	 * Brings back the first back button and hides the second.
	 */
	public void btn_return2_clicked(View v) {
		btn_left1.setVisibility(View.VISIBLE);
		btn_left2.setVisibility(View.GONE);
		
	}

	@Override
	public void onStop() {
		Log.d(TAG, "STOP...................");
		super.onStop();
	}

	/**
	 * @Title: bindLeService
	 * @Description:绑定BLE          
	 * @return void
	 */
	public void bindLeService() {
		// Set before the binding completes. mBluetoothLeService stays null until
		// onServiceConnected, and toggles made before then change only the flag.
		this.mIsBind = true;
		Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
		/**
		 * 与BluetoothLeService绑定 mServiceConnection = 监测 service是否成功连接
		 * */
		getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		/**
		 * 找到BluetoothLeService更新广播 通过Intent传递消息，意图去激活一个广播接收者。
		 * */
		getActivity().registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
	}

	/**
	 * 负责监测BluetoothLeService 么有没有连接成功
	 * */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The binder is cast to BluetoothLeService.LocalBinder, so this works only for the
			// in-process service.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
		}

		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			Log.i(TAG, "DISCONNECT...");
		}
	};

	/*******************************************************************************
	 * 处理蓝牙设备发出的广播消息
	 ******************************************************************************/
	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		// Broadcasts are handled only while a toggle is waiting for the band; Needresponse is set
		// in the listener and cleared in onPause.
		public void onReceive(Context context, Intent intent) {
			/**
			 * 如果不是等待设备响应的广播,丢弃
			 * */
			if (!Needresponse) {
				Log.d(TAG, "--Not Need Response");
				return;
			}

			String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			/**
			 * 处理接收到广播消息 	
			 * */
			if ("cn.l11.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
				Log.d(TAG, "Connected......................");
			} else if ("cn.l11.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.d(TAG, "DisConnected......................");
			} else if ("cn.l11.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.d(TAG, "DISCOVERD......................");
				Log.d(TAG, "<<<==isNeedConnect:" + isNeedConnect);
				// Only a discovery that follows a toggle sends the command; a later rediscovery on
				// the same connection does not resend it.
				if (isNeedConnect) {
					isNeedConnect = false;
					retValue = 0;
					Log.d(TAG, "<<<==orderType:" + orderType);
					sendOrderToDevice(orderType);
				}

			} else if ("cn.l11.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
				byte[] receiveBytes = intent
						.getByteArrayExtra("cn.l11.selnorex.pedometer.service.EXTRA_DATA");
				Logger.e(TAG, "获取到的数据2："
						+ NumberUtils.bytes2HexString(receiveBytes));
				parseBytesArray(receiveBytes);
			}
		}
	};

	/**  发送命令给手环*/
	private void sendOrderToDevice(int orderType) {
		// Nothing is sent while the service is not connected; the delayed timeout then reports
		// failure.
		if (mBluetoothLeService != null) {
			byte[] value = null;
			switch (orderType) {
			case 1: // 设置通知开关
				value = getNotiSwBytes();
				break;
			}

			mBluetoothLeService.sendDataToPedometer(value);
			Logger.w(TAG, "要发送的命令是="
					+ NumberUtils.bytes2HexString(value));
		}

	}
	/**
	 * Byte 3 of the fixed frame is replaced with one bit per switch: call 0x01, missed 0x02, SMS
	 * 0x04, email 0x08, social 0x10, calendar 0x20, anti-lost 0x40. With call and SMS on, byte 3
	 * becomes 0x01|0x04 = 0x05; with all seven on, 0x7F.
	 */
	private byte[] getNotiSwBytes() {
		byte[] returnbytes = { 110, 1, (byte) 180, 0x41, 0, 0, 0, (byte) 0x8f };
		Log.d(TAG, "getNOtiBytes  original data :"+is_call_on+is_miscall_on+is_sms_on+is_email_on+
				is_soc_on+is_cal_on+is_antilost_on);
		byte setting_key=0;
		if(is_call_on)
			setting_key |= 0x01;
		if(is_miscall_on)
			setting_key |= 0x02;
		if(is_sms_on)
			setting_key |= 0x04;
		if(is_email_on)
			setting_key |= 0x08;
		if(is_soc_on)
			setting_key |= 0x10;
		if(is_cal_on)
			setting_key |= 0x20;
		if(is_antilost_on)
			setting_key |= 0x40;
		returnbytes[3] = setting_key;
		return returnbytes;
	}

	/** 解析蓝牙传递过来的数据 */
	private void parseBytesArray(byte[] receiveBytes) {

		// Only a 6-byte reply starting with 110 is examined. Any other reply is ignored and the
		// pending timeout decides the outcome.
		if (receiveBytes.length == 6 && receiveBytes[0] == 110) // 校验手环应答格式
		{
			if (receiveBytes[1] == 0x01) {
				// The matched fields are those of the reply to the notification-switch command;
				// any other reply is ignored.
				if (receiveBytes[2] == 0x01 && receiveBytes[3] == (byte) 0xB4) { // 通知开关设置的应答
					if (receiveBytes[4] == 0x00) { // 0:成功
						// The upload runs on its own thread because Android forbids network calls
						// on the main thread.
						new Thread(this.SetNotiSwRunnable).start();
					}else{
						
						// A non-zero status is reported at once as a failure. arg2 stays 0, so the
						// handler closes the connection instead of resending.
						Message msg = Message.obtain();
						// Drawing a new token also invalidates the delayed timeout posted by the
						// listener.
						this.Randomcode = rand.nextInt(10000);
						msg.what = SynNotiSW_TIMEOUT;
						msg.arg1 = this.Randomcode;
						mhander.sendMessage(msg);
					}
					
					
				}

			}
		}
	}
	/**
	 * Runs on a worker thread after the band accepts the change. It posts userId, watchId and the
	 * seven-digit status, then tells mhander the result.
	 */
	Runnable SetNotiSwRunnable = new Runnable() {
		
		@Override
		public void run() {
			Log.d(TAG, "--Set NotiSwRunable---");
			PropertiesUtil pu = new  PropertiesUtil();
			pu.initResRawPropFile(getActivity(), R.raw.server);
			String reqURL = pu.getPropsObj().getProperty("server.set_notisw",
					"http://server.example/api/sport-info/target/");
			Log.d(TAG,"请求地址："+reqURL);
			
			String userId = (String) ConfigHelper.getCommonSharePref(getActivity(),
					"setting", "CURRENT_USERID_ITEM", 1);
			String watchId = ConfigHelper.GetBind_DN(getActivity());
			String status = this.getNofiSwstatus();
			String params = "userId=" + userId +"&watchId="+watchId
					+"&status="+status;
			Log.d(TAG,"请求Params："+params);
			String method = "POST";
			// httpReq returns the status code; the response body is read from httpUtil's
			// httpResponseResult field right after.
			int resultCode = httpUtil.httpReq(method, reqURL, params);
			String responseResult = httpUtil.httpResponseResult;			
			HttpResDataService httpResDataService = new HttpResDataService(getActivity());
			try {
				/**
				 * 解析返回结果
				 */
				int result = httpResDataService.commonParse(resultCode, responseResult, "200");
				Log.i(TAG, "------------->>>:" + result);
				switch (result) {
				case 0:// 请求成功
					Log.d(TAG, "upload setnoti successful  !  " + responseResult);
					Message msg = Message.obtain();
					Randomcode = rand.nextInt(10000);
					msg.what = SynNotiSW_OK;
					msg.arg1 = Randomcode;
					mhander.sendMessage(msg);
															
					// Returning here skips the failure message below; any other result or
					// exception falls through to it.
					return;
				}

			} catch (Exception e) {
				
			}
			Message msg = Message.obtain();
			Randomcode = rand.nextInt(10000);
			msg.what = SynNotiSW_TIMEOUT;
			msg.arg1 = Randomcode;
			// arg2 = 1 tells the handler that the band already holds the new state, so the
			// restored flags are sent back to it.
			msg.arg2 = 1;
			mhander.sendMessage(msg);
			return;
	
			
		}

		// One digit per switch, in the same order as the bitmask bits from 0x01 upward. With call
		// and SMS on the result is "1010000".
		private String getNofiSwstatus() {
			StringBuilder substatus = new StringBuilder();
			if(is_call_on)
				substatus.append("1");
			else
				substatus.append("0");
			if(is_miscall_on)
				substatus.append("1");
			else
				substatus.append("0");
			if(is_sms_on)
				substatus.append("1");
			else
				substatus.append("0");
			if(is_email_on)
				substatus.append("1");
			else
				substatus.append("0");
			if(is_soc_on)
				substatus.append("1");
			else
				substatus.append("0");
			if(is_cal_on)
				substatus.append("1");
			else
				substatus.append("0");
			if(is_antilost_on)
				substatus.append("1");
			else 
				substatus.append("0");
			return substatus.toString();
		}
	};
	
	
	/**
	 * 响应请求结果 single选项按钮改变监听器
	 * */
	private class SwitchChangeListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Log.d(TAG, "on checked.." + isChecked);
			switch (buttonView.getId()) {
			case R.id.btn_sleepsw:
				curSynType = 3;
				if (isChecked)
					is_sms_on = true;
				else
					is_sms_on = false;
				
				break;
			case R.id.noti_call_btn:
				curSynType = 1;
				if (isChecked)
					is_call_on = true;
				else
					is_call_on = false;
				break;
			case R.id.noti_missed_btn:
				curSynType =2;
				if (isChecked)
					is_miscall_on = true;
				else
					is_miscall_on = false;
				break;
			case R.id.noti_email_btn:
				curSynType =4;
				if (isChecked)
					is_email_on = true;
				else
					is_email_on = false;
				break;
			case R.id.noti_social_btn:
				curSynType = 5;
				if (isChecked)
					is_soc_on = true;
				else
				 is_soc_on = false;
					break;
			case R.id.noti_cal_btn:
				curSynType = 6;
				if(isChecked)
					is_cal_on = true;
				else
					is_cal_on = false;
				break;
			case R.id.noti_anti_btn:
				curSynType = 7;
				if(isChecked)
					is_antilost_on = true;
				else
					is_antilost_on = false;
				
				break;
			}
			
			// With no connected service, or during a programmatic revert, only the flag changes
			// and nothing is sent.
			if(mBluetoothLeService!=null){
				if(!needHandler){
					Log.d(TAG, "No need deal with this..");
					return;
				}

					showProgressDiag(getActivity().getString(R.string.loading));
					
					orderType = 1;
					Needresponse = true;
					// Together with Needresponse, this makes the next services-discovered
					// broadcast send the command.
					isNeedConnect = true;
					isAlreadyReturn = false;
				    mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting",
				    "MAC_KEY", 1);
                    BluetoothLeService.NeedSynTime = false;
					// The connection is opened here, but the command is sent only later, when the
					// services-discovered broadcast arrives.
					mBluetoothLeService.connect(mDeviceAddress, getActivity(),true);
					// This timeout fires after MAXSYNTIME unless a newer token replaces it first.
					// arg2 is 0, so a timeout closes the connection.
					Randomcode = rand.nextInt(10000);
					Message msg = Message.obtain();
					msg.arg1 = Randomcode;
					msg.what = SynNotiSW_TIMEOUT;
					mhander.sendMessageDelayed(msg, MAXSYNTIME);
			
			}
			
		}
	}
		
	class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// btn_left1 returns to MainActivity with dateType "settings_item_key", then finishes
			// the host activity with a slide animation.
			switch (v.getId()) {
			
			case R.id.btn_left1:
				Log.d(TAG, "---------onclick return1");
				
				Intent mIntent = new Intent(getActivity(), MainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("dateType", "settings_item_key");
				mIntent.putExtras(bundle);
				getActivity().startActivity(mIntent);
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
				
				
				break;

			case R.id.btn_left2:
				btn_left1.setVisibility(View.VISIBLE);
				btn_left2.setVisibility(View.GONE);
				tv_title.setText(getString(R.string.advanced_setting1));
				sv_advanced.setVisibility(View.VISIBLE);
				sv_timeformat.setVisibility(View.GONE);
				sv_lengthunits.setVisibility(View.GONE);
				sv_weightunits.setVisibility(View.GONE);
				sv_scrollpushView.setVisibility(View.GONE);
				sv_dateformat.setVisibility(View.GONE);
				
				break;

			}
			
		}
		

	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "ONActivityReslutrequestcode:" + requestCode);
		// RESULT_CANCELED means the user declined to turn on Bluetooth.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			Toast.makeText(getActivity(), R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	/*
	 * 关闭ProgressDialog 对话框
	 */
	private void closeProgressDiag() {
		// The dialog is only dismissed, not released, so showProgressDiag can show the same
		// instance again.
		if (this.mProgressDialog != null)
			this.mProgressDialog.dismiss();
	}

	/*
	 * 显示ProgressDialog进度条对话框
	 */
	private void showProgressDiag(String msg) {
		// The dialog is created once and re-shown after that. It stays cancellable with the back
		// button, but a touch outside it does not close it.
		if (mProgressDialog == null)
			mProgressDialog = ProgressDialog.show(getActivity(), null, msg, true, true);
		else
			mProgressDialog.show();
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

}
