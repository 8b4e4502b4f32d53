/*
 * Reads the sleep-record URL from the raw server properties and the current user id from shared
 * preferences. Each request then posts userId, startTime and endTime to that URL on its own new
 * thread and hands the status and body to HttpResDataService.commonParse with request code 300.
 */
package cn.selnorex.pedometer.service;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.PropertiesUtil;
import cn.l11.selnorex.pedometer.activity.R;

/**
 * Fetches sleep records from the cloud. setData must run before a request; the answer is kept in
 * respondBody and the parse result is sent to the handler as the message's what.
 */
public class CloudDataService {

	private static final String TAG = "CloudDataService";

	private Context mContext;
	private Handler mHandler;
	private String reqUrl = "";
	private String userId = "";
	public String respondBody = "";

	public CloudDataService(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	public void setData() {
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(mContext, R.raw.server);
		reqUrl = pu.getPropsObj().getProperty("server.sleep.record", "127.0.0.1");
		userId = (String) ConfigHelper.getSharePref(mContext, "setting", "CURRENT_USERID_ITEM", 1);
	}

	public void getCloudSleepRecordData(final long startMs, final long endMs) {
		// respondBody is written from this worker thread; a reader on another thread should wait
		// for the handler message first.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String params = "userId=" + userId + "&startTime=" + startMs + "&endTime=" + endMs;
				Log.d(TAG, "请求地址：" + reqUrl + " params:" + params);

				HttpUtil httpUtil = new HttpUtil(mContext);
				int httpResult = httpUtil.httpReq("post", reqUrl, params);
				respondBody = httpUtil.httpResponseResult;

				HttpResDataService resDataService = new HttpResDataService(mContext);
				// The message's what is this parse code, so the handler can tell HTTP failures
				// (negative or -1) from the server's own result values.
				int retData = resDataService.commonParse(httpResult, respondBody, "300");
				Log.i(TAG, "------------->>>:" + retData);
				mHandler.obtainMessage(retData, "sleep record result:" + retData).sendToTarget();
			}
		}).start();
	}
}
