/*
 * Shows a full-screen alarm over the lock screen and plays it through the inherited player as a
 * playlist: the alarm's stream, an optional backup sound, then a bundled classic sound. A single
 * tap snoozes the alarm and a double tap stops it. The alarm's settings are a JSON object taken
 * from the launch intent, or else from the previous alarm in preferences, or else a built-in
 * default. The alarmState field drives onCreate, the call listener, snooze and stop. It is saved
 * across recreation together with the snooze end time, the volume-ramp position and the auto-stop
 * time. Snoozing schedules a wake-up broadcast and shows a countdown, while stopping updates the
 * stored alarm and finishes.
 */
package com.dratara.base;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextClock;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dratara.base.player.GuiPlayerActivity;
import com.dratara.base.player.PlayerService;
import com.dratara.base.player.VolumeBackup;
import com.dratara.base.tools.AlarmReceiver;
import com.dratara.base.tools.Alarms;
import com.dratara.base.tools.BedrRestClient;
import com.dratara.base.tools.IncreaseVolumeTimer;
import com.dratara.base.tools.WIFIInternetConnectionDetector;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.SnoozeCountDownTimer;

//plays alarm sound

public class AlarmActivity extends GuiPlayerActivity implements         GestureDetector.OnGestureListener {

    private static String TAG = "AlarmActivity";
    /**
     * Actions handled by onNewIntent; the stop action is sent by the notification's stop button
     * and by the auto-stop alarm set in onCreate.
     */
    public final static String INTENT_ACTION_STOP = "AlarmActivity.Stop";
    public final static String INTENT_ACTION_SNOOZE = "AlarmActivity.Snooze";
    /**
     * ID of the ongoing notification posted by showNotification; stop cancels exactly this ID.
     */
    public final static int NOTIFY_ALARM_RUNNING_ID = 2;
    /**
     * Relative path passed to BedrRestClient.get by reportCountUp together with the stream's id.
     */
    private static String countUpUrl = "report/countUp";
    protected View wrapper;
    protected TextView tvSnooze, tvStationName;
    protected TextClock textClock;
    protected TextView textDate;
    protected TextView textClockAMPM;
    protected GestureDetectorCompat mDetector;
    /**
     * Alarm settings read in init; keys used here include stream (title, url, volume, id),
     * backupsound, systemspeaker, increasevolume, increasevolumetime, vibration, autostop,
     * snoozetime, wifionly, wifiautoturnon, repeat and skipUntil.
     */
    protected JSONObject alarm;
    /**
     * Runs the 10-second delayed start queued by init; every removeCallbacksAndMessages(null) call
     * on it drops that pending start.
     */
    private Handler handler;
    private WIFIInternetConnectionDetector wifiDetector;
    private VolumeBackup volumeBackup;
    private SnoozeCountDownTimer countDownTimer;
    private Vibrator vibrator;
    private IncreaseVolumeTimer increaseVolumeTimer;
    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;
    /**
     * Epoch milliseconds at which the snooze ends; it is saved and restored only while the state
     * is SNOOZING.
     */
    private long nextAlarmTime;
    /**
     * PendingIntent for the auto-stop alarm; snooze, stop and onDestroy cancel it so a stopped or
     * snoozed alarm is not stopped again later.
     */
    private PendingIntent autoStopIntent;
    /**
     * NONE until playback actually starts, so it stays NONE while a delayed start is pending or
     * when a call was active at launch.
     */
    private AlarmState alarmState = AlarmState.NONE;
    // vibrate, then pause, repeated
    int vibrateMillis = 5000;
    int pauseMillis = 10000;
    /**
     * Pattern {0, 5000, 10000}: no initial delay, vibrate 5 s, pause 10 s; vibrate(pattern, 0)
     * repeats from index 0, giving a 15-second cycle until vibrator.cancel().
     */
    long[] vibrationPattern = {0L, vibrateMillis, pauseMillis};
    private final long pollIntervalMillis = 1000;
    /**
     * URL the player last reported through onAudioUrlChanged; it is saved so a recreated activity
     * can restore the volume and the backup-sound label for the same source.
     */
    private String audioUrl = "";
    /**
     * Becomes true once a fixed volume is applied or the user confirms the volume-key warning;
     * after that, onKeyDown steps the volume directly instead of showing the dialog.
     */
    private boolean volumeOverridden = false;
    /**
     * Ramp position and volume restored from saved state and passed to IncreaseVolumeTimer.start,
     * so a recreated activity continues the ramp instead of starting again from zero.
     */
    private int increaseVolumeStartTime = 0;
    private float increaseVolumeStartVolume = 0;
    /**
     * Epoch milliseconds of the auto-stop; 0 means none, and snooze and stop reset it to 0 so the
     * saved value does not reschedule it.
     */
    private long autoStopTime = 0;

