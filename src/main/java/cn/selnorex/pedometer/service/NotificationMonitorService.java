/*
 * Runs as the system's notification listener and rebroadcasts each event inside this app: one
 * action for posted notifications and one for removed ones, with the source package in the event
 * extra.
 */
package cn.selnorex.pedometer.service;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

/** Passes each posted or removed notification's package to MyPushMsgService. */
public class NotificationMonitorService extends NotificationListenerService {
	private static final String TAG = "NotificationMonitor";

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		Log.d(TAG, "posted:" + sbn.getPackageName());
		// setPackage keeps the broadcast inside this app, so only its own receivers see other
		// apps' package names.
		sendBroadcast(new Intent("com.selnorex.new_notification_l11")
				.putExtra("event", sbn.getPackageName())
				.setPackage(getPackageName()));
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		Log.d(TAG, "removed:" + sbn.getPackageName());
		sendBroadcast(new Intent("com.selnorex.del_notification_l11")
				.putExtra("event", sbn.getPackageName())
				.setPackage(getPackageName()));
	}
}
