package com.milera.bitesizeandroid;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class assists in canceling and creating local notifications.
 * Scheduled notifications are recorded in SharedPreferences so they can be canceled later.
 */
public class LocalNotificationService {

	private final static String LOG_TAG = "LocalNoteService";

	private Activity _activity;

	public LocalNotificationService( Activity activity ) {

		_activity = activity;
	}

	/**
	 * @return True if calls to createLocalNotification will be acted upon, false otherwise.
	 */
	public boolean supportsLocalNotifications() {

		return true;
	}

	public void createNotificationChannel( String name, String description ) {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			// This channel id must equal the one NotificationPoster builds with on API 26 and up.
			NotificationChannel channel = new NotificationChannel("retention_note_channel", name, importance);
			channel.setDescription(description);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = _activity.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Cancels all currently scheduled local notifications and removes them from SharedPreferences.
	 */
	public void cancelAllLocalNotifications() {

		Log.d(LOG_TAG, "Clearing notifications");

		NotificationManager notificationManager = (NotificationManager)_activity.getSystemService(Context.NOTIFICATION_SERVICE);
		AlarmManager alarmManager = (AlarmManager)_activity.getSystemService(Context.ALARM_SERVICE);
		notificationManager.cancelAll();

		SharedPreferences sharedPreferences = _activity.getSharedPreferences("LocalNotifications", Context.MODE_PRIVATE);
		String preferencesString = sharedPreferences.getString("intentArray", "");
		// With nothing recorded there are no alarms to cancel. Shown notifications were already
		// cleared above.
		if(preferencesString.isEmpty()) {
			return;
		}

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(preferencesString);
		} catch (JSONException e) {
			jsonObject = new JSONObject();
			e.printStackTrace();
		}

		// optJSONArray returns null if the key is missing. The method then returns before clearing
		// preferences.
		JSONArray intentArray = jsonObject.optJSONArray("intentArray");
		if(intentArray == null) {
			return;
		}

		for (int i=0; i<intentArray.length(); i++) {

			int requestCode = intentArray.optJSONObject(i).optInt("requestCode");
			String message = intentArray.optJSONObject(i).optString("message");
			String title = intentArray.optJSONObject(i).optString("title");

			Intent intent = new Intent(_activity.getApplicationContext(), LocalNotificationPosterService.class);
			intent.putExtra("Title", title);
			intent.putExtra("Message", requestCode);
			intent.putExtra("ID", message);

			// AlarmManager matches PendingIntents by component and request code, not by extras.
			// The stored request code is what finds the alarm.
			PendingIntent pendingIntent = PendingIntent.getService(_activity.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(pendingIntent);
		}

		SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
		preferencesEditor.clear();
		preferencesEditor.commit();
	}

	/**
	 * Creates a local notification to be scheduled.
	 * @param id A unique id that identifies this notification.
	 * @param delay The time in the future in seconds when the notification will be shown to the user.
	 * @param message The detailed description of the notification.
	 * @param subtitle Not used.
	 * @param title The string to show noting what the notification is for.
	 */
	public void createLocalNotification( int id, int delay, String message, String subtitle, String title ) throws Exception {

		Log.d(LOG_TAG, "Creating notification");

		// The fire time is whole seconds since the epoch plus the delay.
		int fireTimeSec = (int)(System.currentTimeMillis()/1000);
		fireTimeSec += delay;

		Context context = _activity.getApplicationContext();

		// The request code is the fire time XOR the message hash. Distinct request codes keep
		// FLAG_UPDATE_CURRENT from overwriting another pending notification.
		int reqCode = fireTimeSec^message.hashCode();

		Intent intent = new Intent(context, LocalNotificationPosterService.class);
		intent.putExtra("Title", title);
		intent.putExtra("Message", message);
		intent.putExtra("ID", id);

		PendingIntent pendingIntent = PendingIntent.getService(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		SharedPreferences sharedPreferences = _activity.getSharedPreferences("LocalNotifications", Context.MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
		String preferencesString = sharedPreferences.getString("intentArray", "");

		JSONObject jsonObject;
		if(preferencesString.isEmpty()) {
			jsonObject = new JSONObject();
		} else {
			try {
				// Corrupt stored data is dropped, so request codes recorded before it can no
				// longer be canceled.
				jsonObject = new JSONObject(preferencesString);
			} catch (JSONException e) {
				jsonObject = new JSONObject();
				e.printStackTrace();
			}
		}

		JSONObject newJsonObject = new JSONObject();

		try {
			newJsonObject.put("requestCode", reqCode);
			newJsonObject.put("message", message);
			// The key starts as an array, so accumulate appends even the first entry to it and
			// cancelAllLocalNotifications finds an array for a single notification too.
			if(!jsonObject.has("intentArray")) {
				jsonObject.put("intentArray", new JSONArray());
			}
			jsonObject.accumulate("intentArray", newJsonObject);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// clear() wipes the whole "LocalNotifications" file, and only "intentArray" is written
		// back.
		preferencesEditor.clear();
		preferencesEditor.putString("intentArray", jsonObject.toString());
		preferencesEditor.commit();

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Casting to long before multiplying avoids int overflow, since 1,700,000,000 seconds
		// would exceed int range as milliseconds.
		long fireTimeMs = (long)fireTimeSec*1000;
		// RTC does not wake the device, so the alarm is delivered when the device next wakes.
		alarmManager.set(AlarmManager.RTC, fireTimeMs, pendingIntent);
	}
}
