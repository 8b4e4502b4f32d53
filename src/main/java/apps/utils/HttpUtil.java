package apps.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpUtil {
	private static final String TAG = "HttpUtil";
	private Context mContext;
	public String httpResponseResult = "";

	public HttpUtil(Context context) {
		mContext = context;
	}

	/**
	 * "post" in any case sends params form-encoded, anything else is a GET with params as the
	 * query. Returns the HTTP status, -2 for a malformed address, -4 when unreachable.
	 */
	public int httpReq(String method, String url, String params) {
		httpResponseResult = "";
		boolean isPost = "post".equalsIgnoreCase(method);
		HttpURLConnection conn = null;
		try {
			String address = url;
			if (!isPost && params != null && params.length() > 0) {
				address = url + "?" + params;
			}
			conn = (HttpURLConnection) new URL(address).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			if (isPost) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				try {
					out.write((params == null ? "" : params).getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}
			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null) {
				httpResponseResult = readAll(in);
			}
			Log.d(TAG, "status " + status + " body " + httpResponseResult);
			return status;
		} catch (MalformedURLException e) {
			Log.e(TAG, "bad url " + url + ": " + e);
			return -2;
		} catch (IOException e) {
			Log.e(TAG, "request failed " + url + ": " + e);
			return -4;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public int httpGetReq(String url) {
		return httpReq("get", url, null);
	}

	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			return buf.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
