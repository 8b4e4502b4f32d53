/*
 * Pairs a pedometer over Bluetooth LE. It scans for nearby devices whose names start with a fixed
 * prefix and lists up to four. When one is tapped, it connects through BluetoothLeService and runs
 * a fixed chain of device commands. Replies arrive as service broadcasts in mGattUpdateReceiver
 * and pass to parseBytesArray, which reads the serial, hardware and firmware versions and answers
 * each acknowledgement by sending the next order; orderType tracks the step. Server calls run on
 * background threads and report through mHandler, which shows the outcome dialogs and screen
 * states. Timeouts are delayed handler messages tagged with randomCode, and flags such as
 * Needresponse, AlreadyReturn and NotReConnect decide which late events still act.
 */
package cn.selnorex.pedometer.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;

import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.DBService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.l11.selnorex.pedometer.activity.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;


public class DeviceSearchingActivity extends Activity {


	private static final String TAG="DeviceSearchingActivity";
	/**
	 * Set to true once the server confirms the binding. After that, the Next button opens
	 * MainActivity instead of scanning, BINDTIMEOUT no longer shows the failure state, and the
	 * handler's default branch stays silent.
	 */
	private boolean IsFindDevice=false;
	private ProgressDialog mProgressDialog=null;
	private Button btn_next=null;
	private boolean DisMissH1=false;
	
	private DBService dbService;
	private BluetoothHeadset mBluetoothHeadset;
	private BluetoothLeService mBluetoothLeService;
	private String mDeviceAddress;
	
	private TextView tv_tip=null;
	private TextView tv_result=null;
	private TextView tv_info=null;
	private ImageView img_result=null;
	private FrameLayout layout_devlist;
	private ImageView imageview_pedometer=null;
	private TextView tv_dev1=null;
	private TextView tv_dev2=null;
	private TextView tv_dev3=null;
	private TextView tv_dev4=null;
	
	private BluetoothGattService mGattPedometerService;
	/**
	 * Serial text read from the device's 24-byte reply. It is sent as watchId in each server
	 * request, stored as CURRENT_BIND_ID_ITEM on success, and reset to empty before each new
	 * connection attempt.
	 */
	private String Sn="";
	private String hardWareVersion="";
	/**
	 * Current step of the device command chain. It picks the frame that sendOrderToDevice builds
	 * and tells parseBytesArray which step an acknowledgement belongs to. Steps up to 8 may
	 * reconnect after a dropped link; 17 and 18 lead to the server registration.
	 */
	private int orderType=0;
	/**
	 * Reset to 0 on each connection or resend and set to 1 after the serial is read or after the
	 * branch in parseBytesArray that tests for 100.
	 */
	private int retValue=0;
	/**
	 * Counts reconnects and resends in the current bind attempt. The disconnect and timeout paths
	 * both stop retrying once it reaches 50, and a new scan or device tap resets it.
	 */
	private int reconnectCount=0;
	/**
	 * Stays false on a fresh connection, so service discovery starts at order 0. Becomes true
	 * after a dropped link or timeout, so discovery resends the interrupted order instead of
	 * starting over.
	 */
	private boolean reconnectFlag=false;
	/**
	 * Static firmware numbers from the device's 6-byte version reply. ContinueBinding compares
	 * them with the server version, and UploadFwVerRunnable and CheckNewFirmWare format them into
	 * their requests.
	 */
	private static int firmWareMainVersion=0;
	private static int firmWareSubVersion=0;
	/**
	 * Marks that the current attempt already has an outcome: success, a failure dialog, or a
	 * return to this screen through onResume. Pending BINDTIMEOUT and SCANLISTTIMEOUT messages do
	 * nothing while it is true.
	 */
	private boolean AlreadyReturn=false;
	/**
	 * While this is false, parseBytesArray drops every device reply. It is raised just before each
	 * connect and cleared when an attempt ends or a key is pressed in the bind progress dialog.
	 */
	private boolean Needresponse=false;
	
	/**
	 * Devices in on-screen order. Entry i backs row tv_dev(i+1), so only the first four can be
	 * picked; the click listener checks the size before indexing.
	 */
	private List<BluetoothDevice> deviceList=new ArrayList<BluetoothDevice>();
	/**
	 * Message codes for mHandler. They differ from the -4 to 3 codes that the server runnables
	 * post, so those codes fall through to the handler's default branch.
	 */
	private static final int BindingSuccess=2819,Alreadybinding_FAIL=2820,
								SameTypeBinding_FAIL=2821,NetWorkError=2822,BINDTIMEOUT=2823,SCANLISTTIMEOUT=2824;
	private static final int ContinueBinding=2839;
	private BluetoothAdapter mBluetoothAdapter;
	private boolean mScanning;
	private Handler mHandler;
	/**
	 * After this 10-second window, SCANLISTTIMEOUT stops the LE scan and leaves the found devices
	 * listed for selection.
	 */
	private static final long SCAN_DEVLIST_PERIOD = 10 * 1000;
	
	/**
	 * True from bindLeService until onDestroy. While it is false, handleMessage skips all of its
	 * cases, so results that arrive after the screen is destroyed touch no views.
	 */
	private boolean mIsBind=false;
	
	private Random rand;
	/**
	 * Token for the current scan or bind attempt, drawn fresh for each one. A timeout message acts
	 * only if its arg1 still equals this value. For example, a scan draws 4312 and posts
	 * SCANLISTTIMEOUT with 4312; tapping a device then draws a new code, so that scan timeout does
	 * nothing when it arrives.
	 */
	private int randomCode;
	
	private static final int REQUEST_ENABLE_BT = 2111;
	
	private boolean mConnected = false;
	/**
	 * True while a connection is being made for the command chain. The services-discovered
	 * broadcast sends an order only when this is set, and clears it so a repeated discovery does
	 * not restart the chain.
	 */
	private boolean isNeedConnect=false;
	private HttpUtil mHttpUtil=null;
	private static final int SHOW_UPDATE_RETRUN=59876;
	/**
	 * Set when the firmware check lets binding go on. The next service discovery then starts at
	 * order 2 instead of 0 and clears the flag.
	 */
	private boolean CanContinueBind=false;
	/**
	 * Set after the serial is read, just before the link is closed on purpose. The resulting
	 * disconnect or timeout broadcast then does not trigger a reconnect.
	 */
	private boolean NotReConnect=false;
	/**
	 * Newest firmware version from the server, as "major.minor". CheckNewFirmWare fills it, and it
	 * stays empty when the reply lacks a version.
	 */
	private String serverFWVer="";
	/**
	 * Set to 1 while scanning and 2 after a device is tapped. Each timeout message checks it, so a
	 * scan timeout cannot end a bind attempt and a bind timeout cannot end a scan.
	 */
	private int curBindStep=0;
	
    /**
     * A bind attempt that has not finished within 60 seconds is stopped by BINDTIMEOUT.
     */
    private static final long BIND_PERIOD = 60 * 1000;
    /**
     * Makes the first onResume start a scan on its own; onResume clears it, so later resumes do
     * not scan.
     */
    private boolean isFirstCreate=false;
    /**
     * Cleared when the firmware update screen is opened. Any later version check then lets binding
     * continue whatever the versions are.
     */
    public boolean is_showupdatefirm=true;
    /**
     * Set from the hardware version reply; CheckNewFirmWare uses it to pick the device type in its
     * query.
     */
    public boolean isOnePointFour=false;
    public boolean isOnePointSix=false;

    
   	/**
   	 * The binding completes asynchronously, so mBluetoothLeService stays null until
   	 * onServiceConnected runs. That is why most uses test it for null. onServiceDisconnected
   	 * leaves the reference unchanged.
   	 */
   	private final ServiceConnection mServiceConnection = new ServiceConnection() {

   		@Override
   		public void onServiceConnected(ComponentName componentName, IBinder service) {
   			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
   					.getService();
   			
   			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService="
   					+ mBluetoothLeService);

   		}

