/*
 * Schedules the next stored alarm, shows its status-bar notification and does the app's startup
 * setup. onCreate opens the private preferences, creates the notification channels, stores the
 * install day once, schedules the next alarm and starts the Facebook SDK. startNextAlarm cancels
 * any pending alarm broadcast and registers a new one to AlarmReceiver that carries the alarm
 * JSON. It then posts an ongoing notification whose actions remove the icon, skip the alarm or
 * un-skip it. skipNextAlarm and unskipNextAlarm change the stored alarms and then call
 * startNextAlarm, so the schedule and the notification are rebuilt from the alarms held in the
 * preferences field.
 */
package com.dratara.base;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.util.Log;

import com.dratara.base.tools.AlarmReceiver;
import com.dratara.base.tools.Alarms;
import com.dratara.base.tools.TimeHelper;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseApplication extends Application {

    private static String TAG = "BaseApplication";

    /**
     * One id for the alarm notification, so each notify replaces the previous one and
     * stopNextAlarm or showNotification(null) can cancel it.
     */
    public static final int NOTIFY_ALARM_SET_ID = 1;

    /**
     * Channel ids that initChannel creates; on Android O and later a notification is shown only if
     * its builder names one of them.
     */
    public static final String NOTIFICATION_CHANNEL_ID_ALARMS = "AlarmsChannel";
    public static final String NOTIFICATION_CHANNEL_ID_INFORMATION = "InformationChannel";

    /**
     * Actions set on the intents sent to AlarmReceiver. START_NEXT_ALARM is also part of the
     * scheduled broadcast's identity: stopNextAlarm rebuilds an intent with this action and
     * request code 79 to find that broadcast and cancel it.
     */
    public static final String INTENT_ACTION_SKIP_NEXT_ALARM =
        "BaseApplication.SkipNextAlarm";
    public static final String INTENT_ACTION_START_NEXT_ALARM =
        "BaseApplication.StartNextAlarm";
    public static final String INTENT_ACTION_UNSKIP_NEXT_ALARM =
        "BaseApplication.UnSkipNextAlarm";

    public static final String INTENT_ACTION_REMOVE_STATUSBAR_ICON =
            "BaseApplication.RemoveStatusBarIcon";

    /**
     * startNextAlarm reads this with a default of true, so notifications appear until the key is
     * stored as false.
     */
    public static final String PREFERENCE_KEY_SHOW_NOTIFICATIONS = "showNotifications";

    private TimeHelper timeHelper;

    /**
     * Holds the start of the first-launch day and is written only once, in onCreate.
     */
    public static final String PREF_KEY_INSTALL_DATE = "installdate";

    /**
     * Private preferences named com.dratara.app, assigned in onCreate, so getPreferences returns
     * null before that; the alarm list and the install date are read from here.
     */
    private SharedPreferences preferences;
    public SharedPreferences getPreferences() {
        return preferences;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be opened before TimeHelper and startNextAlarm below, because both read it.
        preferences = getSharedPreferences("com.dratara.app", Context.MODE_PRIVATE);

        // The channels must exist before startNextAlarm posts its first notification.
        initChannel();

        timeHelper = new TimeHelper(preferences);
        // Only the first launch writes the key. Hour, minute and second are set to zero so the
        // value marks the start of that day; the milliseconds of the current time are kept.
        if (!timeHelper.keyExists(PREF_KEY_INSTALL_DATE)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            timeHelper.putTimestamp(PREF_KEY_INSTALL_DATE, calendar.getTimeInMillis());
        }

        try {
            // The alarm is re-registered each time the process starts; a JSON error is logged and
            // startup continues.
            startNextAlarm();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
    }

    /**
     * Returns true as soon as any stored alarm has a skipUntil key, not only the next alarm, and
     * the loop stops at the first match. showNotification uses the result to choose between the
     * skip and the un-skip action.
     */
    private boolean hasSkippedAlarm()
            throws JSONException {

        boolean nextAlarmHasBeenSkipped = false;
        JSONArray alarms = Alarms.getAlarms(preferences, false);
        for (int i = 0; i < alarms.length(); i++) {
            JSONObject alarm = alarms.getJSONObject(i);
            if (alarm.has("skipUntil")) {
                Log.d(TAG, "nextAlarmHasBeenSkipped: " + alarm.toString());
                nextAlarmHasBeenSkipped = true;
                break;
            }
        }

        return nextAlarmHasBeenSkipped;
    }

    /**
     * Initialize Notification channels for OREO
     * Needed for displaying customizable notifications
     */
    public void initChannel() {

        // Notification channels exist only from API 26; below that NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String name = "Alarms";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_ALARMS, name, importance);

        // Creating a channel that already exists does not reset the importance or any other
        // setting the user changed, so running this on every start keeps those choices.
        mNotificationManager.createNotificationChannel(mChannel);

        // InstallReceiver and UpdateReceiver post to this channel.
        mNotificationManager.createNotificationChannel(new NotificationChannel(
                NOTIFICATION_CHANNEL_ID_INFORMATION, "Information", importance));
    }

    // show notification to show that an alarm is set. Also show buttons to un-skip/skip, and
    // other way to remove notification.
    public void showNotification(JSONObject alarm)
            throws JSONException {

        Log.d(TAG, "showNotification(): " + alarm);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // A null alarm means nothing is scheduled, and the only effect is to cancel the
        // notification.
        if (alarm != null) {

            GregorianCalendar nextAlarm = Alarms.getNextAlarm(alarm);

            String alarmTimeString = "";
            // In 12-hour mode the hh pattern gives 01 to 12 and the am/pm suffix comes from
            // HOUR_OF_DAY, so Tuesday 14:30 becomes "Tuesday, 02:30 pm". SimpleDateFormat takes
            // the day name from the default locale.
            if (!DateFormat.is24HourFormat(this)) {
                alarmTimeString += new SimpleDateFormat("EEEE, hh:mm").format(nextAlarm.getTime());
                alarmTimeString += nextAlarm.get(Calendar.HOUR_OF_DAY) >= 12 ? " pm" : " am";
            }
            else {
                alarmTimeString += new SimpleDateFormat("EEEE, HH:mm").format(nextAlarm.getTime());
            }
            // The resource string holds a TIME placeholder, which is replaced with the formatted
            // time.
            String title = this.getString(R.string.NotificationAlarm).replace("TIME", alarmTimeString);

            // The app name becomes the notification title; the alarm line is set as the content
            // text further down.
            String contentText = this.getString(R.string.app_name);

            Intent intent;
            // Tries two activity class names in order and falls back to MainActivity in this
            // package if neither is on the class path.
            try {
                intent = new Intent(this, Class.forName("com.dratara.app.MainActivity"));
            }
            catch (ClassNotFoundException e) {
                try {
                    intent = new Intent(this, Class.forName("com.dratara.proapp.MainActivity"));
                }
                catch (ClassNotFoundException ee) {
                    intent = new Intent(this, MainActivity.class);
                }
            }
            // note: bring an already running activity to the front instead of starting another one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Request codes 78 to 80 and 111 to 113 keep each PendingIntent distinct; reusing one
            // would make two actions share or replace an intent.
            PendingIntent pIntent = PendingIntent.getActivity(this, 78, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            // Marked ongoing so the user cannot swipe it away; the remove-icon action is the way
            // to dismiss it.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                    NOTIFICATION_CHANNEL_ID_ALARMS)
                    .setSmallIcon(R.drawable.ic_logo_notif)
                    .setContentTitle(contentText)
                    .setOngoing(true);
            // The content intent was made with FLAG_CANCEL_CURRENT, so each repost replaces the
            // earlier PendingIntent for request code 78.
            builder.setContentIntent(pIntent);

            // "Remove icon" button or action
            String removeStatusBarIconStr = this.getString(R.string.NotificationAlarm_removeIcon);
            Intent remove_notification_intent = new Intent(this,
                    AlarmReceiver.class);
            remove_notification_intent.setAction(INTENT_ACTION_REMOVE_STATUSBAR_ICON);
            // With flags 0, a matching PendingIntent that already exists is returned unchanged, or
            // a new one is created; the three button intents differ only in their action.
            PendingIntent removeStatusBarIconPendingIntent = PendingIntent.getBroadcast(
                    getApplicationContext(), 111, remove_notification_intent, 0);

            builder.addAction(R.drawable.ic_notifications_stop,
                removeStatusBarIconStr, removeStatusBarIconPendingIntent);


            // "Skip next alarm" button or action
            if (!hasSkippedAlarm()) {
                // Skip is offered only while no alarm is skipped and a next alarm exists;
                // otherwise the else branch offers Un-skip and shows the skip notice and the alarm
                // line as expanded text.
                if (Alarms.getNextAlarm(this.preferences) != null) {
                    String skipAlarmStr = this.getString(R.string.NotificationAlarm_skipAlarm);
                    Intent skipAlarmIntent = new Intent(this,
                            AlarmReceiver.class);
                    skipAlarmIntent.setAction(INTENT_ACTION_SKIP_NEXT_ALARM);
                    PendingIntent skipPendingIntent = PendingIntent.getBroadcast(
                            getApplicationContext(), 112, skipAlarmIntent, 0);

                    builder.addAction(R.drawable.ic_stat_skip_next, skipAlarmStr,
                            skipPendingIntent);
                }
            }
            else {
                String skippedAlarmDescription = this.getString(R.string.NotificationAlarm_skipAlarm_text);
                skippedAlarmDescription += "\n" + title;

                String unSkipAlarmStr = this.getString(R.string.NotificationAlarm_unskipAlarm);
                Intent unSkipAlarmIntent = new Intent(this,
                        AlarmReceiver.class);
                unSkipAlarmIntent.setAction(INTENT_ACTION_UNSKIP_NEXT_ALARM);
                PendingIntent unSkipPendingIntent = PendingIntent.getBroadcast(
                        getApplicationContext(), 113, unSkipAlarmIntent, 0);

                NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
                textStyle.bigText(skippedAlarmDescription);
                builder.setStyle(textStyle);

                builder.addAction(R.drawable.ic_stat_skip_previous,
                        unSkipAlarmStr, unSkipPendingIntent);
            }

            builder.setContentText(title);

            Notification n = builder.build();

            // Posting again under the same id updates the existing notification instead of adding
            // a second one.
            notificationManager.notify(NOTIFY_ALARM_SET_ID, n);
        }
        else {

            // cancel all notifications like these
            notificationManager.cancel(NOTIFY_ALARM_SET_ID);
        }
    }

    /**
     * Delegates to TimeHelper, passing the stored install-date key and the day count.
     */
    public boolean isInstallDateGreaterOrEqualThan(int nrOfDays) {
        return timeHelper.isGreaterOrEqualThan(PREF_KEY_INSTALL_DATE, nrOfDays);
    }

    /**
     * Synchronized on the application, so two skip requests cannot interleave their reads and
     * writes of the alarm list. Finds the stored alarm whose content equals the next alarm, marks
     * it as skipped, saves it and reschedules.
     */
    public synchronized void skipNextAlarm() {
        try {
            // The index i found in this list is passed to updateAlarm, so it must follow the same
            // order as the stored alarms.
            JSONArray alarms = Alarms.getAlarms(this.preferences, true);
            JSONObject nextAlarm = Alarms.getNextAlarm(this.preferences);

            // org.json objects compare by reference, so both sides are parsed into Gson
            // elements, which compare by content.
            JsonParser parser = new JsonParser();
            // With no next alarm, nextAlarm is null, so this toString call throws and the
            // NullPointerException catch below ends the method without changing anything.
            JsonElement nextAlarmGson = parser.parse(nextAlarm.toString());

            for (int i = 0; i < alarms.length(); i++) {
                JsonElement currentAlarmGson = parser.parse(alarms.getJSONObject(i).toString());
                if (currentAlarmGson.equals(nextAlarmGson)) {
                    // skipUntil below gets the epoch milliseconds of the occurrence being skipped,
                    // computed from the alarm itself.
                    Log.d(TAG, "skip alarm found");
                    // a one-time alarm gets disabled when it is skipped.
                    if (nextAlarm.has("repeat") && !nextAlarm.getBoolean("repeat"))
                        nextAlarm.put("enabled", false);

                    // mark the alarm as "skipped" until the next alarm would occur.
                    nextAlarm.put("skipUntil", Alarms.getNextAlarm(nextAlarm).getTimeInMillis());

                    // this will take care of updating the alarms in the sharedprefs.
                    Alarms.updateAlarm(this, this.preferences, i, nextAlarm);

                    // reschedule the next alarm, which also refreshes the notification.
                    this.startNextAlarm();
                    // Only the first alarm with equal content is updated.
                    break;
                }
            }
        }
        catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void startNextAlarm()
            throws JSONException {
        // With no next alarm, stopNextAlarm clears both the pending broadcast and the
        // notification.
        JSONObject nextAlarm = Alarms.getNextAlarm(this.preferences);
        if (nextAlarm != null)
            this.startNextAlarm(nextAlarm);
        else
            this.stopNextAlarm();
    }

    public void startNextAlarm(JSONObject alarm)
            throws JSONException {
        Log.d(TAG, "startNextAlarm(): " + alarm);

        AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        /**
         * Reset previous alarm
         */
        stopNextAlarm();

        // register next alarm.
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        // Component, action and request code 79 must match those in stopNextAlarm, or the old
        // broadcast could not be found and cancelled.
        alarmIntent.setAction(INTENT_ACTION_START_NEXT_ALARM);
        // The alarm travels as a JSON string extra. Extras are ignored when PendingIntents are
        // matched, and FLAG_UPDATE_CURRENT writes the current extra.
        alarmIntent.putExtra("alarm", alarm.toString());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 79,
                alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        GregorianCalendar nextAlarm = Alarms.getNextAlarm(alarm);
        // Epoch milliseconds, the form RTC_WAKEUP and AlarmClockInfo expect.
        long triggerTime = nextAlarm.getTime().getTime();

        // setAlarmClock is exact and shown to the user as the next alarm, whose entry opens the
        // app's start screen; KitKat and later treat plain set as inexact, which is why setExact is
        // used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Request code 80 keeps this show intent separate from the alarm broadcast at code 79.
            PendingIntent showIntent = PendingIntent.getActivity(this, 80,
                    getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(triggerTime, showIntent);
            mgr.setAlarmClock(alarmClockInfo, pendingIntent);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            mgr.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        } else {
            mgr.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }

        // show notification:
        if (getPreferences().getBoolean(
                BaseApplication.PREFERENCE_KEY_SHOW_NOTIFICATIONS, true))
            this.showNotification(alarm);
    }

    /**
     * Removes the stored skip through Alarms and then reschedules, which also rebuilds the
     * notification and its actions.
     */
    public void unskipNextAlarm() {
        try {
            Log.d(TAG, "unskipNextAlarm");
            Alarms.removeAndSaveAlarmSkip(this, this.preferences);
            this.startNextAlarm();
        }
        catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Builds an intent equal to the scheduled one (same component, action and request code; extras
     * do not count), so getBroadcast returns that PendingIntent, or creates one that is cancelled
     * right away.
     */
    public void stopNextAlarm() {

        AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        alarmIntent.setAction(INTENT_ACTION_START_NEXT_ALARM);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 79,
                alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        /**
         * Reset previous alarm
         */
        mgr.cancel(pendingIntent);
        // Cancelling the PendingIntent itself makes the next getBroadcast create a new one instead
        // of reusing this one.
        pendingIntent.cancel();

        /**
         * Remove notification
         */
        NotificationManager nManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Runs even when notifications are turned off; cancelling a notification that is not shown
        // has no effect.
        nManager.cancel(NOTIFY_ALARM_SET_ID);
    }
}
