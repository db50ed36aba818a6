package com.milera.bitesizeandroid;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * This service receives an intent with notification information
 * and posts the notification to the notification center.
 */
public class LocalNotificationPosterService extends IntentService {

	private static final String LOG_TAG = "LocalNotePosterService";

	public LocalNotificationPosterService() {

		super("LocalNotificationPosterService");
		// super required empty constructor
	}

	@Override
	protected void onHandleIntent( Intent intent ) {

		Log.d(LOG_TAG, "On notification intent recieved");
		Bundle extras = intent.getExtras();

		// These keys must match the extras set in LocalNotificationService. A missing "ID" reads
		// as 0, and notifications with the same id replace each other.
		int id = extras.getInt("ID");
		String title = extras.getString("Title");
		String message = extras.getString("Message");

		NotificationPoster.postNotification(getApplicationContext(), id, title, message, 0);
	}
}
