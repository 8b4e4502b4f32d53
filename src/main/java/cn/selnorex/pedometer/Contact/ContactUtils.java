package cn.selnorex.pedometer.Contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.util.Log;

public class ContactUtils {
	private static final String TAG = "ContactUtils";

	/** Unread messages in the SMS and MMS inboxes. */
	public static int UpdateUnreadMmsSms(Context context) {
		ContentResolver cr = context.getContentResolver();
		int sms = count(cr, Uri.parse("content://sms/inbox"), "read = ?",
				new String[] { "0" });
		int mms = count(cr, Uri.parse("content://mms/inbox"), "read = ?",
				new String[] { "0" });
		Log.d(TAG, "unread sms:" + sms + " mms:" + mms);
		return sms + mms;
	}

	/** New missed calls in the call log. */
	public static int UpdateUnAnsweredCalls(Context context) {
		int n = count(context.getContentResolver(), CallLog.Calls.CONTENT_URI,
				CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NEW + " = ?",
				new String[] { String.valueOf(CallLog.Calls.MISSED_TYPE), "1" });
		Log.d(TAG, "missed calls:" + n);
		return n;
	}

	private static int count(ContentResolver cr, Uri uri, String selection,
			String[] selectionArgs) {
		Cursor cur = cr.query(uri, new String[] { "_id" }, selection,
				selectionArgs, null);
		if (cur == null) {
			return 0;
		}
		int n = cur.getCount();
		cur.close();
		return n;
	}
}