    /**
     * The handler and the call listener are built here so they exist before onCreate runs init;
     * Handler() binds to the looper of the thread that constructs the activity.
     */
    public AlarmActivity() {
        super();
        this.handler = new Handler();
        // Reacts only while PLAYING: when a call ends it restarts playback, and when a call rings
        // or is answered it releases the player and stops vibration.
        this.phoneStateListener = new PhoneStateListener() {
            private boolean firstEvent = true;
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                Log.d(TAG, "oncallstatechanged: " + state);
                // Registering a PhoneStateListener immediately delivers the current state, so the
                // first callback is skipped to avoid restarting a player that init just started.
                if(!firstEvent) { //ignore first call, always passes STATE_IDLE
                    if (alarmState == AlarmState.PLAYING) {
                        // Any delayed start queued by init is dropped so it cannot restart
                        // playback during or right after a call.
                        handler.removeCallbacksAndMessages(null);
                        switch (state) {
                            case TelephonyManager.CALL_STATE_IDLE:
                                // The player is restarted only if it is not already READY;
                                // release() first discards any half-prepared player before
                                // startPlayer builds the playlist again.
                                if (alarmState != AlarmState.SNOOZING && alarmState != AlarmState.STOPPED && getCurrentState() != PlayerService.PlayerState.STATE_READY) {
                                    try {
                                        release();
                                        startPlayer();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Log.e(TAG, e.getMessage());
                                    }
                                }
                                break;
                            case TelephonyManager.CALL_STATE_OFFHOOK:
                            case TelephonyManager.CALL_STATE_RINGING:
                                // Only an active or starting player is released; a player in any
                                // other state is left as it is.
                                if (getCurrentState() == PlayerService.PlayerState.STATE_PREPARING || getCurrentState() == PlayerService.PlayerState.STATE_BUFFERING || getCurrentState() == PlayerService.PlayerState.STATE_READY) {
                                    release();
                                    vibrator.cancel();
                                }
                                break;
                        }
                    }
                }
                // Cleared after every callback, so only the very first event is ignored.
                firstEvent = false;
            }
        };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onnewintent");
        if(intent.getAction() != null) {
            switch (intent.getAction()) {
                case AlarmActivity.INTENT_ACTION_STOP:
                    stop();
                    break;
                case AlarmActivity.INTENT_ACTION_SNOOZE:
                    try {
                        snooze();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, e.getMessage());
                    }
                    try {
                        // After snoozing, the task goes to the background while the countdown and
                        // the scheduled broadcast keep running; any failure to move it is only
                        // printed.
                        moveTaskToBack(true);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Schedules the next wake-up broadcast carrying this alarm's JSON; on API 21+ it is registered
     * as an alarm clock, whose entry opens the app's start screen, on 19 to 20 as exact, and below
     * that with plain set.
     */
    private void scheduleAlarm(long time) {
        Log.d(TAG, "setFutureAlarm()");
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        intent.setAction("BaseApplication.StartNextAlarm");
        intent.putExtra("alarm", alarm.toString());
        // Fixed request code 79 with FLAG_UPDATE_CURRENT: each snooze replaces the same pending
        // broadcast and refreshes its alarm extra instead of adding another one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 79, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The showIntent is what the system opens from its alarm-clock entry; here it is the
            // package's launcher intent.
            PendingIntent showIntent = PendingIntent.getActivity(getApplicationContext(), 80,
                    getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(time, showIntent), pendingIntent);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }

    /**
     * SNOOZING and STOPPED both block a restart from the call listener; STOPPED is entered only by
     * stop(), which also finishes the activity.
     */
    static enum AlarmState {NONE, PLAYING, SNOOZING, STOPPED}

    /**
     * Called when the playing URL changes and when a PLAYING activity is recreated. With
     * increasevolume set it hands off to the ramp; otherwise it applies the stream's volume, or
     * the backup sound's volume when the URL is the backup URL. The bundled classic file is not
     * the backup URL, so it plays at the stream volume.
     */
    private void updateVolume(String url) {
        String backupSoundUrl = getBackupSoundUrl();
        try {
            if (alarm.getBoolean("increasevolume")) {
                startVolumeIncrease(url, backupSoundUrl);
            } else {
                int stream;
                if (alarm.getBoolean("systemspeaker")) {
                    stream = AudioManager.STREAM_ALARM;
                } else {
                    stream = AudioManager.STREAM_MUSIC;
                }
                Log.d(TAG, "onaudiourlchanged");
                if (!url.equals(backupSoundUrl)) {
                    Log.d(TAG, "onaudiourlchanged setvolume" + (float) alarm.getJSONObject("stream").getDouble("volume"));
                    setVolume((float) alarm.getJSONObject("stream").getDouble("volume"), stream);
                } else {
                    setVolume((float) alarm.getJSONObject("backupsound").getDouble("volume"), stream);
                }
                // From here on the volume keys adjust the volume directly, because no ramp is
                // running that they could interfere with.
                volumeOverridden = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * The first call creates the ramp timer and starts it at the saved position. Later calls, such
     * as a switch from the stream to the backup sound, only change its target volume, so the ramp
     * is not restarted.
     */
    private void startVolumeIncrease(String activeUrl, String backupSoundUrl) throws JSONException {
        float maxVolume;
        if (!activeUrl.equals(backupSoundUrl))
            maxVolume = (float) alarm.getJSONObject("stream").getDouble("volume");
        else {
            maxVolume = (float) alarm.getJSONObject("backupsound").getDouble("volume");

        }
        int duration = alarm.getInt("increasevolumetime");
        if (increaseVolumeTimer == null) {
            increaseVolumeTimer = new IncreaseVolumeTimer(this, maxVolume, duration, alarm.getBoolean("systemspeaker"));
            increaseVolumeTimer.start(increaseVolumeStartTime, increaseVolumeStartVolume);
        } else
            increaseVolumeTimer.setMaxVolume(maxVolume);
    }

    private boolean isAirplaneModeOn(Context context) {
        // Reads the airplane-mode key through Settings.System with a default of 0, so a missing
        // value counts as off and any nonzero value counts as on.
        return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Clears every notification of the app and posts one ongoing notification with ID 2. It has a
     * stop button, and tapping the notification opens AlarmActivity.
     */
    private void showNotification(String contentTitle, String contentText) {
        Log.d(TAG, "setNotification() contentTitle: " + contentTitle + " contentText: " + contentText);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "AlarmsChannel")
                        .setSmallIcon(R.drawable.ic_logo_notif)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText).setOngoing(true);
        try {
            // Resolves the runtime class, so a subclass of this activity receives the stop intent
            // itself.
            Class myClass = Class.forName(getClass().getName());
            Intent myIntent = new Intent(this, myClass);
            myIntent.setAction(INTENT_ACTION_STOP);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Using the current time truncated to an int as the request code makes this stop
            // PendingIntent distinct from earlier ones.
            PendingIntent piSts= PendingIntent.getActivity(this, (int)System.currentTimeMillis (), myIntent, 0);
            mBuilder.addAction (R.drawable.ic_notifications_stop, getString(R.string.alarmActivity_notification_action_stop), piSts);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, AlarmActivity.class);
        // Request code 78 with FLAG_UPDATE_CURRENT reuses one content intent across snoozes.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 78, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        notificationManager.notify(NOTIFY_ALARM_RUNNING_ID, mBuilder.build());
    }

    /**
     * The order matters: the alarm JSON must be loaded before Wi-Fi handling and the views that
     * read it, and the vibration and foreground setup come before playback. Playback and the count
     * report start only in state NONE, that is, on a fresh start; a restore in state SNOOZING
     * skips the call listener, vibration and foreground setup.
     */
    private void init() throws JSONException {
        Log.d(TAG, "init()");
        this.wifiDetector = new WIFIInternetConnectionDetector(this);

        volumeBackup = new VolumeBackup((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE));

        try {
            // If the extra is missing or not valid JSON, the exception is only printed and alarm
            // stays null, which leads to the fallback below.
            alarm = new JSONObject(getIntent().getStringExtra("alarm"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without a stream key the previous alarm from preferences is used. If there is none, a
        // default plays the bundled classic file at volume 0.5, with a 1-minute snooze, no
        // auto-stop, no ramp and no vibration. The default stream has no id, so reportCountUp's id
        // lookup throws and is only logged.
        if(alarm == null || !alarm.has("stream")) { //manual restart
            alarm = Alarms.getPrevAlarm(preferences);
            if(alarm == null) { //not enabled alarms

                File classicSoundFile = Alarms.getClassicAlarmFile(this);
                alarm = new JSONObject("{\"stream\": { \"title\": \"Default Alarm Sound\", \"volume\": 0.5, \"url\": \"" + classicSoundFile.getAbsolutePath() + "\" }, \"systemspeaker\": false, \"increasevolume\": false, \"vibration\": false, \"autostop\": 0, \"snoozetime\": 1, \"wifionly\": false }"); //set default alarm if there is no alarm in preferences
            }
        }
        boolean wifiWasEnabled = false;
        // Wi-Fi is switched on only if it is off, airplane mode is off and wifiautoturnon is true;
        // wifiWasEnabled then lets the start below wait for the connection.
        if(!this.wifiDetector.isEnabled() && !isAirplaneModeOn(this) && alarm.has("wifiautoturnon") && alarm.getBoolean("wifiautoturnon")) {
            this.wifiDetector.enableWifi();
            this.wifiDetector.reconnect();
            wifiWasEnabled = true;
        }

        this.wrapper = findViewById(R.id.wrapper);

        this.tvStationName = (TextView) findViewById(R.id.tvStationName);
        this.tvStationName.setText(this.alarm.getJSONObject("stream").getString("title"));

        this.textClock = (TextClock) findViewById(R.id.textClock);
        this.textClockAMPM = (TextView) findViewById(R.id.textClockAMPM);
        // In 12-hour mode the clock shows hh:mm and the am/pm marker goes to its own label; in
        // 24-hour mode that label is hidden.
        if(!DateFormat.is24HourFormat(this)) {
            this.textClock.setFormat12Hour("hh:mm");
            SimpleDateFormat sdf = new SimpleDateFormat("a");
            this.textClockAMPM.setText(sdf.format(new Date()));
        } else
            this.textClockAMPM.setVisibility(View.GONE);

        this.textDate = (TextView) findViewById(R.id.textDate);

        this.textDate.setText(getDateText());
        // The clock view sets its text every minute; the date and the am/pm label follow it, so
        // they change at midnight and noon.
        this.textClock.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                textDate.setText(getDateText());
                textClockAMPM.setText(new SimpleDateFormat("a").format(new Date()));
            }
        });
        this.tvSnooze = (TextView) findViewById(R.id.tvSnooze);
        this.tvSnooze.setVisibility(View.GONE);

        this.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        this.telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // In states NONE and PLAYING the call listener is registered, vibration starts if no call
        // is active, old notifications are cleared and the foreground notification is posted.
        if (this.alarmState == AlarmState.NONE || this.alarmState == AlarmState.PLAYING) {
            this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) { //only vibrate if no call happening
                if (alarm.getBoolean("vibration")) {
                    vibrator.vibrate(vibrationPattern, 0);
                }
            }
            // A SecurityException from cancelAll is caught so that the foreground setup below
            // still runs.
            try {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
            } catch(Exception securityException) {
                Log.e(TAG, "Cancel Notification failed due to SecurityException");
            }
            startForegroundAlarm(R.drawable.ic_logo_notif, getString(R.string.app_name), getString(R.string.alarmActivity_startForeground_Text));
        }
        if (this.alarmState == AlarmState.NONE) {
            // If a call is active at launch, no player is started here and the state stays NONE.
            if (this.telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) { //only start radio if no call happening
                Log.d(TAG, "is connected: " + wifiDetector.isConnected());
                // If Wi-Fi was just turned on and is not connected yet, playback waits 10 s for
                // it. Until then the state stays NONE, so the runnable also unlocks the
                // orientation, which onCreate only does when the state is not NONE.
                if (wifiWasEnabled && !this.wifiDetector.isConnected()) {

                    this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                startPlayer();
                                alarmState = AlarmState.PLAYING;
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e(TAG, e.getMessage());
                            }
                        }
                    }, 10000);
                } else {
                    startPlayer();
                    this.alarmState = AlarmState.PLAYING;
                }
            }
            // The play count is reported on every fresh start, even when a call prevented
            // playback.
            reportCountUp();
        }

