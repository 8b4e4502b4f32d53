package cn.selnorex.pedometer.service;

import android.content.Context;
import android.util.Log;

import apps.utils.ConfigHelper;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResDataService {
	private static final String TAG = "HttpResDataService";
	private Context mContext;

	public HttpResDataService(Context context) {
		mContext = context;
	}

	/**
	 * A negative httpResult comes back as it is, another status than 200 gives -1, a body
	 * without "result" 2 and one that does not parse 3; otherwise the "result" value.
	 */
	public int commonParse(int httpResult, String body, String request) {
		Log.d(TAG, "request " + request + " status " + httpResult + " body " + body);
		if (httpResult < 0) {
			return httpResult;
		}
		if (httpResult != HttpURLConnection.HTTP_OK) {
			return -1;
		}
		if (body == null || body.indexOf("\"result\"") == -1) {
			return 2;
		}
		try {
			JSONObject json = new JSONObject(body);
			int result = json.getInt("result");
			// The band is bound to another account: keep its e-mail for the dialog.
			if (("18".equals(request) && result == 0) || ("4".equals(request) && result == 7782)) {
				String email = json.getJSONObject("data").getString("email");
				ConfigHelper.setSharePref(mContext, "setting", "OTHER_BINDEMAIL_ITEM", email);
			}
			return result;
		} catch (JSONException e) {
			Log.e(TAG, "parse failed: " + e);
			return 3;
		}
	}
}