   		@Override
   		public void onServiceDisconnected(ComponentName componentName) {
   			
   		}
   	};
    
	/**
	 * Binds BluetoothLeService, creating it if needed, and registers for its GATT broadcasts.
	 * onDestroy undoes both, but only while mIsBind is set, so the flag must be raised here
	 * together with the calls.
	 */
	public void bindLeService() {
		mIsBind=true;
		Intent gattServiceIntent = new Intent(DeviceSearchingActivity.this, BluetoothLeService.class);
	    bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	    registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
	}	
	   
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.device_searching_view);	  
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    dbService=new DBService(this);

	    // Moves the service's static lastSendCommandTime 30 seconds past the current time before
	    // the service is bound.
	    BluetoothLeService.lastSendCommandTime=System.currentTimeMillis()+30*1*1000;
	    
	    bindLeService();
	    
	    // Source of the per-attempt tokens kept in randomCode.
	    rand=new Random(65);
	    
	    initView();
	    mHttpUtil=new HttpUtil(this);
        // Tells onResume, which runs next in the lifecycle, to start the first scan automatically.
        isFirstCreate=true;
        
	    final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();	        
        
        Needresponse=false; 
        // Created on the UI thread in onCreate, so it runs there. Background runnables post server
        // results here, and delayed messages implement the scan and bind timeouts, so all dialogs
        // and view changes happen on the UI thread.
        mHandler = new Handler() {  
            @Override  
            public void handleMessage(Message msg) {  
            	if(mIsBind){
            		switch (msg.what) {
            		case BINDTIMEOUT:
            			
            			// Acts only when the token matches, the attempt has no outcome yet, and
            			// the screen is on the bind step. It stops the scan, closes the progress
            			// dialog, and shows the failure state unless a binding has already
            			// succeeded.
            			if((randomCode==msg.arg1)&&!AlreadyReturn&&curBindStep==2
            					){
            				Needresponse=false;
            				mScanning=false;
            		        mBluetoothAdapter.stopLeScan(mLeScanCallback);
            				closeProgressDiag();	
            		        if(!IsFindDevice){            		    
            		        	Set_DisplayStatus(2);	
            		        }
            			}
            			break;
            			
           		case SCANLISTTIMEOUT:
            			
            			// Ends the scan window quietly. The listed devices stay selectable because
            			// the list is not cleared here.
            			if((randomCode==msg.arg1)&&!AlreadyReturn&&curBindStep==1){
            				Needresponse=false;
            				mScanning=false;
            		        mBluetoothAdapter.stopLeScan(mLeScanCallback);
            				closeProgressDiag();
            			}
            			break;
            			
           		// Posted by CheckNewFirmWare after the server version check. serverFWVer is split
           		// at the dot; an empty or one-part version leaves both server numbers at 0, which
           		// any device version passes.
           		case ContinueBinding:
           			Log.i(TAG, "Continue Bind......................");
           			int serverFWMainVer=0,serverFWsubVer=0;
           			String[] verlist=serverFWVer.split("\\.");
    				if (verlist != null && verlist.length > 1) {
    					serverFWMainVer = Integer.parseInt(verlist[0].trim());
    					serverFWsubVer = Integer.parseInt(verlist[1].trim());
    				}			    		
    				
           			// Binding continues when the device version is not older than the server's, or
           			// when the update screen was already shown. By precedence, this reads as
           			// (major ≥ and (minor ≥ or major >)) or not showing updates. For server
           			// "1.12": device 1.10 gives 1≥1 but 10<12 and 1>1 is false, so the update
           			// screen opens; device 2.0 gives 2>1, so binding continues.
           			if(firmWareMainVersion >= serverFWMainVer
    					&& (firmWareSubVersion >= serverFWsubVer||firmWareMainVersion>serverFWMainVer) || !is_showupdatefirm) {
           				CanContinueBind=true;
	           			orderType=2;  
	        			isNeedConnect=true;
	        			NotReConnect=false;	
	        			
	        			// Reconnects to the chosen device with CanContinueBind set, so the
	        			// services-discovered broadcast sends order 2 next. Time sync stays off
	        			// for this connection.
	        			if(mBluetoothLeService!=null){
	        				BluetoothLeService.NeedSynTime = false;
	        				Needresponse=true;	 
	        				BluetoothLeService.SendTimeOut=true;
	        				mBluetoothLeService.connect(mDeviceAddress,DeviceSearchingActivity.this,true);
	        				
	        			}	        							
    				}else{				    					
    					// UpdateFirmware is started for a result; onActivityResult resumes binding
    					// only when it comes back cancelled.
    					Log.d(TAG, "now show  update Page..");
    					is_showupdatefirm = false;
    					Intent intent = new Intent(DeviceSearchingActivity.this,UpdateFirmware.class);
    					startActivityForResult(intent,SHOW_UPDATE_RETRUN);
    				}
           			break;
           			
            		// Posted by BindRunnable when the server accepts the binding. The link is
            		// closed first, and the firmware version upload starts while Sn and the
            		// version fields still hold this device's values.
            		case BindingSuccess:
            			if(mBluetoothLeService!=null){
                    		mBluetoothLeService.close();	
                    	}
            			new Thread(UploadFwVerRunnable).start();

			            	
			            	Needresponse=false;
		            		AlreadyReturn=true;	
		            		mScanning=false;
							Log.i(TAG, "bindok......................");
							closeProgressDiag();
							// The chosen device's address and serial are stored only here, after
							// the server has accepted the binding.
							ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", "MAC_KEY", mDeviceAddress);
							ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", "CURRENT_BIND_ID_ITEM", Sn);									

							PublicData.BindingPedometer=true;
							// Both bounds of the delete range are today's yyyy-MM-dd date, so only
							// today's cached sports rows are removed.
							SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
							Calendar cal1=Calendar.getInstance();
							String curDay=sdf.format(cal1.getTime());
							dbService.delSportsCacheData(curDay, curDay);
							Log.d(TAG, "bind  delete today data :"+curDay);
							
			            	IsFindDevice=true;
							dbService.deleteRemindNotesTableData();
					    	
			            	DisMissH1=true;

							Set_DisplayStatus(1);
						   
            			break;
            			
            		// Posted with server code 0 from CheckBindRunnable or 7782 from BindRunnable.
            		// msg.obj holds the OTHER_BINDEMAIL_ITEM preference and is only logged; the
            		// dialog shows the device serial instead.
            		case Alreadybinding_FAIL:
            			
            			if(mBluetoothLeService!=null){
                    		mBluetoothLeService.close();	
                    	}
            			AlreadyReturn=true;
            			Needresponse=false;
			            Log.d(TAG, (String)msg.obj);
			            DisMissH1=true;	
						closeProgressDiag();

			            AlertDialog.Builder ad = new AlertDialog.Builder(DeviceSearchingActivity.this);
			            ad.setMessage(
			            		getString(R.string.ZefitAlreadyBind)
			            		+Sn
					);		    		
					ad.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,int which) {
									
								}
								
					});
					
					// Builds a support email and hands it to a chooser. The recipient comes from
					// the server properties, or from a second fixed address when
					// PublicData.currentLang ends with "ja", and it is used for both To and CC.
					// The body lists serial, OS version, free space, Bluetooth state, account and
					// time zone.
					ad.setPositiveButton(R.string.contactsupport,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,
										int which) {
									
										PropertiesUtil pu=new PropertiesUtil();
										pu.initResRawPropFile(DeviceSearchingActivity.this, R.raw.server);
										Properties props=pu.getPropsObj();
										String sEmail=props.getProperty("server.support.email", "support@company.example");
										Locale locale = getResources().getConfiguration().locale;
										String language = PublicData.currentLang;					
										Log.e(TAG, "language=======" + language);
										if(language.endsWith("ja")){
											sEmail="support_japan@company.example";	
										}
										Log.d(TAG, "sEmail======="+sEmail);
										String[] email={sEmail};	
										// This local shadows the field, so the mail shows the
										// stored CURRENT_BIND_ID_ITEM value rather than the serial
										// just read from the device.
										String Sn=(String) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "CURRENT_BIND_ID_ITEM", 1);
										
										long sdCardInfo=0;
										String state=Environment.getExternalStorageState();
										// Free space stays 0 unless external storage is mounted;
										// otherwise it is block size times available blocks, in
										// bytes.
										if(Environment.MEDIA_MOUNTED.equals(state)){
											File sdcardDir=Environment.getExternalStorageDirectory();
											StatFs sf=new StatFs(sdcardDir.getPath());
											long bSize=sf.getBlockSize();
											long blockCount=sf.getBlockCount();
											long availBlocks=sf.getAvailableBlocks();
											sdCardInfo=bSize * availBlocks;
										}	
										
										boolean isSupported = DeviceSearchingActivity.this.getPackageManager()
											    .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
										boolean isPowered=BluetoothAdapter.getDefaultAdapter().isEnabled();
										
										
											// Matching device accounts are only printed to
											// standard output; the Account line of the mail uses
											// CURRENT_EMAIL_ITEM instead.
											Pattern emailPattern = Patterns.EMAIL_ADDRESS;
											Account[] accounts = AccountManager.get(DeviceSearchingActivity.this).getAccounts();
											 for (Account account : accounts) {  
										        if (emailPattern.matcher(account.name).matches()) {
										            String accountName = account.name;
										            String accountType = account.type;
										            System.out.println("name:"+accountName+"\ntype:"+accountType);
										        }  
										    }
										
										String account = (String) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting",
												"CURRENT_EMAIL_ITEM", 1);
										
										String content="";
										content+="\n\n";
										content+="\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\n";
										content+="D/N......"+Sn+"\n";
										content+="System Name......Android OS\n";
										content+="System Version......"+Build.VERSION.RELEASE+"\n";
										// Converts bytes to MB with one decimal. For 1,500,000,000
										// bytes, integer division by 1024 gives 1464843; float
										// division by 1024 gives about 1430.51; rounding 14305.1
										// and dividing by 10 gives 1430.5.
										content+="Free Space......"+(Math.round(((float)(sdCardInfo/1024)/1024)*10)/10.0)+"MB\n";
										content+="Bluetooth Supported......"+(isSupported?"YES":"No")+"\n";
										content+="Bluetooth Powered......"+(isPowered?"YES":"No")+"\n";
										content+="Background sync......No\n";
										content+="Account......"+account+"\n";
										content+="Time Zone......"+TimeZone.getDefault().getID();
										
										// getRawOffset excludes daylight saving and is turned into
										// seconds here; the hour part is truncated toward zero.
										// For example, +19800 s gives "(GMT+5)offset 19800", and
										// −18000 s gives "(GMT-5)offset -18000", where the minus
										// sign comes from the number itself.
										int offset=TimeZone.getDefault().getRawOffset()/1000;
										content+="(GMT"+(offset>=0?"+":"")+(offset/60/60)+")offset "+offset+"\n";
										content+="\n\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\nError Logs";
										
										final Intent intent = new Intent(Intent.ACTION_SEND); 
										intent.setType("application/octet-stream"); 
										intent.putExtra(Intent.EXTRA_EMAIL, email); 
										intent.putExtra(Intent.EXTRA_CC, email); 								
										intent.putExtra(Intent.EXTRA_SUBJECT, "[ZeCircle Android APP] Help request"); 
										intent.putExtra(Intent.EXTRA_TEXT, content); 
										
										startActivity(Intent.createChooser(intent, "")); 
										
									}
					});
					ad.setTitle(DeviceSearchingActivity.this.getString(R.string.app_name));
					ad.setIcon(R.drawable.ic_launcher);
					ad.show();
			    			            
			            Set_DisplayStatus(2);
			            
            			break;
            		// Posted by BindRunnable for server code 7795. It closes the link, ends the
            		// attempt and shows the failure state under the dialog.
            		case SameTypeBinding_FAIL:
            			
            			if(mBluetoothLeService!=null){
                    		mBluetoothLeService.close();	
                    	}
            			AlreadyReturn=true;
		        		closeProgressDiag();
		        		Needresponse=false;
	   
		        		DialogUtil.commonDialog(DeviceSearchingActivity.this, getString(R.string.app_name), getString(R.string.NotAllowSameTypeBind));
				    	
		        		Set_DisplayStatus(2);
		        	
            			break;
            		// Every server failure code from the runnables (-4 to -1, 2 and 3) matches no
            		// case and ends here with the generic dialog. A failed firmware upload after
            		// binding has already succeeded (IsFindDevice) shows nothing.
            		default:
            			if(IsFindDevice)
            				break;
            			if(mBluetoothLeService!=null){
                    		mBluetoothLeService.close();	
                    	}
            			AlreadyReturn=true;
			            Needresponse=false;
			            closeProgressDiag();
			            Log.d(TAG, (String)msg.obj);
			      		
			            DialogUtil.commonDialog(DeviceSearchingActivity.this, getString(R.string.app_name), "Server not respond");
			    	
			        	
                        break;  
                        
            		}
                }
            } 
        };  
	   
	}
	
	/**
	 * Only the firmware update screen's result is handled. A cancelled result repeats the
	 * reconnect from ContinueBinding; any other result leaves the chain stopped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.i(TAG, "requestCode=" + requestCode + " resultCode=" + resultCode);
		switch (requestCode) {
		case SHOW_UPDATE_RETRUN:
			if (resultCode == RESULT_CANCELED) {
				Log.d(TAG, "now show  Confirm Page..");
				CanContinueBind=true;
				orderType=2;  
				isNeedConnect=true;
				NotReConnect=false;	
				if(mBluetoothLeService!=null){ 
					BluetoothLeService.NeedSynTime = false;
					Needresponse=true;	 
					BluetoothLeService.SendTimeOut=true;
					mBluetoothLeService.connect(mDeviceAddress,DeviceSearchingActivity.this,true);
					
				}
			}
			break;

		}
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
		
	}
	
	@Override
    protected void onDestroy() {
		// mIsBind is checked so that unbinding and unregistering run only once. Clearing it makes
		// handleMessage ignore results that background threads post after this point.
		if(mIsBind){	    
			unbindService(mServiceConnection);
			unregisterReceiver(mGattUpdateReceiver);
			
			if(mBluetoothLeService!=null){
				mBluetoothLeService.close(); 
			}
			mBluetoothLeService=null;
			mIsBind=false;
		}  
	    
	    super.onDestroy();
    }
	
	/**
	 * LE scan results arrive off the UI thread. The work moves to the UI thread because it updates
	 * the rows and deviceList, which the click listener reads there.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
	        new BluetoothAdapter.LeScanCallback() {
	    
		@SuppressLint("NewApi")
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
					
			DeviceSearchingActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Logger.i(TAG, "device.getUuids="+device.getUuids());
					Logger.i(TAG, "device.getdevice="+device.getName());
					// Keeps only devices whose names are longer than 8 characters and whose first
					// 8 letters match a fixed prefix, ignoring case; devices with null names are
					// skipped.
					if(device.getName()!=null&&device.getName().length()>8&&
						"ZeCircle".toUpperCase().equals(device.getName().toUpperCase().subSequence(0, 8)
					)){
						Logger.d(TAG,">>>>>>>>>>>>3333");
						
						// contains relies on BluetoothDevice.equals, which compares addresses, so
						// repeated advertisements add a device once. The new list size picks the
						// row: the first device fills tv_dev1 and the fourth fills tv_dev4. A
						// fifth is stored but gets no row.
						if(!deviceList.contains(device)){
							Log.d(TAG, "find a dev: "+device.getAddress());
							deviceList.add(device);
							switch(deviceList.size()){
								case 0: 
									tv_dev1.setText("");
									tv_dev2.setText("");
									tv_dev3.setText("");
									tv_dev4.setText("");
									break;
								case 1: 
									tv_dev1.setText(device.getName());
									break;
								case 2: 
									tv_dev2.setText(device.getName());
									break;
								case 3: 
									tv_dev3.setText(device.getName());
									break;
								case 4: 
									tv_dev4.setText(device.getName());
									break;
							}	
						}
						
						
				    	Log.d(TAG, "find a device:"+mDeviceAddress);
					}    
				}
				
			});
			
		}
	};
	
	   /**
	    * Builds the time frame from the phone clock at call time. Indexes 3 to 9 replace the
	    * template values, and the other bytes are kept. The year is written low byte first: 2025
	    * is 0x07E9, so index 3 gets 0xE9 and index 4 gets 0x07. Calendar.MONTH counts from 0,
	    * hence the +1.
	    */
	   private byte[] SynTimeToZefit(){
		   byte[] bytes={(byte) 0x6e,0x01,0x15,(byte) 0xe0,0x07,0x09,0x0d,0x0a,0x00,0x00,(byte) 0x8F};
		   Calendar calendar = Calendar.getInstance();

			int year = calendar.get(Calendar.YEAR);

			byte yearByte1 = (byte) year;
			byte yearByte2 = (byte) (year >> 8);

			byte month = (byte) (calendar.get(Calendar.MONTH) + 1);
			byte day = (byte) (calendar.get(Calendar.DAY_OF_MONTH));
			byte hour24 = (byte) calendar.get(Calendar.HOUR_OF_DAY);
			byte minute = (byte) calendar.get(Calendar.MINUTE);
			byte second = (byte) calendar.get(Calendar.SECOND);
			
			bytes[3]=yearByte1;
			bytes[4]=yearByte2;
			bytes[5]=month;
			bytes[6]=day;
			bytes[7]=hour24;
			bytes[8]=minute;
			bytes[9]=second;
			
		   return bytes;
	   }
	   	 
	   private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				Logger.i(TAG, "BroadcastReceiver.action="+action);
				// Only a flag is kept on connect; the chain starts from the services-discovered
				// broadcast.
				if ("cn.l11.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
					mConnected = true;
					
				} else if ("cn.l11.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED"
						.equals(action)) {
					mConnected = false; 
					Log.d(TAG, "disconcted  ordertype:"+orderType+"reconnectcount:"+reconnectCount+"  CanContinueBind:"+CanContinueBind);
					// Reconnects only during steps up to 8, at most 50 times per attempt. It stops
					// once the serial has been read, because that link is closed on purpose.
					// Orders -1 to 1 reconnect without time sync, and later orders ask the service
					// to sync time.
					if(orderType<=8&&reconnectCount<50){
						if(NotReConnect){
							Log.d(TAG, "Not allow reconnect");
							return;			
						}
						Log.d(TAG, ">>reconnect... ordertype:"+orderType);
						reconnectFlag=true;
						isNeedConnect=true;
						retValue=0;
						reconnectCount++;
						if(orderType<=1){
							BluetoothLeService.NeedSynTime=false;
						}else{
							BluetoothLeService.NeedSynTime=true;
						}
						Needresponse=true;	
						BluetoothLeService.SendTimeOut=true;
						mBluetoothLeService.connect(mDeviceAddress,DeviceSearchingActivity.this,true);
					}					
				} else if("cn.l11.selnorex.pedometer.service.ACTION_GATT_TIMEOUT"
                        .equals(action)){
					// A timeout resends the current order on the existing link instead of
					// reconnecting, under the same 50-try limit and NotReConnect guard.
					Log.d(TAG, "Bluetooth TIMEOUT .....");	
					if(orderType<=8&&reconnectCount<50){
						if(NotReConnect){
							Log.d(TAG, "Not allow reconnect");
							return;			
						}
						Log.d(TAG, ">>reconnect... ordertype:"+orderType);
						reconnectFlag=true;
						isNeedConnect=true;
						retValue=0;
						reconnectCount++;
						sendOrderToDevice(orderType);
					}
				} else if ("cn.l11.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)){
					// Picks the first order on a new link: 2 after the firmware check allowed
					// binding, 0 on a fresh connection, or the unchanged orderType after a
					// reconnect so the interrupted step is sent again.
					if(mBluetoothLeService!=null){
						BluetoothLeService.SendTimeOut=true;
					} 
					Log.d(TAG, "DISOVERD:"+reconnectFlag+"ordertype:"+orderType+" isNeedConnect:"+isNeedConnect);
					if(isNeedConnect){
						isNeedConnect=false;
						NotReConnect=false;		
						retValue=0;
						Log.d(TAG, "reflag:"+reconnectFlag+"ordertype:"+orderType);
						
						if(CanContinueBind){
							orderType=2;
							CanContinueBind=false;
						}else if(reconnectFlag==false){
							orderType=0;
						}						
						
						sendOrderToDevice(orderType);	

					}
				} else if ("cn.l11.selnorex.pedometer.service.ACTION_DATA_AVAILABLE"
						.equals(action)) { 
					
					// Raw reply frame from the service; parseBytesArray ignores a null extra.
					byte bytes[] = intent.getByteArrayExtra("cn.l11.selnorex.pedometer.service.EXTRA_DATA");
					Logger.e(TAG, "获取到的数据2：" + NumberUtils.bytes2HexString(bytes));
					
					parseBytesArray(bytes);
					
				}
			}
		};
		
	   // Each order type is one step of the binding sequence; the device's answer triggers the next step.
	   private void sendOrderToDevice(int orderType) {
			// Sends nothing until the service is bound. The frame goes out after the switch, so
			// every case only has to build bytes.
			if (mBluetoothLeService != null) {
				
				byte[] bytes = null;
				switch (orderType) {
						
					case -1:
						bytes = new byte[]{(byte)0x6e,0x01,0x03,0x02,(byte)0x8F};
						break;
						
					case 0:
						bytes = new byte[]{(byte)0x6e,0x01,0x03,0x03,(byte)0x8F};
						break;
						
					case 1:
						bytes = new byte[]{(byte)0x6e,0x01,0x04,0x01,(byte)0x8F};
						break;
						
					// Sending personal data also moves the screen to state 3, which closes the
					// progress dialog and hides the Next button until the device acknowledges.
					case 2:
						bytes = GetSynPerSonData();
						Set_DisplayStatus(3); 
						break;
						
					case 3:
						bytes = SynTimeToZefit();						
						break;
						
					case 4:
						bytes = CleanReminds();
						break;
						
					case 5:
						bytes = SetDisPlayUnit();
						break;
						
					case 6: {
						// Clamps the step goal: 0 or below becomes 7000 and above 99000 becomes
						// 99999. For example, 99500 is sent as 99999 and 12000 unchanged.
						int step = (Integer) ConfigHelper.getSharePref(this, "setting", "total_target_steps_key", 2);
						if (step > 99000) {
							step = 99999;
						} else if (step <= 0) {
							step = 7000;
						}
						bytes = TabGoalsActivity.GetStepsBytes(step);
						break;
					}
						
					case 7: {
						// Clamps the calorie goal: 0 or below becomes 350 and above 5000 becomes
						// 5000.
						int cals = (Integer) ConfigHelper.getSharePref(this, "setting", "total_target_calories_key", 2);
						if (cals <= 0) {
							cals = 350;
						} else if (cals > 5000) {
							cals = 5000;
						}
						bytes = TabGoalsActivity.GetCalorieBytes(cals);
						break;
					}
						
					case 8: {
						// The distance goal is clamped to 1..500, with 5 used when it is unset or
						// below 1, and then sent in metres.
						int dis = (Integer) ConfigHelper.getSharePref(this, "setting", "total_target_distance_key", 2);
						if (dis <= 0) {
							dis = 5;
						} else if (dis > 500) {
							dis = 500;
						}
						String unit = (String) ConfigHelper.getSharePref(this, "setting", "heightunit", 1);
						// Unit "0" treats the goal as miles, so 5 becomes 8046.72 and is truncated
						// to 8046; any other unit treats it as kilometres, so 5 becomes 5000.
						double meters = dis * 1609.344;
						if (unit.equals("0")) {
							bytes = TabGoalsActivity.GetDistanceBytes((int) meters);
							break;
						}
						bytes = TabGoalsActivity.GetDistanceBytes(dis * 1000);
						break;
					}
						
					case 9:
						bytes = getNotificationBytes();
						break;
						
					case 16:
						bytes = getAutoSleepTimeBytes();
						break;
						
					case 17:
						bytes=getAntiActivityBytes();
						break;						
					default:
						break;
	
				}
				
				mBluetoothLeService.sendDataToPedometer(bytes);
				
				Logger.w(TAG, "要发送的命令是="
						+ NumberUtils.bytes2HexString(bytes));
	
			} 
		}

	   
	   /**
	    * Reads the inactivity settings from PublicData.appContext2 rather than this activity.
	    * Interval, start and end are clamped before building the frame.
	    */
	   private byte[] getAntiActivityBytes(){
		   boolean isInactivitySwON = (Boolean) ConfigHelper
					.getSharePref(PublicData.appContext2, "setting",
							"INACTIVITY_SW_KEY", 4);

			int inactivity_interval = (Integer) ConfigHelper.getSharePref(
					PublicData.appContext2, "setting", "INACTIVITY_INTERVAL_KEY",
					2);
			// The interval is raised to at least 30; start and end below 1 default to 600 and
			// 1200.
			if (inactivity_interval < 30) {
				inactivity_interval = 30;
			}

			int inactivity_start = (Integer) ConfigHelper.getSharePref(
					PublicData.appContext2, "setting", "INACTIVITY_START_KEY", 2);
			if (inactivity_start < 1) {
				inactivity_start = 600;
			}

			int inactivity_end = (Integer) ConfigHelper.getSharePref(
					PublicData.appContext2, "setting", "INACTIVITY_END_KEY", 2);
			if (inactivity_end < 1) {
				inactivity_end = 1200;
			}

			String inactivity_weeks = (String) ConfigHelper.getSharePref(
					PublicData.appContext2, "setting", "INACTIVITY_WEEKS_KEY",
					1);
			// The weekday string must be exactly 7 characters; anything else, including null,
			// turns every day off.
			if (inactivity_weeks == null || inactivity_weeks.length() != 7) {
				inactivity_weeks = "0000000";
			}

			// Bit i is set when character i is '1', and 0x80 is set when the switch is on. For
			// example, switch on with "1010000" gives 0x80|0x01|0x04 = 0x85.
			byte flags = 0;
			StringBuilder sb = new StringBuilder();

			if (isInactivitySwON)
				flags |= 0x80;

           if(inactivity_weeks.charAt(0)=='1') {
               flags |= 0x01;
               sb.append('1');
           } else
               sb.append('0');

           if(inactivity_weeks.charAt(1)=='1') {
               sb.append('1');
               flags |= 0x02;
           } else
               sb.append('0');

           if(inactivity_weeks.charAt(2)=='1') {
               sb.append('1');
               flags |= 0x04;
           } else
               sb.append('0');

           if(inactivity_weeks.charAt(3)=='1') {
               sb.append('1');
               flags |= 0x08;
           } else
               sb.append('0');

           if(inactivity_weeks.charAt(4)=='1') {
               sb.append('1');
               flags |= 0x10;
           } else
               sb.append('0');

           if(inactivity_weeks.charAt(5)=='1') {
               sb.append('1');
               flags |= 0x20;
           } else
               sb.append('0');

           if(inactivity_weeks.charAt(6)=='1') {
               sb.append('1');
               flags |= 0x40;
           } else
               sb.append('0');

			// Start and end are split into value/60 and value%60: 600 becomes 10,0; 1200 becomes
			// 20,0; 615 becomes 10,15.
			byte[] bytes = new byte[] { (byte) 0x6e,0x01,0x43,0x01,
					flags,(byte) inactivity_interval,
					(byte)(inactivity_start / 60 ),
					(byte)(inactivity_start % 60 ),
					(byte)(inactivity_end / 60 ),
					(byte)(inactivity_end % 60 ),0x64,0x00,(byte) 0x8F};
			return bytes;
			       
	   }
	   
	   /**
	    * Packs seven notification switches into one flag byte, which replaces the template value
	    * at index 3.
	    */
	   private byte[] getNotificationBytes(){
		   byte[] bytes = new byte[]{(byte)0x6e,0x01,(byte)0xB4,0x41,0x00,0x00,0x00,(byte)0x8F};
		   byte flags = 0;
		   boolean is_call_on = (Boolean) ConfigHelper.getSharePref(this, "setting", "NOTI_CALLSW_ITEM_KEY", 4);
		   boolean is_miscall_on = (Boolean) ConfigHelper.getSharePref(this, "setting", "NOTI_MISCALLSW_ITEM_KEY", 4);
		   boolean is_sms_on = (Boolean) ConfigHelper.getSharePref(this, "setting", "NOTI_SMSSW_ITEM_KEY", 4);
		   boolean is_email_on = (Boolean) ConfigHelper.getSharePref(this, "setting", "NOTI_EMAILSW_ITEM_KEY", 4);
		   boolean is_soc_on = (Boolean) ConfigHelper.getSharePref(this, "setting", "NOTI_SOCSW_ITEM_KEY", 4);
		   boolean is_cal_on = (Boolean) ConfigHelper.getSharePref(this, "setting", "NOTI_CALSW_ITEM_KEY", 4);
		   boolean is_antilost_on = (Boolean) ConfigHelper.getSharePref(this, "setting", "NOTI_ANTILOST_SW_ITEM_KEY", 4);
		   Log.d(TAG, "getNOtiBytes  original data :" + is_call_on + is_miscall_on + is_sms_on + is_email_on
				   + is_soc_on + is_cal_on + is_antilost_on);
		   // The call switch uses plain assignment because it is tested first, and the others OR
		   // in their bits. For example, call plus SMS gives 0x05, and all off leaves 0.
		   if (is_call_on)
			   flags = (byte) 0x01;
		   if (is_miscall_on)
			   flags |= 0x02;
		   if (is_sms_on)
			   flags |= 0x04;
		   if (is_email_on)
			   flags |= 0x08;
		   if (is_soc_on)
			   flags |= 0x10;
		   if (is_cal_on)
			   flags |= 0x20;
		   if (is_antilost_on)
			   flags |= 0x40;
		   // Only index 3 receives the flags; indexes 4 to 6 keep the template zeros.
		   bytes[3] = flags;
		   return bytes;
	   }
	   
	   /**
	    * Sends bedtime and wake time as four bytes when auto sleep is on, or four zero bytes when
	    * it is off.
	    */
	   private byte[] getAutoSleepTimeBytes(){
		   int sleep_awakeTimeM = 0;
		   int sleep_bedTimeH;
		   int sleep_bedTimeM;
		   int sleep_awakeTimeH;
		   try {
			   sleep_bedTimeH = (Integer) ConfigHelper.getSharePref(this, "setting", "SLEEP_BEDTIMEH_KEY", 2);
			   sleep_bedTimeM = (Integer) ConfigHelper.getSharePref(this, "setting", "SLEEP_BEDTIMEM_KEY", 2);
			   sleep_awakeTimeH = (Integer) ConfigHelper.getSharePref(this, "setting", "SLEEP_AWAKETIMEH_KEY", 2);
			   sleep_awakeTimeM = (Integer) ConfigHelper.getSharePref(this, "setting", "SLEEP_AWAKETIMEM_KEY", 2);
		   } catch (Exception e) {
			   // If reading any time preference throws, the times fall back to 23:00 to 07:00; the
			   // wake minute keeps its initial 0.
			   sleep_bedTimeH = 23;
			   sleep_bedTimeM = 0;
			   sleep_awakeTimeH = 7;
		   }
		   // A negative value in any of the four fields also resets all four to 23:00 to 07:00.
		   if (sleep_bedTimeH < 0 || sleep_bedTimeM < 0 || sleep_awakeTimeH < 0 || sleep_awakeTimeM < 0) {
			   sleep_bedTimeH = 23;
			   sleep_bedTimeM = 0;
			   sleep_awakeTimeH = 7;
			   sleep_awakeTimeM = 0;
		   }
		   boolean isAutoSleep = (Boolean) ConfigHelper.getSharePref(this, "setting", "AUTOSLEEP_SW_ITEM_KEY", 4);
		   byte[] bytes;
		   if (isAutoSleep) {
			   bytes = new byte[]{(byte)0x6e,0x01,0x36,(byte) sleep_bedTimeH,(byte) sleep_bedTimeM,
					   (byte) sleep_awakeTimeH,(byte) sleep_awakeTimeM,(byte)0x8F};
		   } else {
			   bytes = new byte[]{(byte)0x6e,0x01,0x36,0x00,0x00,0x00,0x00,(byte)0x8F};
		   }
		   return bytes;
	   }
	   
	   /**
	    * Maps time_format to three switches: the number picks the 12- or 24-hour clock, "_d" adds
	    * the date and "_b" the battery.
	    */
	   private byte[] SetDisPlayUnit(){
		   boolean is24H = false;
		   boolean isShowDate = false;
		   boolean isShowBattery = false;
		   String time_format = (String) ConfigHelper.getSharePref(this, "setting", "time_format_key", 1);
		   int dateType = (Integer) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "DATE_TYPE_ITEM_KEY", 2);
		   Log.d(TAG, "test 2 Time Type:" + dateType + "time_format:" + time_format);
		   // A missing format falls back to "24" and also forces dateType 0. An unrecognised
		   // string keeps the initial values: 12-hour, no date, no battery.
		   if (time_format == null || "".equals(time_format)) {
			   time_format = "24";
			   dateType = 0;
		   }
		   if ("12".equals(time_format)) {
			   is24H = false;
			   isShowDate = false;
			   isShowBattery = false;
		   } else if ("24".equals(time_format)) {
			   is24H = true;
			   isShowDate = false;
			   isShowBattery = false;
		   } else if ("24_d".equals(time_format)) {
			   is24H = true;
			   isShowDate = true;
			   isShowBattery = false;
		   } else if ("24_d_b".equals(time_format)) {
			   is24H = true;
			   isShowDate = true;
			   isShowBattery = true;
		   } else if ("12_d".equals(time_format)) {
			   is24H = false;
			   isShowDate = true;
			   isShowBattery = false;
		   } else if ("12_d_b".equals(time_format)) {
			   is24H = false;
			   isShowDate = true;
			   isShowBattery = true;
		   }
		   // The frame itself is built by AdvancedActivity.getTimeorderBytes from the three
		   // switches and dateType.
		   byte[] bytes = AdvancedActivity.getTimeorderBytes(this, is24H, isShowDate, isShowBattery, dateType);
		   Log.d(TAG, "now set device Unit : data :" + NumberUtils.binaryToHexString(bytes));
		   return bytes;
	   }
	   
	   /**
	    * Fills the personal-data frame. Index 3 is 0 when SEX_ITEM is true and 1 otherwise; 4–5
	    * hold the birth year, 6 the month, 7 the day, 8 the height, and 9–10 the weight in
	    * hundredths of a kilogram. If anything in the try throws, the frame is returned as filled
	    * so far, so an early parse failure returns the template.
	    */
	   private byte[] GetSynPerSonData(){
		   byte[] bytes = new byte[]{(byte)0x6e,0x01,0x12,0x00,0x07,(byte)0xBA,0x08,0x02,(byte)0xAA,0x1B,0x58,(byte)0x8F};
		   try {
			   boolean IsMal = (Boolean) ConfigHelper.getSharePref(this, "setting", "SEX_ITEM", 4);
			   String S_height = (String) ConfigHelper.getSharePref(this, "setting", "info_height", 1);
			   String S_weight = (String) ConfigHelper.getSharePref(this, "setting", "info_weight", 1);
			   int current_year = (Integer) ConfigHelper.getSharePref(this, "setting", "YEAR_ITEM", 2);
			   int current_month = (Integer) ConfigHelper.getSharePref(this, "setting", "MONTH_ITEM", 2);
			   int current_day = (Integer) ConfigHelper.getSharePref(this, "setting", "DAY_ITEM", 2);
			   // Height and weight are stored as strings and parsed here; a non-numeric value ends
			   // the method through the catch before any byte is written.
			   double d_height = Double.parseDouble(S_height);
			   double d_weight = Double.parseDouble(S_weight);
			   if (IsMal) {
				   bytes[3] = 0;
			   } else {
				   bytes[3] = 1;
			   }
			   String unit = (String) ConfigHelper.getSharePref(this, "setting", "heightunit", 1);
			   // "0" means imperial units: inches and pounds are converted to cm and 1/100 kg
			   if ("0".equals(unit)) {
				   d_height = (int) (2.54 * d_height);
				   d_weight = (int) (0.4535924 * d_weight * 100.0);
			   } else {
				   d_weight = (int) (100.0 * d_weight);
			   }
			   // Clamps weight to 3000..27700. For example, metric 70.5 kg gives 7050; imperial
			   // 150 lb gives 0.4535924×150×100 = 6803.9, truncated to 6803; and 70 in gives
			   // height 177.
			   if (d_weight < 3000.0 || d_weight > 27700.0) {
				   if (d_weight < 3000.0) {
					   d_weight = 3000.0;
				   } else if (d_weight > 27700.0) {
					   d_weight = 27700.0;
				   }
			   }
			   Log.d(TAG, "height is " + d_height + "weight is " + d_weight);
			   ConfigHelper.setSharePref(this, "setting", "SEX_OLD_ITEM", IsMal);
			   ConfigHelper.setSharePref(this, "setting", "HEIGHT_OLD_ITEM", (int) d_height);
			   ConfigHelper.setSharePref(this, "setting", "WEIGHT_OLD_ITEM", d_weight);
			   // Falls back on invalid birth-date parts: year below 1900 becomes 2014, month
			   // outside 1–12 becomes 1, and day outside 1–31 becomes 1. The day is not checked
			   // against the month length.
			   if (current_year < 1900) {
				   current_year = 2014;
			   }
			   if (current_month < 1 || current_month > 12) {
				   current_month = 1;
			   }
			   if (current_day < 1 || current_day > 31) {
				   current_day = 1;
			   }
			   // The year and weight are split with NumberUtils.intToByteArray, taking elements 3
			   // and 2 in that order.
			   bytes[4] = NumberUtils.intToByteArray(current_year)[3];
			   bytes[5] = NumberUtils.intToByteArray(current_year)[2];
			   bytes[6] = (byte) current_month;
			   bytes[7] = (byte) current_day;
			   bytes[8] = (byte) d_height;
			   bytes[9] = NumberUtils.intToByteArray((int) d_weight)[3];
			   bytes[10] = NumberUtils.intToByteArray((int) d_weight)[2];
			   Log.d(TAG, NumberUtils.binaryToHexString(bytes));
		   } catch (Exception e) {
		   }
		   return bytes;
	   }
		
		/**
		 * Fixed frame; its acknowledgement moves the chain to order 5.
		 */
		private byte[] CleanReminds(){
			byte[] bytes= new byte[]{
					(byte) 0x6e, 0x01, 0x21,0x01,(byte) 0x8F
	   				};  
			 			 
			 return bytes;
		 }

		/**
		 * Decides which device reply this is from its length and fixed positions, then acts on it.
		 */
		private void parseBytesArray(byte[] bytes) {
		    if(bytes==null){
		    	return;
		    }
		    // Replies are dropped unless this attempt expects them, and also while the sync
		    // service is in automatic mode.
		    if(!Needresponse||SynBlueToothDataService.isInAutoSynMode){
	        	Log.d(TAG,"not needResponese");
	        	return;
	        }	    
		    
			// A 24-byte frame with 0x04 at index 2 carries the serial as 20 ASCII characters from
			// indexes 3 to 22, padding included. The serial then goes to the server check.
			if (bytes.length == 24 && (bytes[0] == (byte) 0x6e
					&& bytes[2] == (byte) 0x04 && bytes[23] == (byte) 0x8f)) {
				try {
					Sn = new String(Arrays.copyOfRange(bytes, 3, 23),
							"US-ASCII");
					Log.d(TAG, "SN :" + Sn);

					Toast.makeText(DeviceSearchingActivity.this, "D/N:" + Sn,
							Toast.LENGTH_SHORT).show();
					retValue = 1;
					CanContinueBind = false;
					Log.d(TAG, "SN get success ,now check bind....");
					// NotReConnect is raised before the link is closed, so the disconnect
					// broadcast does not reconnect. The server check runs with the link down, and
					// ContinueBinding or onActivityResult reconnects afterwards.
					NotReConnect = true;
					if (mBluetoothLeService != null)
						mBluetoothLeService.close();
					new Thread(CheckBindRunnable).start();

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				

			} else if (bytes.length == 24 && (bytes[0] == (byte) 0x6e
					&& bytes[2] == (byte) 0x08 && bytes[23] == (byte) 0x8f)) {
				
				// A 24-byte frame with 0x08 at index 2 carries the hardware version text.
				try {
					hardWareVersion = new String(
							Arrays.copyOfRange(bytes, 3, 23), "US-ASCII");
					Log.d(TAG, "hardWareVersion :" + hardWareVersion);
					// Only a version containing "1504L11" selects the 1.6 flags; any other
					// version, including "1311L11", selects the 1.4 flags. Order 1 is sent next.
					if (hardWareVersion.indexOf("1504L11") != -1) {
						isOnePointFour = false;
						isOnePointSix = true;
					} else if (hardWareVersion.indexOf("1311L11") != -1) {
						isOnePointFour = true;
						isOnePointSix = false;
					} else {
						isOnePointFour = true;
						isOnePointSix = false;
					}
					orderType = 1;
					sendOrderToDevice(orderType);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

		    }else if (bytes.length == 6 && (bytes[0] == (byte)0x6e&&bytes[2]==(byte) 0x09&&bytes[5]==(byte) 0x8f)) {
		    	// A 6-byte frame with 0x09 at index 2 carries the firmware version. The signed
		    	// bytes are stored as ints in the fields and preferences, and order -1 is sent
		    	// next.
		    	firmWareMainVersion=bytes[3];
				firmWareSubVersion=bytes[4];
				ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", "CURRENT_VER_MAJOR_ITEM",(int) bytes[3]);
				ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", "CURRENT_VER_MINOR_ITEM", (int) bytes[4]);
				orderType = -1;
				sendOrderToDevice(orderType);
		    }else if (bytes.length == 6 && (bytes[0] == (byte)0x6e&&bytes[2]==(byte) 0x01)) {
		    	
				// This 6-byte frame is an acknowledgement. Index 3 names the acknowledged command
				// and index 4 must be 0; for frames built in this class, index 3 equals byte 2 of
				// the sent frame, such as 0x12 for personal data. Each match sends the next order,
				// so the chain runs 2, 3, 4, 5, 6, 7, 8, 9, 16, optionally 17, then the server
				// bind. A nonzero index 4 or an unknown code sends nothing.
				if (retValue == 100) {																					
                	if(!reconnectFlag){
                		orderType = 1;
                	}
                	retValue=1;
					sendOrderToDevice(orderType);
				}else{
					// This code advances to order 4 only while orderType is 3; otherwise the
					// current order is sent again.
					if (bytes[4] == (byte)0x00 && bytes[3] == (byte)0x15) {
						if(orderType== 3){
							orderType = 4; 
							sendOrderToDevice(orderType);
						}else{
							sendOrderToDevice(orderType);
						}
					}else if (bytes[4] == (byte)0x00&&bytes[3]==(byte)0x12) {
						// After personal data is acknowledged, the progress dialog returns, the
						// screen moves to state 4, and the time sync follows.
						if (mProgressDialog == null) {
							mProgressDialog = ProgressDialog
									.show(DeviceSearchingActivity.this, null,
											getString(R.string.loading), true,
											true);
						} else {
							mProgressDialog.show();
						}
						mProgressDialog.setCanceledOnTouchOutside(false);	
						
						Set_DisplayStatus(4);
						orderType = 3;
						sendOrderToDevice(orderType);
					} 
					else if (bytes[4] == (byte)0x00&&bytes[3]==(byte)0xB0) {
						orderType = 1;
						sendOrderToDevice(orderType);
					}
					else if (bytes[4] == (byte)0x00&&bytes[3]==(byte)0x21) {
						orderType = 5;
						sendOrderToDevice(orderType);
					}
					else if (bytes[4] == (byte)0x00&&bytes[3]==(byte)0x34) {
						Log.d(TAG, "unit set successful");
						orderType = 6;
						sendOrderToDevice(orderType);
					}
					else if (bytes[4] == (byte)0x00&&bytes[3]==(byte)0x0D) {
						Log.d(TAG, "step goal set successful");
						orderType = 7;
						sendOrderToDevice(orderType);
					}
					else if (bytes[4] == (byte)0x00&&bytes[3]==(byte)0xa2) {
						if(orderType==7){
		                    Log.d(TAG, "cal goal set successful");
		                    orderType = 8;
		                    sendOrderToDevice(orderType);
						}else{
							Log.d(TAG, "Dis Goal set Successful");
							orderType = 9;
							sendOrderToDevice(orderType);
						}
		
					} else if (bytes[4] == (byte)0x00&&bytes[3]== (byte)0xB4) {
						Log.d(TAG, "Notification  set Successful");
						orderType = 16;
						sendOrderToDevice(orderType);
					}
					else if (bytes[4] == (byte)0x00 && bytes[3] == (byte)0x36) {
						// The auto-sleep acknowledgement ends the device settings when
						// DialogUtil.checkFw204 holds: orderType becomes 18 and the server
						// registration starts at once. Otherwise the inactivity frame, order 17,
						// is sent first.
						Log.d(TAG, "AutoSleepTime set Successful");
						
						Log.d(TAG, "now Proc ServerReg..");
						if (DialogUtil.checkFw204(
								getApplicationContext(), true, false)) 
						{
							orderType = 18;
							Thread thread = new Thread(BindRunnable);
							thread.start();
						} else {
							orderType = 17;
							sendOrderToDevice(orderType);
						}
					}
					else if (bytes[4] == (byte)0x00 && bytes[3] == (byte)0x43) {
						// This raises orderType from 17 to 18, matching the other path, before the
						// server registration thread starts.
						Log.d(TAG, "set AntiActivity Sucessful!");
						orderType++;
						Thread thread = new Thread(BindRunnable);
						thread.start();
					}		
				}    			
    		}
		}
	   
		/**
		 * Looks up the views, shows the selection state with an empty list, and attaches one click
		 * listener to all four device rows.
		 */
		private void initView(){
			TextView tv_title=(TextView) findViewById(R.id.title);	             
	        tv_title.setText(R.string.app_name);
	        
	        IsFindDevice=false;
	
	        btn_next=(Button)findViewById(R.id.btn_next);		
	        layout_devlist=(FrameLayout)findViewById(R.id.layout_devlist);
	        tv_tip=(TextView) findViewById(R.id.tv_tip);
	        tv_result=(TextView) findViewById(R.id.tv_result);
	        tv_info=(TextView) findViewById(R.id.tv_info);
	        img_result=(ImageView)findViewById(R.id.imgResult);
	        imageview_pedometer=(ImageView)findViewById(R.id.imageview_pedometer);
	        tv_dev1=(TextView)findViewById(R.id.tv_devlist_1);
	        tv_dev2=(TextView)findViewById(R.id.tv_devlist_2);
	        tv_dev3=(TextView)findViewById(R.id.tv_devlist_3);
	        tv_dev4=(TextView)findViewById(R.id.tv_devlist_4);
	        
	        
	        Set_DisplayStatus(0);
	        
	        tv_dev1.setOnClickListener(deviceClickListener);
	        tv_dev2.setOnClickListener(deviceClickListener);
	        tv_dev3.setOnClickListener(deviceClickListener);
	        tv_dev4.setOnClickListener(deviceClickListener);
		}
		
		/**
		 * Removes the selection mark from all four rows before a new row is marked or a new scan
		 * starts.
		 */
		private void clean_selectState()
		{
			tv_dev1.setCompoundDrawables(null, null, null, null);			
			tv_dev2.setCompoundDrawables(null, null, null, null);
			tv_dev3.setCompoundDrawables(null, null, null, null);
			tv_dev4.setCompoundDrawables(null, null, null, null);
		}
		 
		/**
		 * Screen states. 0 is device selection and empties the list; 1 is success; 2 is failure; 3
		 * is the device prompt, which closes the progress dialog and hides the Next button; 4
		 * looks like 0 but keeps the listed devices.
		 */
		private void Set_DisplayStatus(int Atype)
		{
			switch(Atype)
			{
				case 0: btn_next.setText(R.string.again);
				        tv_tip.setVisibility(View.VISIBLE);
				        tv_tip.setText(R.string.binding_select_devices);
				        tv_result.setVisibility(View.GONE);
				        img_result.setVisibility(View.GONE);
				        imageview_pedometer.setImageResource(R.drawable.bind_select_image);
				        imageview_pedometer.setVisibility(View.VISIBLE);
				        tv_info.setVisibility(View.GONE);
				        layout_devlist.setVisibility(View.VISIBLE);
				        btn_next.setVisibility(View.VISIBLE);
				        
				        cleanDeviceList();
					    break;
				case 1: btn_next.setText(R.string.next);
				        tv_tip.setVisibility(View.GONE);
				        tv_result.setVisibility(View.VISIBLE);
				        tv_result.setText(R.string.SuccessfulSetUp);
				        imageview_pedometer.setVisibility(View.GONE);
				        img_result.setImageResource(R.drawable.pair_ok);
				        img_result.setVisibility(View.VISIBLE);
				        tv_info.setVisibility(View.GONE);
				        layout_devlist.setVisibility(View.GONE);
				        btn_next.setVisibility(View.VISIBLE);
					    break;
				case 2: btn_next.setText(R.string.again);
				        tv_tip.setVisibility(View.GONE);
				        tv_result.setVisibility(View.VISIBLE);
				        tv_result.setText(R.string.SetUpFailed);
				        imageview_pedometer.setVisibility(View.GONE);
				        img_result.setImageResource(R.drawable.pair_error);
				        img_result.setVisibility(View.VISIBLE);
				        tv_info.setVisibility(View.GONE);
				        layout_devlist.setVisibility(View.GONE);
				        btn_next.setVisibility(View.VISIBLE);
					    break;
				case 3:
					    closeProgressDiag();
					    tv_tip.setText(getString(R.string.binding_pairrequest));
				        tv_tip.setVisibility(View.VISIBLE);
				        imageview_pedometer.setImageResource(R.drawable.confirm_binding);
				        imageview_pedometer.setVisibility(View.VISIBLE);
				        img_result.setVisibility(View.GONE);
				        tv_info.setText(R.string.binding_acceptpair);
				        tv_info.setVisibility(View.VISIBLE);
				        layout_devlist.setVisibility(View.GONE);
				        btn_next.setVisibility(View.GONE);  
				        break;
				case 4:
					btn_next.setText(R.string.again);
			        tv_tip.setVisibility(View.VISIBLE);
			        tv_tip.setText(R.string.binding_select_devices);
			        tv_result.setVisibility(View.GONE);
			        img_result.setVisibility(View.GONE);
			        imageview_pedometer.setImageResource(R.drawable.bind_select_image);
			        imageview_pedometer.setVisibility(View.VISIBLE);
			        tv_info.setVisibility(View.GONE);
			        layout_devlist.setVisibility(View.VISIBLE);
			        btn_next.setVisibility(View.VISIBLE);
				    break;		        
			}
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The back key goes through the same path as the return button and is consumed.
			if(keyCode == KeyEvent.KEYCODE_BACK){
				btn_return_clicked(null);
				
				return true;
			}
			
			return super.onKeyDown(keyCode, event);
		}
		
		public void btn_return_clicked(View v)
		{
			// While scanning, return only stops the scan, resets the screen and stops reply
			// handling. Otherwise it leaves to TurnOnZefit or SetUpDeviceActivity, depending on
			// whether a pedometer is bound.
			if(mScanning){
				scanLeDevice(false);
                closeProgressDiag();
                Set_DisplayStatus(0);
                
                if(mBluetoothLeService!=null){ 
    				Log.d(TAG, "return click, .Disconnect bluetooth connection...");
    				Needresponse=false;
                	isNeedConnect=false;				                	
                }
			}else{
				Intent mIntent;
				if(!PublicData.BindingPedometer){
					mIntent=new Intent(DeviceSearchingActivity.this,TurnOnZefit.class);
				}else{
					mIntent = new Intent(DeviceSearchingActivity.this,SetUpDeviceActivity.class);
				}
					
				startActivity(mIntent);
				finish();
			}
			
		}	
		
		public void btn_searching_clicked(View v)
		{
			
		}
		
		/**
		 * Requests the headset profile proxy; mProfileListener stores it in mBluetoothHeadset when
		 * it is delivered.
		 */
		private void listBleDev(Context context)

		{
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			mBluetoothAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.HEADSET);
			List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
			for (BluetoothDevice device : devices) {
			}
		}
		
		/**
		 * Starting a scan resets all per-attempt state and the device list, puts known devices
		 * first, posts a new scan timeout, and then starts the LE scan. Stopping only stops the LE
		 * scan and clears mScanning.
		 */
		private void scanLeDevice(final boolean enable) {
			if (enable) {
				curBindStep=1;
				cleanDeviceList();

                
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices(); 
                // The device the service is connected to, or else its last paired device, goes
                // into tv_dev1, so it can be picked before any advertisement arrives.
                if(BluetoothLeService.isConnected&&BluetoothLeService.bluetoothdevice!=null){
                	deviceList.add(BluetoothLeService.bluetoothdevice);
                	tv_dev1.setText(BluetoothLeService.bluetoothdevice.getName());
                }else if(BluetoothLeService.lastpairedble!=null){
                	deviceList.add(BluetoothLeService.lastpairedble);
                	tv_dev1.setText(BluetoothLeService.lastpairedble.getName());
                }          

                if(pairedDevices!=null){
                	for(BluetoothDevice bledev:pairedDevices){  
                		if(bledev.getName()!=null&&bledev.getName().length()>8&&
						"ZeCircle".toUpperCase().equals(bledev.getName().toUpperCase().subSequence(0, 8)
						))
                		{
                			if(!deviceList.contains(bledev)){   
                				Log.d(TAG, "get addr:"+bledev.getAddress()+" 2 addr:"+BluetoothLeService.mDeviceAddress);
                				// A bonded device is listed only when the service is connected and
                				// the device's address equals the service's address. Other bonded
                				// devices appear only if the scan finds them.
                				if(BluetoothLeService.isConnected&&bledev.getAddress().equals(BluetoothLeService.mDeviceAddress)){                				

		                			deviceList.add(bledev);
		                			switch(deviceList.size()){
		                				case 0:	
		                					tv_dev1.setText("");
		                					tv_dev2.setText("");
		                					tv_dev3.setText("");
		                					tv_dev4.setText("");
		                					break;
		                				case 1:	
		                					tv_dev1.setText(bledev.getName());
		                					break;
			        					case 2:
			        						tv_dev2.setText(bledev.getName());
			        						break;
			        					case 3: 
			        						tv_dev3.setText(bledev.getName());
			        						break;
			        					case 4: 
			        						tv_dev4.setText(bledev.getName());
			        						break;			        						
		                			}
                				}
	        					
                			}
                		}       
                		            		
                	}            	
                }          
                
				// A fresh token makes any pending scan or bind timeout from an earlier attempt do
				// nothing.
				randomCode=rand.nextInt(20000);
				AlreadyReturn=false;
				isNeedConnect=false;
				reconnectFlag=false;
				reconnectCount=0;
				orderType=0;
				NotReConnect=false;
				Needresponse=false;
				
				Message msg=Message.obtain();
				msg.arg1=randomCode;
				msg.what=SCANLISTTIMEOUT;			
				mHandler.sendMessageDelayed(msg, SCAN_DEVLIST_PERIOD);				
				
				mScanning = true;
		        mBluetoothAdapter.startLeScan(mLeScanCallback);
			} else {
				mScanning = false;
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			} 
		}  
	       
	    /**
	     * Empties the list and the row texts; selection marks are cleared separately in
	     * clean_selectState.
	     */
	    private void cleanDeviceList(){
	    	deviceList.clear();
	    	tv_dev1.setText("");
	    	tv_dev2.setText("");
	    	tv_dev3.setText("");
	    	tv_dev4.setText("");
	    }
	    
	    /**
	     * Runs on a background thread and asks the server whether Sn is already bound. Server code
	     * 0 posts Alreadybinding_FAIL, 7789 starts the firmware check on another thread, and every
	     * other code is posted as a failure. The response is read from the shared mHttpUtil right
	     * after the call.
	     */
	    Runnable CheckBindRunnable=new Runnable(){

			@Override
			public void run() {
				Log.d(TAG, "---BindRunnable---");
				
				String method="post";
				String url="";
				
				PropertiesUtil pu=new PropertiesUtil();
				pu.initResRawPropFile(DeviceSearchingActivity.this, R.raw.server);
				
				url=pu.getPropsObj().getProperty("server.bind.check", "127.0.0.1");	
				
				Log.d(TAG, "请求地址："+url);
				
				String params="watchId="+Sn;
				
				int httpResult=mHttpUtil.httpReq(method, url, params);

				String JsonAnsStr=mHttpUtil.httpResponseResult;
				
				HttpResDataService resDataService=new HttpResDataService(getApplicationContext());
				int retData=resDataService.commonParse(httpResult,JsonAnsStr,"18");
				Log.i(TAG,"------------->>>:" +retData);					
				switch (retData) {
					case -4:
						mHandler.obtainMessage(-4, "IOException!")
						.sendToTarget();
						break;
					case -3:
						mHandler.obtainMessage(-3, "ParseException!")
								.sendToTarget();
						break;
					case -2:
						mHandler
								.obtainMessage(-2, "ClientProtocolException!")
								.sendToTarget();
						break;
					case -1:
						mHandler.obtainMessage(-1,
								"SERVER IS NOT RESPOND!").sendToTarget();
						break;
					case 0:
						String msg=(String) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting",
								"OTHER_BINDEMAIL_ITEM", 1);
						Log.e(TAG, "msg=>>"+msg);
						mHandler.obtainMessage(Alreadybinding_FAIL, msg).sendToTarget();
						break;					
					case 2:
						mHandler.obtainMessage(2, "ERROR RESPOND INFO!")
								.sendToTarget();
						break;
					case 3:
						mHandler.obtainMessage(3, "JSONException!")
								.sendToTarget();
						break;
					case 7789:
						
						new Thread(CheckNewFirmWare).start();
						break;
					default: 
						mHandler.obtainMessage(-4,"IOException!")
						.sendToTarget();
						break;
					}    
			}    	
	    };
	    
	    /**
	     * Runs after a successful bind. The minor version is padded to two digits, so firmware 1
	     * and 5 is sent as "1.05". Success is only logged; failure codes are posted, but the
	     * handler's default branch ignores them once the binding has succeeded.
	     */
	    Runnable UploadFwVerRunnable=new Runnable(){

			@Override
			public void run() {
				Log.d(TAG, "---UploadFwVerRunnable---");
				
				String method="post";
				String url="";
				
				PropertiesUtil pu=new PropertiesUtil();
				pu.initResRawPropFile(DeviceSearchingActivity.this, R.raw.server);
				
				url=pu.getPropsObj().getProperty("server.uploadFwVer", "127.0.0.1");	
				
				Log.d(TAG, "请求地址："+url);
				
				String params="watchId="+Sn;
				String mVersion = firmWareMainVersion + "." + String.format("%02d", firmWareSubVersion);
				params+="&firmwareVersion="+mVersion;
				Log.d(TAG, "upload firmWare Ver params: "+params);
				
				int httpResult=mHttpUtil.httpReq(method, url, params);

				String JsonAnsStr=mHttpUtil.httpResponseResult;
				
				HttpResDataService resDataService=new HttpResDataService(getApplicationContext());
				int retData=resDataService.commonParse(httpResult,JsonAnsStr,"100");
				Log.i(TAG,"------------->>>:" +retData);					
				switch (retData) {
					case -4:
						mHandler.obtainMessage(-4, "IOException!")
						.sendToTarget();
						break;
					case -3:
						mHandler.obtainMessage(-3, "ParseException!")
								.sendToTarget();
						break;
					case -2:
						mHandler
								.obtainMessage(-2, "ClientProtocolException!")
								.sendToTarget();
						break;
					case -1:
						mHandler.obtainMessage(-1,
								"SERVER IS NOT RESPOND!").sendToTarget();
						break;
					case 0:
						Log.e(TAG, "upload FirmWare Version Sucessful!");
						break;					
					case 2:
						mHandler.obtainMessage(2, "ERROR RESPOND INFO!")
								.sendToTarget();
						break;
					case 3:
						mHandler.obtainMessage(3, "JSONException!")
								.sendToTarget();
						break;
					
					default: 
						mHandler.obtainMessage(-4,"IOException!")
						.sendToTarget();
						break;
					}    
			}    	
	    };
	    
	    /**
	     * Queries the server's newest firmware for this hardware type and stores it in
	     * serverFWVer. Here the minor version is not padded, so 1 and 5 becomes "1.5".
	     * ContinueBinding is posted at the end whatever the reply contains.
	     */
	    Runnable CheckNewFirmWare=new Runnable(){

			@Override
			public void run() {
				Log.d(TAG, "---CheckNewFireWare---");

				PropertiesUtil pu = new PropertiesUtil();
				pu.initResRawPropFile(DeviceSearchingActivity.this, R.raw.server);
				String url = pu.getPropsObj()
						.getProperty("server.newapp.check",
								"http://app.company.example/common/api/get_firmware_info");
				String mVersion = firmWareMainVersion + "."+ firmWareSubVersion;
				// The device type in the query follows the flags set from the hardware version; if
				// neither flag is set, the URL is sent without a query.
				if (isOnePointFour) {
					url = url + "?deviceType=L110140&deviceName=L110140" + "&version=" + mVersion;
				} else {
					if (isOnePointSix) {
						url = url + "?deviceType=L110160&deviceName=L110160" + "&version=" + mVersion;
					}
				}

				Log.d(TAG, "请求地址：" + url);

				mHttpUtil.httpGetReq(url);

				String JsonAnsStr = mHttpUtil.httpResponseResult;

				serverFWVer = parseServerNewFW(JsonAnsStr);
				
				mHandler.obtainMessage(ContinueBinding, "ContinueBind!").sendToTarget();
				

			}    	
	    };
	    
	    /**
	     * Registers the binding on the server with the user id from common preferences, the
	     * serial, and today's date as yyyy-MM-dd. Code 0 posts BindingSuccess, 7782 posts
	     * Alreadybinding_FAIL, 7795 posts SameTypeBinding_FAIL, and other codes are posted as
	     * failures.
	     */
	    Runnable BindRunnable=new Runnable(){

			@Override
			public void run() {
				Log.d(TAG, "---BindRunnable---");
				
				String method="post";
				String url="";
				
				PropertiesUtil pu=new PropertiesUtil();
				pu.initResRawPropFile(DeviceSearchingActivity.this, R.raw.server);
				Properties props=pu.getPropsObj();
				url=props.getProperty("server.bind.bind", "http://app.company.example/sport/api/device_bind");	
				
				Log.d(TAG, "请求地址："+url);
					
				String uid=(String) ConfigHelper.getCommonSharePref(DeviceSearchingActivity.this, "setting", "CURRENT_USERID_ITEM", 1);		
				
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
				Calendar cal1=Calendar.getInstance();
				String watchTime=sdf.format(cal1.getTime());
				
				String params="userId="+uid+"&watchId="+Sn+"&watchType=L11"+"&isDefault=1"+"&watchTime="+watchTime;

				int httpResult=mHttpUtil.httpReq(method, url, params);

				String JsonAnsStr=mHttpUtil.httpResponseResult;
				
				HttpResDataService resDataService=new HttpResDataService(getApplicationContext());
				int retData=resDataService.commonParse(httpResult,JsonAnsStr,"4");
				Log.i(TAG,"------------->>>:" +retData);					
				switch (retData) {
					case -4:
						mHandler.obtainMessage(-4, "IOException!")
						.sendToTarget();
						break;
					case -3:
						mHandler.obtainMessage(-3, "ParseException!")
								.sendToTarget();
						break;
					case -2:
						mHandler
								.obtainMessage(-2, "ClientProtocolException!")
								.sendToTarget();
						break;
					case -1:
						mHandler.obtainMessage(-1,
								"SERVER IS NOT RESPOND!").sendToTarget();
						break;
					case 0:
						mHandler.obtainMessage(BindingSuccess, "BingOK!").sendToTarget();
						break;
					
					case 7782:
						String msg=(String) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting",
								"OTHER_BINDEMAIL_ITEM", 1);
						Log.e(TAG, "msg=>>"+msg);
						mHandler.obtainMessage(Alreadybinding_FAIL, msg).sendToTarget();
						
						
						break;					
					case 2:
						mHandler.obtainMessage(2, "ERROR RESPOND INFO!")
								.sendToTarget();
						break;
					case 3:
						mHandler.obtainMessage(3, "JSONException!")
								.sendToTarget();
						break;	
						
					case 7795:
						mHandler.obtainMessage(SameTypeBinding_FAIL, "").sendToTarget();
						break;		
					default: 
						mHandler.obtainMessage(-4,"IOException!")
						.sendToTarget();
						break;
					}    
			}    	
	    };
	    
	    /**
	     * Returns data.version only when the reply text contains "result", "message" and "data"
	     * and result equals "0"; otherwise it returns an empty string, including on a JSON parse
	     * error. For example, {"result":"0","message":"ok","data":{"version":"1.12"}} gives
	     * "1.12".
	     */
	    private String parseServerNewFW(String ParseJsonStr){
        	String server_newver="";
        	try{
            	if(ParseJsonStr.indexOf("\"result\"")==-1||ParseJsonStr.indexOf("\"message\"")==-1
            			||ParseJsonStr.indexOf("\"data\"")==-1){
            		
            		return server_newver;
            	}else{
            		JSONObject jsonObj=new JSONObject(ParseJsonStr);
                 	String result=jsonObj.getString("result");
                 	if ("0".equals(result)) {
						server_newver = jsonObj.getJSONObject("data").getString(
								"version");
						Log.d("TAG", "Check Server FW ver :" + server_newver);
					}
            	}
            	               	
            }catch(JSONException e){
            	
            }
        	
            return server_newver;
        }
	   
	   
	   public void btn_next_clicked(View v)
	   {
		   // Ignored while a scan runs. Before binding succeeds it needs a network and an enabled
		   // Bluetooth adapter, and otherwise asks the system to turn Bluetooth on. After a
		   // successful bind it opens MainActivity with an empty dateType.
		   if(!mScanning){
			   if(!IsFindDevice){
					if(!mHttpUtil.isNetworkConnected()){
						AlertDialog.Builder builder= new AlertDialog.Builder(DeviceSearchingActivity.this);
		 				builder.setTitle(R.string.os_hint_title);
		 				builder.setMessage(R.string.NetWorkError);
		 				builder.setPositiveButton(getString(android.R.string.ok), null);
		 				builder.show();
		 				return;
					}
					final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
	    					
		            		if (mBluetoothAdapter == null) {
		            			Toast.makeText(DeviceSearchingActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
		        				return;
		        			}else if (!mBluetoothAdapter.isEnabled()) {
		        				
		        				Intent enableBtIntent = new Intent(
		        						BluetoothAdapter.ACTION_REQUEST_ENABLE);
		        				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		        				
		        				return;
		        			}else{
		        				
		        				if(mProgressDialog==null){
		        					mProgressDialog=ProgressDialog.show(DeviceSearchingActivity.this,
		        							null, getString(R.string.loading),true,true);
		        				}else{
		        					mProgressDialog.show();
		        				}
		        				
		        				mProgressDialog.setCanceledOnTouchOutside(false);
		        				// Any key in the dialog stops the scan. Returning false lets the
		        				// dialog still handle the key, so back also cancels the dialog.
		        				mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {								
		        					@Override
		        					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        						scanLeDevice(false);			
		        						return false;
		        					}
		        				});		        				
		        				Set_DisplayStatus(0);
		        				DisMissH1=false;
		        				clean_selectState();
		        				
		        				// The scan starts one second after the dialog appears.
		        				mHandler.postDelayed(new Runnable() {
		        					@Override
		        					public void run() {
		        						
		        						if(mBluetoothLeService!=null){
		        							Log.d(TAG, "before scan dev , disconnect...");
					                    }
		        						
		        						scanLeDevice(true);
		        					}
		        				}, 1000);
		        			}
				   
			   }else{
				   Intent mIntent=new Intent(DeviceSearchingActivity.this,MainActivity.class);
				   Bundle bundle=new Bundle();
				   bundle.putString("dateType", "");
				   
				   mIntent.putExtras(bundle);  
					startActivity(mIntent);
					finish();
			   }
		   }

	   }
	   
	    
	    private void closeProgressDiag(){
			if(mProgressDialog!=null)
				mProgressDialog.dismiss();
		}
	   
	   private View.OnClickListener deviceClickListener=new View.OnClickListener(){
		   @Override
		   public void onClick(View v){
			   // Maps the tapped row to its list entry; a row without a device does nothing.
			   // Otherwise it marks the row, stores the address and stops the scan, then starts
			   // the bind attempt.
			   BluetoothDevice selectedDevice=null;
			   int selectIndex=0;
			   switch(v.getId()){
			   		case R.id.tv_devlist_1:	
			   			if(deviceList.size()>0){
			   				selectedDevice=deviceList.get(0);
			   			}
			   			selectIndex=1;
			   			break;
			   		case R.id.tv_devlist_2:	
			   			if(deviceList.size()>1){
			   				selectedDevice=deviceList.get(1);
			   			}
			   			selectIndex=2;
			   			break;
			   		case R.id.tv_devlist_3:	
			   			if(deviceList.size()>2){
			   				selectedDevice=deviceList.get(2);
			   			}
			   			selectIndex=3;
			   			break;
			   		case R.id.tv_devlist_4:	
			   			if(deviceList.size()>3){
			   				selectedDevice=deviceList.get(3);
			   			}
			   			selectIndex=4;
			   			break;
			   }
			   
			   if(selectedDevice==null){
				   return;
			   }
			   
			   clean_selectState();
			   Drawable selectedMark=getResources().getDrawable(R.drawable.select_device);   
			   selectedMark.setBounds(0, 0, selectedMark.getMinimumWidth(), selectedMark.getMinimumHeight());
			   
			   switch(selectIndex){
			   		case 1:
			   			tv_dev1.setCompoundDrawables(null, null, selectedMark, null);			
			   			break;
			   		case 2:
			   			tv_dev2.setCompoundDrawables(null, null, selectedMark, null);
			   			break;
			   		case 3:
			   			tv_dev3.setCompoundDrawables(null, null, selectedMark, null);
			   			break;
			   		case 4:
			   			tv_dev4.setCompoundDrawables(null, null, selectedMark, null);
			   			break;
			   }
			   curBindStep=2;
			   mDeviceAddress=selectedDevice.getAddress();  
			   
			   
			   scanLeDevice(false);
			   if(mProgressDialog==null){
					mProgressDialog=ProgressDialog.show(DeviceSearchingActivity.this,
							null, getString(R.string.loading),true,true);
				}else{
					mProgressDialog.show();
				}   
				mProgressDialog.setCanceledOnTouchOutside(false);
				// Any key in the dialog stops reply handling and connection setup for this
				// attempt; the bind timeout still runs.
				mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {								
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if(mBluetoothLeService!=null){
							Needresponse=false;
	                    	isNeedConnect=false;
						}				
						return false;
					}
				});	
				
				// A new token and a 60-second bind timeout are set up. The new token also cancels
				// the scan timeout that is still pending.
				Message timeoutMsg=Message.obtain();
				randomCode=rand.nextInt(20000);
				timeoutMsg.arg1=randomCode;
				timeoutMsg.what=BINDTIMEOUT;			
				mHandler.sendMessageDelayed(timeoutMsg, BIND_PERIOD);
				

				
            	if(mBluetoothLeService!=null){
            		// After one second, all per-attempt state is reset and the connection starts.
            		// If the service is not bound yet, nothing connects and only the timeout ends
            		// the attempt.
            		mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							AlreadyReturn=false;
							isNeedConnect=true;
							reconnectFlag=false;
							NotReConnect=false;	
							CanContinueBind=false;
	    					orderType=0;
	    					BluetoothLeService.NeedSynTime=false;
	    					Sn="";
	    					hardWareVersion="";
	    					reconnectCount=0;
    	    				Needresponse=true; 
	    					BluetoothLeService.SendTimeOut=true;
    	    				mBluetoothLeService.connect(mDeviceAddress,DeviceSearchingActivity.this,true);
						}
					}, 1000L);
    				 				
            	}
			   
		   }
	   };
	   
		@Override
		protected void onPause() {
			super.onPause();
			// Leaving the screen stops the LE scan; a bind attempt already in progress is not
			// stopped here.
			scanLeDevice(false);
		} 
		
		/**
		 * Holds the headset proxy while the system keeps it available and drops it when that
		 * profile disconnects.
		 */
		private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {

			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				if (profile == BluetoothProfile.HEADSET) {
					mBluetoothHeadset = (BluetoothHeadset) proxy;
				}
			}

			@Override
			public void onServiceDisconnected(int profile) {
				if (profile == BluetoothProfile.HEADSET) {
					mBluetoothHeadset = null;
				}
			}
		};
				
		@Override
		protected void onResume()
	    {
			super.onResume();
			
			// The first resume starts a scan by itself. Later resumes, such as returning from the
			// firmware or Bluetooth screens, close the progress dialog and mark the attempt as
			// finished, so its pending timeouts do nothing.
			if(isFirstCreate){
				isFirstCreate=false;
				btn_next_clicked(null);
			}else{
				closeProgressDiag();
				AlreadyReturn=true;
			}
	    }
		
}