        // A single confirmed tap snoozes and a double tap stops; the confirmed-tap callback waits
        // out the double-tap timeout, so a double tap does not also snooze.
        this.mDetector = new GestureDetectorCompat(this, this);
        mDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                stop();
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                try {
                    snooze();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    Log.e(TAG, e1.getMessage());
                }
                return false;
            }
        });

        wrapper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mDetector.onTouchEvent(event);
            }
        });
    }

    private void startPlayer() throws JSONException {
        // The playlist holds the stream unless wifionly is set and Wi-Fi is not connected, then
        // the backup sound if there is one, then always the classic file. For example, with
        // wifionly true, no connection and a backup present, the list is [backup, classic].
        Log.d(TAG, "startplayer");
        File classicSoundFile = Alarms.getClassicAlarmFile(this);
        // create playlist
        List<String> listOfURLs = new ArrayList<>();
        if (!alarm.getBoolean("wifionly") || wifiDetector.isConnected())
            listOfURLs.add(alarm.getJSONObject("stream").getString("url"));
        try {
            listOfURLs.add(alarm.getJSONObject("backupsound").getString("url"));
        } catch (JSONException ignored) {
        }
        listOfURLs.add(classicSoundFile.getAbsolutePath());

        Log.d(TAG, "playlist: " + listOfURLs.toString());
        // The stream's volume is passed here whatever the first entry is; onAudioUrlChanged then
        // calls updateVolume to set the volume that fits the actual source.
        float volume = (float) alarm.getJSONObject("stream").getDouble("volume");
        Log.d(TAG, "startPlayer() volume: " + volume);
        playUrl(alarm.getJSONObject("stream"), listOfURLs.toArray(new String[0]), volume, alarm.getBoolean("systemspeaker"));
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
    }

    private String getDateText(){
        // The language is taken from the resource configuration, while SimpleDateFormat formats
        // with the default locale. German gets day-before-month ("EEE, d. MMM") and every other
        // language month-before-day, for example "Mon, Mar 4".
        @SuppressWarnings("deprecation")
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getResources().getConfiguration().getLocales().get(0) : getResources().getConfiguration().locale;
        Log.d(TAG, "language: " + locale.getLanguage());
        String dateFormat;
        if(!locale.getLanguage().toLowerCase().equals("de")) {
            dateFormat = "EEE, MMM d";
        } else {
            dateFormat = "EEE, d. MMM";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(new Date());
    }

    /**
     * Returns the backup sound's URL, or an empty string when the alarm has none or it cannot be
     * read.
     */
    private String getBackupSoundUrl() {
        String res = "";
        if (alarm.has("backupsound")) {
            try {
                res = alarm.getJSONObject("backupsound").getString("url");

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
        }
        return res;
    }

    /**
     * Fire-and-forget GET with the stream's id; success and failure responses are only logged, and
     * nothing waits for them.
     */
    private void reportCountUp() {
        Log.d(TAG, "countUpStation()");
        try {
            String url = countUpUrl;

            RequestParams params = new RequestParams();
            params.add("stream_id", String.valueOf(alarm.getJSONObject("stream").getInt("id")));
            Log.d("countUpStation", "countUpStation: " + url);
            BedrRestClient.get(url, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.d("countUpStation", "countup response: " + response.toString());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                    Log.d("countUpStation", "countup response: " + errorResponse);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * True for the bundled classic file or the backup URL. Because the classic check comes first
     * in the ||, the classic file still counts even when the alarm has no backupsound and the
     * second lookup would throw.
     */
    protected boolean isBackupSound(String url) {
        Log.d(TAG, "isBackupSound() url: " + url);
        boolean res = false;
        try {
            if (url.endsWith("classic_alarm1.ogg") || url.equals(alarm.getJSONObject("backupsound").getString("url")))
                res = true;
        } catch (JSONException ignored) {
        }
        return res;
    }

    @Override
    public void onAudioUrlChanged(String url) {
        Log.d(TAG, "onAudioUrlChanged() url: " + url);
        this.audioUrl = url;
        //a fallback sound is playing: report the alarm stream as broken
        try {
            if (url.endsWith("classic_alarm1.ogg") || (alarm.has("backupsound") && url.equals(alarm.getJSONObject("backupsound").getString("url"))))
                reportBrokenStream(alarm.getJSONObject("stream").getInt("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        updateVolume(url);
    }


    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
    }

    @Override
    protected synchronized void onCreate(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("currentState")) {
                this.alarmState = (AlarmState) savedInstanceState.getSerializable("currentState");

                if (this.alarmState == AlarmState.SNOOZING) {
                    this.nextAlarmTime = savedInstanceState.getLong("nextAlarmMillis");
                }
            }
            this.audioUrl = savedInstanceState.getString("currentStreamUrl");
            this.increaseVolumeStartTime = savedInstanceState.getInt("increaseVolumeStartTime", 0);
            this.increaseVolumeStartVolume = savedInstanceState.getFloat("increaseVolumeStartVolume", 0);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
        Log.d(TAG, "oncreate bundle " + savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.activity_alarm);

        // API 27 and newer use the activity methods to show over the lock screen and turn the
        // screen on; older versions use window flags. Both keep the screen on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onCreate(savedInstanceState);
        unlock();
        try {
            init();
            Log.d(TAG, "onCreate after init");
            // A restore in SNOOZING forces snooze with the saved end time, which rebuilds the
            // countdown, the scheduled broadcast and the notification. Forcing is needed because
            // snooze otherwise ignores an activity that is already SNOOZING.
            if (this.alarmState == AlarmState.SNOOZING) {
                snooze(savedInstanceState.getLong("nextAlarmMillis"), true);
            }
            if(savedInstanceState != null) {
                // On a restore the info text comes back and, if PLAYING, the volume or ramp for
                // the saved URL is applied again.
                tvInfo.setText(savedInstanceState.getString("infotext"));
                if (this.alarmState == AlarmState.PLAYING)
                    updateVolume(audioUrl);
            }
            if (this.alarmState == AlarmState.NONE || this.alarmState == AlarmState.PLAYING) {
                // onSaveInstanceState always stores autoStopStartTime, so after recreation the
                // saved value, 0 included, takes precedence. On a fresh start the time is now plus
                // autostop minutes, for example 07:00 with autostop 15 gives 07:15.
                if(savedInstanceState != null && savedInstanceState.containsKey("autoStopStartTime")) {
                    autoStopTime = savedInstanceState.getLong("autoStopStartTime");
                } else if(alarm.getInt("autostop") > 0) {
                    Log.d(TAG, "autostop after: " + alarm.getInt("autostop"));
                    Calendar autoStopCalendar = Calendar.getInstance();
                    autoStopCalendar.add(Calendar.MINUTE, alarm.getInt("autostop"));
                    autoStopTime = autoStopCalendar.getTimeInMillis();
                }
                if(autoStopTime > 0) {
                    //auto stop alarm
                    Intent myIntent;
                    try {
                        PackageInfo info = getPackageManager().getPackageInfo(
                                getPackageName(), 0);
                        // Looks up a class named AlarmActivity in the app's package name; if it is
                        // not found, this class is used.
                        Class myClass = Class.forName(info.packageName + ".AlarmActivity");
                        myIntent = new Intent(getBaseContext(), myClass);
                    } catch (ClassNotFoundException |  PackageManager.NameNotFoundException e) {
                        myIntent = new Intent(getBaseContext(), AlarmActivity.class);
                    }
                    myIntent.setAction(AlarmActivity.INTENT_ACTION_STOP);
                    // SINGLE_TOP with CLEAR_TOP delivers the stop action to the running instance's
                    // onNewIntent.
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    autoStopIntent = PendingIntent.getActivity(this, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    ((AlarmManager)getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,autoStopTime,autoStopIntent);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, autoStopTime, autoStopIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, autoStopTime, autoStopIntent);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        // The orientation stays locked only while the state is NONE, that is, while a delayed
        // start is pending or playback was blocked by a call.
        if(this.alarmState != AlarmState.NONE)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Listener, ramp, auto-stop, delayed starts and the snooze countdown are all released here
        // so nothing fires after the activity is gone.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (this.telephonyManager != null && this.phoneStateListener != null)
            this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);

        if (this.increaseVolumeTimer != null)
            this.increaseVolumeTimer.stop();
        if(this.autoStopIntent != null) {
            this.autoStopIntent.cancel();
        }
        if (this.handler != null)
            this.handler.removeCallbacksAndMessages(null);
        if (this.countDownTimer != null)
            this.countDownTimer.cancel();
        // Releases the orientation lock, which is still set if the activity dies while in NONE.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onDestroy();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true from onDown is needed for the gesture detector to keep receiving the
        // gesture and report taps and double taps.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && alarmState == AlarmState.PLAYING) {
            if (!volumeOverridden) {
                // If no ramp is running and no volume has been set, the key does nothing;
                // confirming the dialog stops the ramp and switches to manual steps.
                if (increaseVolumeTimer != null) { //in case that user has not changed alarm volume, display warning
                    new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Volume key pressed")
                            .setContentText("Manually pressing the volume key will disable the automatic volume increase. Proceed?")
                            .setConfirmText(getString(R.string.general_okay))
                            .setCancelText(getString(R.string.general_cancel))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                    if (increaseVolumeTimer != null)
                                        increaseVolumeTimer.stop();
                                    volumeOverridden = true;
                                }
                            }).show();
                }
            } else { //manually increase or decrease volume
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                try {
                    int stream;
                    if (alarm.getBoolean("systemspeaker")) {
                        stream = AudioManager.STREAM_ALARM;
                    } else {
                        stream = AudioManager.STREAM_MUSIC;
                    }
                    int currStreamVol = audioManager.getStreamVolume(stream);
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                        currStreamVol++;
                    else
                        currStreamVol--;
                    // The new index is turned into a fraction of the stream's maximum; for example
                    // index 5 of 7 with volume up gives 6/7, about 0.857.
                    setVolume((float) currStreamVol / (float) audioManager.getStreamMaxVolume(stream), stream);

                } catch (JSONException e1) {
                    Log.e(TAG, e1.getMessage());
                } catch (RemoteException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public void onPlayerError(PlayerService.PLAYER_ERROR_TYPE error) {
        Log.e(TAG, "onPlayerError()");
    }

    @Override
    public void onPlayerStateChanged(PlayerService.PlayerState state) {
        Log.d(TAG, "onPlayerStateChanged() state: " + state);
        // When a backup or classic sound becomes ready, a notice about the backup sound replaces
        // the default state text.
        if (state == PlayerService.PlayerState.STATE_READY && isBackupSound(audioUrl)) {
            tvInfo.setText(getString(R.string.alarmActivity_info_playBackupSound));
        } else super.onPlayerStateChanged(state);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("currentState", this.alarmState);
        savedInstanceState.putString("currentStreamUrl", this.audioUrl);
        if (this.alarmState == AlarmState.SNOOZING) {
            savedInstanceState.putLong("nextAlarmMillis", this.nextAlarmTime);
        }
        savedInstanceState.putString("infotext", tvInfo.getText().toString());
        if (this.increaseVolumeTimer!= null) {
            savedInstanceState.putInt("increaseVolumeStartTime", this.increaseVolumeTimer.getCurrentTime());
            savedInstanceState.putFloat("increaseVolumeStartVolume", this.increaseVolumeTimer.getCurrentVolume());
        }
        savedInstanceState.putLong("autoStopStartTime", autoStopTime);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Snooze length in minutes from the alarm; for example snoozetime 5 gives now plus 300000 ms.
     */
    protected synchronized void snooze() throws JSONException {
        this.nextAlarmTime = (System.currentTimeMillis() + (1000 * 60 * alarm.getInt("snoozetime")));
        this.snooze(this.nextAlarmTime, false);
    }

    /**
     * Runs only from NONE or PLAYING unless forced, so a second tap while snoozing changes
     * nothing. It stops the call listener, auto-stop, ramp, pending start, player and vibration,
     * and restores the saved volume. It then starts the countdown, schedules the wake-up broadcast
     * and posts the snooze notification.
     */
    protected synchronized void snooze(long snoozeTime, boolean forced) throws JSONException {
        Log.d(TAG, "snooze()");

        if (forced || this.alarmState == AlarmState.NONE || this.alarmState == AlarmState.PLAYING) {
            this.alarmState = AlarmState.SNOOZING;
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            Log.d(TAG, "cancel pending autostop intent2");
            if(autoStopIntent != null) {
                autoStopIntent.cancel();
                autoStopTime = 0;
            }
            if (increaseVolumeTimer != null)
                increaseVolumeTimer.stop();
            // Pending delayed starts are removed before release, otherwise a queued startPlayer
            // could resume the alarm during snooze.
            handler.removeCallbacksAndMessages(null);
            release();
            volumeBackup.restore(this);
            vibrator.cancel();

            stopForeground(false);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            imageView.setVisibility(View.INVISIBLE);
            // The countdown runs for the remaining milliseconds, so after a restore it covers only
            // the time that is left, updating tvSnooze once per second.
            countDownTimer = new SnoozeCountDownTimer(this, snoozeTime - System.currentTimeMillis(), 1000, tvSnooze);
            countDownTimer.start();
            this.scheduleAlarm(snoozeTime);

            String sNextAlarmTime;
            Calendar nextAlarmTimeCalendar = Calendar.getInstance();
            nextAlarmTimeCalendar.setTimeInMillis(snoozeTime);
            // In 12-hour mode the suffix comes from HOUR_OF_DAY; for example 13:05 becomes "01:05
            // pm".
            if(!DateFormat.is24HourFormat(this)) {
                sNextAlarmTime = (new SimpleDateFormat("hh:mm")).format(nextAlarmTimeCalendar.getTime());
                sNextAlarmTime += nextAlarmTimeCalendar.get(Calendar.HOUR_OF_DAY) >= 12 ? " pm" : " am";
            } else {
                sNextAlarmTime = (new SimpleDateFormat("HH:mm")).format(nextAlarmTimeCalendar.getTime());
            }
            showNotification(getString(R.string.app_name), getString(R.string.alarmActivity_notification_snooze).replace("%SNOOZETIME%", sNextAlarmTime));
        }
    }

    /**
     * Final state. After tearing down playback the same way as snooze, it finds this alarm in the
     * stored list by comparing parsed JSON trees. A non-repeating alarm is disabled there, and
     * otherwise a skipUntil entry is removed. Only the first match is updated, and then the
     * activity leaves the foreground and finishes.
     */
    protected synchronized void stop() {
        Log.d(TAG, "stop()");
        this.alarmState = AlarmState.STOPPED;
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        Log.d(TAG, "cancel pending autostop intent3");
        if(this.autoStopIntent != null) {
            this.autoStopIntent.cancel();
            autoStopTime = 0;
        }

        if (increaseVolumeTimer != null)
            increaseVolumeTimer.stop();
        handler.removeCallbacksAndMessages(null);
        release();
        volumeBackup.restore(this);
        vibrator.cancel();
        setDefaultImage();

        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFY_ALARM_RUNNING_ID);

        try {
            JSONArray alarms = Alarms.getAlarms(this.preferences, true);
            JsonParser jsonParser = new JsonParser();
            JsonElement thisJson = jsonParser.parse(alarm.toString());
            for (int i = 0; i < alarms.length(); i++) {
                JsonElement alarmJson = jsonParser.parse(alarms.getJSONObject(i).toString());
                if (alarmJson.equals(thisJson)) {
                    // Only an explicit repeat=false disables the alarm; an alarm without a repeat
                    // key is left enabled.
                    if (alarm.has("repeat") && !alarm.getBoolean("repeat")) { //disable alarm once
                        alarm.put("enabled", false);
                        Alarms.updateAlarm(getApplicationContext(), this.preferences, i, alarm);
                    }
                    else if (alarm.has("skipUntil")) {

                            alarm.remove("skipUntil");

                            Alarms.updateAlarm(getApplicationContext(), this.preferences, i, alarm);

                    }
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        stopForeground(true);
        try {
            // The task is moved back before finish; any failure to move it is only printed, and
            // finish still runs.
            moveTaskToBack(true);
        } catch(Exception e) {
            e.printStackTrace();
        }
        this.finish();
    }


    protected final void unlock() {
        // The mask equals the flags, so these five window flags are set and no other flags change.
        Log.d(TAG, "unlock()");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
