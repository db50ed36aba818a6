/*
 * Builds and posts a notification from an id, title and body, with a tap action that opens the
 * app. postNotification resolves the small icon through getNotificationIconName, which reads the
 * icon name from application meta-data and falls back to "icon". It builds the tap action with
 * createIntentForLaunchingApp, then notifies under id, so a later post with the same id replaces
 * the earlier one.
 */
package com.milera.bitesizeandroid;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

/**
 * Posts a notification to the notification center.
 */
public class NotificationPoster {

	private static String defaultIconName = "icon";

	static String getNotificationIconName(Context c) {

		try {

			ApplicationInfo ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), (PackageManager.GET_META_DATA));
			// If the app has no meta-data, the exception is caught below and the default name is
			// used.
			String iconName = ai.metaData.getString("com.milera.notificationposter.icon");
			if(iconName!=null) return iconName;

		} catch(Exception e) {

			Log.e("NotificationPoster", "You should define a notification icon name using meta-data key=com.milera.notificationposter.icon");
		}

		return defaultIconName;
	}

	public static void postNotification(Context c, int id, String title, String body, int count ) {

		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

		String notificationIconName = NotificationPoster.getNotificationIconName(c);
		// getIdentifier returns 0 when no drawable has that name.
		int appIconId = c.getResources().getIdentifier(notificationIconName, "drawable", c.getPackageName());

		NotificationCompat.Builder notificationBuilder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id matches the one registered by
			// LocalNotificationService.createNotificationChannel.
			notificationBuilder = new NotificationCompat.Builder(c, "retention_note_channel");
		} else {
			notificationBuilder = new NotificationCompat.Builder(c);
		}
		notificationBuilder.setSmallIcon(appIconId);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(body);
		notificationBuilder.setContentIntent(createIntentForLaunchingApp(c, id));
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(body);
		notificationBuilder.setStyle(bigTextStyle);
		notificationBuilder.setNumber(count);

		nm.notify(id, notificationBuilder.build());
	}

	static PendingIntent createIntentForLaunchingApp(Context c, int id) {

		PackageManager packageManager = c.getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage(c.getPackageName());
		// Using id as the request code gives each notification id its own PendingIntent.
		return PendingIntent.getActivity(c, id, intent, PendingIntent.FLAG_IMMUTABLE);
	}
}
