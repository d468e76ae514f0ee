/*
 * Builds and posts notifications that open the main screen when tapped and clear themselves
 * afterwards.
 */
package com.valvorio.easyappbackup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the auto-backup notifications; tapping one opens the main screen.
 */
public class NotificationHelper {

	private Context context;

	NotificationHelper(Context context) {
		this.context = context;
	}

	/**
	 * A later notification with the same id replaces the earlier one.
	 */
	protected void showNotification(String ticker, String title, String text, int id) {
		// Request code 0 and no flags mean every notification reuses one PendingIntent for the
		// same main-screen intent.
		PendingIntent open = PendingIntent.getActivity(context, 0,
				new Intent(context, EasyAppBackupActivity.class), 0);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(open)
				.setAutoCancel(true)
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}
}
