/*
 * Checks the application as Robolectric creates it from the manifest. It covers what the first
 * start stores, that a later start keeps the install date, that the alarm channel exists, and that
 * a stored enabled alarm gets scheduled with an ongoing notification. It also checks that the
 * launcher intent resolves to this app's MainActivity, which shows the no-alarm text.
 */
package com.dratara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.dratara.base.BaseApplication;
import com.dratara.base.Host;
import com.dratara.base.R;
import com.dratara.base.tools.Alarms;
import com.dratara.base.tools.AlarmsTest;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The app's own start, as Android makes it from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void startKeepsInstallDateCreatesChannelAndSchedulesTheNextAlarm() throws Exception {
        // The runner has already run onCreate once before the test body, with empty preferences.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        SharedPreferences preferences = app.getPreferences();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        // The install date is midnight of the first day, and a later start keeps it.
        Calendar installed = Calendar.getInstance();
        // The install date lives under the "ts_" key; -1 is returned only if the first start
        // stored nothing.
        installed.setTimeInMillis(preferences.getLong("ts_" + BaseApplication.PREF_KEY_INSTALL_DATE, -1));
        // None of the three fields can be negative, so the sum is 0 only when the time is exactly
        // midnight.
        assertEquals(0, installed.get(Calendar.HOUR_OF_DAY) + installed.get(Calendar.MINUTE) + installed.get(Calendar.SECOND));
        // Midnight of today is at most a day behind now, and 25 hours leaves a margin.
        assertTrue(Math.abs(installed.getTimeInMillis() - System.currentTimeMillis()) < 25L * 3600 * 1000);
        // A marker value that a second start must leave untouched; commit writes synchronously
        // before onCreate runs again.
        preferences.edit().putLong("ts_" + BaseApplication.PREF_KEY_INSTALL_DATE, 12345L).commit();

        assertNotNull(notifications.getNotificationChannel(BaseApplication.NOTIFICATION_CHANNEL_ID_ALARMS));
        // With no alarms stored, the first start scheduled nothing.
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());

        // A new process start with one enabled alarm stored schedules it and posts the ongoing notification.
        JSONObject alarm = AlarmsTest.alarm("wake", "07:15", Calendar.TUESDAY, true);
        preferences.edit().putString("alarms", new JSONArray().put(alarm).toString()).commit();
        // Runs the start again on the same preferences, now holding one enabled alarm.
        app.onCreate();

        assertEquals(12345L, preferences.getLong("ts_" + BaseApplication.PREF_KEY_INSTALL_DATE, -1));
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarmManager).getNextScheduledAlarm();
        // The scheduled trigger must equal the next occurrence computed from the same alarm JSON.
        assertEquals(Alarms.getNextAlarm(alarm).getTimeInMillis(), scheduled.getTriggerAtMs());
        Notification ongoing = shadowOf(notifications).getNotification(BaseApplication.NOTIFY_ALARM_SET_ID);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void launcherOpensTheClockScreen() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Host.bindPlayerService();

        // setup drives the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // No alarm is stored in this test, so the next-alarm line shows the no-alarm string.
        assertEquals(app.getString(R.string.mainActivity_noAlarmSet),
                ((TextView) activity.findViewById(R.id.textNextAlarm)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.textDate)).getText().length() > 0);
    }
}
