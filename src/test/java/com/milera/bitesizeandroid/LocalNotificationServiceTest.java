/*
 * Checks the local notification library under Robolectric, with a plain Activity standing in for
 * the game. setUp registers that Activity as the package's launcher, then builds the service and
 * fetches the notification and alarm managers that the tests inspect through their shadows. The
 * scheduling tests read the pending intent of each alarm and the JSON record kept in the
 * "LocalNotifications" preferences. Firing is simulated by handing an alarm's saved intent to
 * LocalNotificationPosterService.
 */
package com.milera.bitesizeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

/**
 * The tests play the game: a plain Activity, registered as the package's launcher, hosts the library.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationServiceTest {

	private Activity _activity;
	private LocalNotificationService _service;
	private NotificationManager _notificationManager;
	private AlarmManager _alarmManager;

	@Before
	public void setUp() {

		_activity = Robolectric.buildActivity(Activity.class).setup().get();
		String packageName = _activity.getPackageName();
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = packageName;
		launcher.activityInfo.name = Activity.class.getName();
		// assertShown expects each notification's content intent to name this Activity, so the
		// MAIN/LAUNCHER query is made to resolve to it here.
		Intent launchIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
		shadowOf(_activity.getPackageManager()).addResolveInfoForIntent(launchIntent, launcher);

		_service = new LocalNotificationService(_activity);
		_notificationManager = (NotificationManager)_activity.getSystemService(Context.NOTIFICATION_SERVICE);
		_alarmManager = (AlarmManager)_activity.getSystemService(Context.ALARM_SERVICE);
	}

	private SharedPreferences preferences() {

		// Same file and key the tests expect the service to write its record to.
		return _activity.getSharedPreferences("LocalNotifications", Context.MODE_PRIVATE);
	}

	private JSONArray recorded() throws Exception {

		// The record is a JSON object holding the array under "intentArray"; the empty default
		// would make JSONObject throw, so this is only called after something has been scheduled.
		return new JSONObject(preferences().getString("intentArray", "")).getJSONArray("intentArray");
	}

	private void fire( ScheduledAlarm alarm ) {

		// The saved intent is what the alarm would deliver; create() runs onCreate before
		// onHandleIntent is called directly, in place of real alarm delivery.
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		LocalNotificationPosterService poster = Robolectric.buildService(LocalNotificationPosterService.class, intent).create().get();
		poster.onHandleIntent(intent);
	}

	private void scheduleTwo() throws Exception {

		// The third argument becomes the notification body and the fifth its title, as assertShown
		// checks for ids 7 and 8.
		_service.createLocalNotification(7, 60, "Lives are full", "", "Lives");
		_service.createLocalNotification(8, 3600, "A gift is waiting", "", "Gift");
	}

	private void assertShown( int id, String title, String body, int count ) {

		// The posted id matches the id given to createLocalNotification, so a lookup by 7 finds
		// the alarm-fired notification.
		Notification notification = shadowOf(_notificationManager).getNotification(id);
		assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(body, notification.extras.getString(Notification.EXTRA_TEXT));
		// The body is also expected as big text, the expanded style.
		assertEquals(body, notification.extras.getString(Notification.EXTRA_BIG_TEXT));
		assertEquals("retention_note_channel", notification.getChannelId());
		assertEquals(count, notification.number);
		// getIdentifier returns 0 when no drawable named "icon" exists, hence the non-zero check
		// before comparing.
		int iconId = _activity.getResources().getIdentifier("icon", "drawable", _activity.getPackageName());
		assertNotEquals(0, iconId);
		assertEquals(iconId, notification.getSmallIcon().getResId());
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Activity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void createNotificationChannelRegistersNameAndDescription() {

		_service.createNotificationChannel("Reminders", "Come back and play");

		NotificationChannel channel = _notificationManager.getNotificationChannel("retention_note_channel");
		assertEquals("Reminders", channel.getName());
		assertEquals("Come back and play", channel.getDescription());
	}

	@Test
	public void createLocalNotificationSetsAnAlarmForEachAndRecordsItsRequestCode() throws Exception {

		// Taken before scheduling, so the 1000 ms tolerance covers the time spent scheduling.
		long now = System.currentTimeMillis();
		scheduleTwo();

		List<ScheduledAlarm> alarms = shadowOf(_alarmManager).getScheduledAlarms();
		JSONArray records = recorded();
		assertEquals(2, alarms.size());
		assertEquals(2, records.length());
		// Seconds, as in scheduleTwo; the second alarm is expected near now + 3,600,000 ms.
		int[] delays = { 60, 3600 };
		for (int i = 0; i < 2; i++) {
			ScheduledAlarm alarm = alarms.get(i);
			assertEquals(AlarmManager.RTC, alarm.getType());
			// The fire time is counted in whole seconds.
			assertEquals(now + delays[i] * 1000L, alarm.getTriggerAtMs(), 1000);
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(LocalNotificationPosterService.class.getName(), intent.getComponent().getClassName());
			// Entry i of the record must carry the request code of alarm i, so record order
			// follows scheduling order.
			assertEquals(shadowOf(alarm.operation).getRequestCode(), records.getJSONObject(i).getInt("requestCode"));
		}
	}

	@Test
	public void firedAlarmsPostTheirNotificationsAndPostNotificationSetsTheCount() throws Exception {

		scheduleTwo();
		for (ScheduledAlarm alarm : shadowOf(_alarmManager).getScheduledAlarms()) {
			fire(alarm);
		}
		// Posted directly rather than through an alarm, with count 3 ending up in
		// notification.number; the fired ones get 0.
		NotificationPoster.postNotification(_activity, 9, "Daily", "Spin the wheel", 3);

		// Ids 7, 8 and 9 are distinct, so no post replaced another.
		assertEquals(3, shadowOf(_notificationManager).size());
		assertShown(7, "Lives", "Lives are full", 0);
		assertShown(8, "Gift", "A gift is waiting", 0);
		assertShown(9, "Daily", "Spin the wheel", 3);
	}

	@Test
	public void cancelAllClearsShownNotificationsAlarmsAndTheRecordForOneOrSeveralScheduled() throws Exception {

		// Runs with one and then two scheduled; the second pass counts exactly two alarms only if
		// the first cancel left none behind.
		for (int scheduled = 1; scheduled <= 2; scheduled++) {
			for (int i = 0; i < scheduled; i++) {
				_service.createLocalNotification(i, 60 * (i + 1), "Lives are full " + i, "", "Lives");
			}
			assertEquals(scheduled, shadowOf(_alarmManager).getScheduledAlarms().size());
			// These are shown without any alarm or record, so cancel must clear shown
			// notifications as well as scheduled ones.
			NotificationPoster.postNotification(_activity, 1, "Shown", "Already shown", 0);
			NotificationPoster.postNotification(_activity, 2, "Shown", "Also shown", 0);

			_service.cancelAllLocalNotifications();

			assertEquals(0, shadowOf(_notificationManager).size());
			assertEquals(0, shadowOf(_alarmManager).getScheduledAlarms().size());
			// The whole preferences file must be empty, not merely hold an empty array.
			assertTrue(preferences().getAll().isEmpty());
		}
	}

	@Test
	public void cancelAllWithNothingRecordedStillClearsShownNotifications() {

		// No record exists in preferences here, and cancel must still complete.
		NotificationPoster.postNotification(_activity, 1, "Shown", "Already shown", 0);

		_service.cancelAllLocalNotifications();

		assertEquals(0, shadowOf(_notificationManager).size());
	}

	@Test
	public void aCorruptRecordIsDroppedAndTheNextScheduleStartsAFreshOne() throws Exception {

		// An unparseable record; scheduling must replace it rather than append to it, leaving
		// exactly one entry.
		preferences().edit().putString("intentArray", "{not json").commit();
		_service.createLocalNotification(7, 60, "Lives are full", "", "Lives");

		JSONArray records = recorded();
		assertEquals(1, records.length());
		assertEquals("Lives are full", records.getJSONObject(0).getString("message"));
	}
}
