/*
 * Checks that startNextAlarm sets the stored alarm as an RTC_WAKEUP alarm clock and posts an
 * ongoing notification. That notification's skip, unskip and remove-icon actions change the stored
 * alarm, the alarm clock and the notification preference. Alarms are written straight into the
 * alarms preference as a JSON array built with AlarmsTest.alarm. The static helpers replay what
 * AlarmManager and the JobScheduler would do, using ShadowJobWork's record of enqueued work. The
 * boot test checks that a boot broadcast queues exactly one AlarmService work item, which starts
 * no activity.
 */
package com.dratara.base.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.dratara.base.BaseApplication;
import com.dratara.base.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** The next alarm set as an alarm clock, its ongoing notification and AlarmReceiver's actions; BootReceiver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobWork.class)
public class SchedulingTest {
    private BaseApplication app;
    private AlarmManager alarmManager;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Forcing the 24-hour format makes the notification text match the HH:mm pattern the test
        // formats with.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        ShadowJobWork.ENQUEUED.clear();
    }

    /** Runs the AlarmService work queued last, as the JobScheduler would, and returns the activity it starts. */
    public static Intent runQueuedAlarmWork() {
        // Takes the most recently queued item off the list and throws IndexOutOfBoundsException if
        // none was queued. The work runs on the test thread; the activity it started, or null, is
        // read back.
        JobWorkItem work = ShadowJobWork.ENQUEUED.remove(ShadowJobWork.ENQUEUED.size() - 1);
        Robolectric.buildService(AlarmService.class).create().get().onHandleWork(work.getIntent());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Fires the scheduled alarm as AlarmManager does, then runs the work AlarmReceiver queued for it. */
    public static Intent fireNextAlarm() {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Fires the earliest scheduled alarm. Idling lets the receiver of its PendingIntent run
        // and queue the work that is run next.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        return runQueuedAlarmWork();
    }

    private Notification ongoing() {
        return shadowOf(notifications).getNotification(BaseApplication.NOTIFY_ALARM_SET_ID);
    }

    /**
     * Finds an ongoing-notification action by its localized title; null means the notification
     * does not offer it.
     */
    private Notification.Action action(int title) {
        for (Notification.Action action : ongoing().actions) {
            if (action.title.toString().equals(app.getString(title))) {
                return action;
            }
        }
        return null;
    }

    private static void press(Notification.Action action) throws Exception {
        // Sends the action's PendingIntent as a tap would, then idles so its receiver has updated
        // the alarm and the notification.
        action.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nextAlarmIsAnAlarmClockWithANotificationThatSkipsUnskipsAndGoes() throws Exception {
        JSONObject alarm = AlarmsTest.alarm("wake", "06:30", Calendar.THURSDAY, true);
        app.getPreferences().edit().putString("alarms", new JSONArray().put(alarm).toString()).commit();
        app.startNextAlarm();

        // The expected time comes from Alarms.getNextAlarm on the same JSON, so the alarm clock
        // must use exactly that time.
        long next = Alarms.getNextAlarm(alarm).getTimeInMillis();
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals(next, scheduled.getAlarmClockInfo().getTriggerTime());
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.getType());
        // The alarm travels as the "alarm" extra, equal to the stored JSON as a string.
        assertEquals(alarm.toString(), shadowOf(scheduled.operation).getSavedIntent().getStringExtra("alarm"));
        // The text is the NotificationAlarm string with TIME replaced by weekday and time, for
        // example "Thursday, 06:30" in an English locale.
        assertEquals(app.getString(R.string.NotificationAlarm).replace("TIME", new SimpleDateFormat("EEEE, HH:mm").format(next)),
                ongoing().extras.getString(Notification.EXTRA_TEXT));
        // Before skipping, only skip is offered, not unskip.
        assertNull(action(R.string.NotificationAlarm_unskipAlarm));

        // Skip: the stored alarm is skipped until this time, the alarm clock moves a week on.
        press(action(R.string.NotificationAlarm_skipAlarm));
        assertEquals(next, new JSONArray(app.getPreferences().getString("alarms", "")).getJSONObject(0).getLong("skipUntil"));
        // The alarm clock moves one week past the skipped time, with an hour of tolerance for a
        // daylight-saving change.
        assertEquals(next + 7L * 24 * 3600 * 1000, shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs(), 3600 * 1000);
        assertNull(action(R.string.NotificationAlarm_skipAlarm));

        // Unskip removes skipUntil, brings the alarm clock back to the original time exactly and
        // offers skip again.
        press(action(R.string.NotificationAlarm_unskipAlarm));
        assertFalse(new JSONArray(app.getPreferences().getString("alarms", "")).getJSONObject(0).has("skipUntil"));
        assertEquals(next, shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs());
        assertNotNull(action(R.string.NotificationAlarm_skipAlarm));

        // Remove icon: the notification goes and stays away; the alarm stays set.
        press(action(R.string.NotificationAlarm_removeIcon));
        assertFalse(app.getPreferences().getBoolean(BaseApplication.PREFERENCE_KEY_SHOW_NOTIFICATIONS, true));
        assertNull(ongoing());
        assertEquals(next, shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void bootQueuesAlarmServiceWorkThatStartsNoAlarm() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowJobWork.ENQUEUED.size());
        assertEquals(AlarmService.class.getName(), ShadowJobWork.ENQUEUED.get(0).getIntent().getComponent().getClassName());
        // No alarm is stored in this test, so the boot work starts no activity.
        assertNull(runQueuedAlarmWork());
    }
}
