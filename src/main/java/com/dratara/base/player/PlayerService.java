/*
 * Runs audio playback in a long-lived service that bound activities drive through LocalBinder,
 * turning their command calls into work on one Player and one PlayerStateObserver. The Player is
 * given this service as its callback target, and each callback updates the shared
 * currentPlayerState or currentMetaData before being passed on to the registered listeners, on
 * their UI thread when a listener is an Activity. playUrl replaces the observer for every new
 * stream, and the observer reports back through onPlaybackError, which either advances the
 * playlist and restarts watching or reports an error to listeners. Foreground mode shows one
 * ongoing notification that can carry snooze and stop buttons for alarms.
 */
package com.dratara.base.player;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dratara.base.BaseApplication;
import com.dratara.base.R;
import com.dratara.base.player.commands.StartForegroundCommand;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;

/**
 * Android implementation for playing audio streams
 * uses the ExoPlayer2 lib
 */
public class PlayerService extends Service implements IPlayerService, PlayerStateObserver.IPlayerStateObserver {

    /**
     * Same string as the platform's volume-changed broadcast action, so it can serve as a receiver
     * filter.
     */
    public static String RECEIVER_VOLUME_CHANGE = "android.media.VOLUME_CHANGED_ACTION";
    private static String logTag = "PlayerService";
    /**
     * Every foreground start posts under this one ID, so a later notification replaces the earlier
     * one instead of adding a second.
     */
    private static int NOTIFICATION_ID = 1;
    /**
     * onBind returns this to every client, and it hands back this service instance directly, which
     * only works for clients in the same process.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Copy-on-write set: registering the same listener twice keeps one entry, and the dispatch
     * loops can iterate while a listener is added or removed on another thread without a
     * ConcurrentModificationException.
     */
    private final Set<IPlayerActivity> listeners = new CopyOnWriteArraySet<>();
    private String currentMetaData;
    private PlayerState currentPlayerState = PlayerState.STATE_UNKNOWN;
    protected Player player;
    protected PlayerStateObserver playerStateObserver;
    protected AudioManager audioManager;

    /**
     * Builds a notification button that reopens the named activity class with the snooze action
     * string; SINGLE_TOP with REORDER_TO_FRONT brings an existing instance forward instead of
     * stacking a new one. The request code is the current time truncated to int, and a class name
     * that cannot be loaded throws ClassNotFoundException to the caller.
     */
    private NotificationCompat.Action createSnoozeAction(String playerActivityClassName) throws ClassNotFoundException {
        Intent snoozeIntent = new Intent(this, Class.forName(playerActivityClassName));
        snoozeIntent.setAction("AlarmActivity.Snooze");
        snoozeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent snoozePendingIntent =
                PendingIntent.getActivity(this, (int) System.currentTimeMillis(), snoozeIntent, 0);
        return new NotificationCompat.Action(R.drawable.ic_notifications_snooze,
                getString(R.string.alarmActivity_notification_action_snooze), snoozePendingIntent);
    }

    /**
     * Sets the stream's system volume index directly; flag 0 shows no volume UI and plays no
     * feedback sound.
     */
    private void applyStreamVolume(AudioManager audioManager, int systemVolume, int streamType) {
        audioManager.setStreamVolume(
                streamType,
                systemVolume,
                0);
    }

    /**
     * Alarm variant of the foreground start that adds snooze and stop buttons aimed at the
     * caller's activity class. If either class lookup fails, the exception is logged and the
     * service does not enter foreground at all.
     */
    private synchronized void startAlarmForeground(PlayerActivity playerActivity, int resourceId, String contentTitle, String contentText) {
        try {
            String playerActivityClassName = playerActivity.getClass().getName();
            startForeground(playerActivityClassName, resourceId, contentTitle, contentText, createSnoozeAction(playerActivityClassName), createStopAction(playerActivityClassName));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }
    }

    /**
     * Leaves foreground mode and removes the notification; only when playNext is true does it ask
     * the application to start the next alarm, and a JSONException from that is logged without
     * rethrowing.
     */
    private void stopAlarmForeground(boolean playNext) {
        Log.d(logTag, "stopForeground()");

        // remove the notification and exit foreground service mode
        stopForeground(true);

        // Play next alarm
        if (playNext) {
            try {
                ((BaseApplication) getApplication()).startNextAlarm();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(logTag, e.getMessage());
            }
        }
    }

    /**
     * Differs from createSnoozeAction only in its action string, icon and label, and throws the
     * same way for an unknown class name.
     */
    private NotificationCompat.Action createStopAction(String playerActivityClassName) throws ClassNotFoundException {
        Intent stopIntent = new Intent(this, Class.forName(playerActivityClassName));
        stopIntent.setAction("AlarmActivity.Stop");
        stopIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent stopPendingIntent =
                PendingIntent.getActivity(this, (int) System.currentTimeMillis(), stopIntent, 0);
        return new NotificationCompat.Action(R.drawable.ic_notifications_stop,
                getString(R.string.alarmActivity_notification_action_stop), stopPendingIntent);
    }

    /**
     * Returns the last stream title, or the placeholder string set in onCreate and
     * onNoMetaDataReceived.
     */
    public String getCurrentMetaData() {
        return this.currentMetaData;
    }

    public PlayerState getCurrentPlayerState() {
        return this.currentPlayerState;
    }

    /**
     * Every listener callback in this class dispatches the same way: Activity listeners get the
     * call posted with runOnUiThread so their UI code runs on the main thread, and any other
     * listener is called directly on the current thread.
     */
    public void onAudioUrlChanged(final String url) {
        Log.d(logTag, "onAudioUrlChanged() url: " + url);
        for (final IPlayerActivity activity : listeners) {
            if (activity instanceof Activity) {
                Activity currentActivity = ((Activity) activity);
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.onAudioUrlChanged(url);
                    }
                });
            } else {
                activity.onAudioUrlChanged(url);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(logTag, "onBind()");
        return binder;
    }

    /**
     * Player and a first observer are created here, so binder commands arriving after connection
     * find both non-null; this first observer records states but does not poll until playUrl
     * starts a new one.
     */
    @Override
    public void onCreate() {
        Log.d(logTag, "onCreate()");
        super.onCreate();
        this.player = new Player(getApplicationContext(), this);
        this.playerStateObserver = new PlayerStateObserver(this);
        this.currentMetaData = getString(R.string.player_state_noInformation);
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Polling is stopped before the player is released, so no further watchdog check is scheduled
     * after release.
     */
    @Override
    public void onDestroy() {
        Log.d(logTag, "PlayerService onDestroy()");
        this.playerStateObserver.stop();
        this.player.release();
        super.onDestroy();
    }

    public void onMetaDataReceived(final String streamTitle) {
        Log.d(logTag, "onMetaDataReceived() streamTitle: " + streamTitle);
        // Stored before dispatch so getCurrentMetaData already returns the new title when
        // listeners run.
        this.currentMetaData = streamTitle;
        for (final IPlayerActivity activity : listeners) {
            if (activity instanceof Activity) {
                Activity currentActivity = ((Activity) activity);
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.onMetaDataReceived(streamTitle);
                    }
                });
            } else {
                activity.onMetaDataReceived(streamTitle);
            }
        }
    }

    @Override
    public void onNoMetaDataReceived() {
        Log.d(logTag, "onNoMetaDataReceived()");
        // Reset to the placeholder rather than null, so getCurrentMetaData keeps returning
        // displayable text.
        this.currentMetaData = getString(R.string.player_state_noInformation);
        for (final IPlayerActivity activity : listeners) {
            if (activity instanceof Activity) {
                Activity currentActivity = ((Activity) activity);
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.onNoMetaDataReceived();

                    }
                });
            } else {
                activity.onNoMetaDataReceived();
            }
        }
    }

    /**
     * Called by the observer after it has already stopped itself. With another playlist item
     * available, a fresh observer with empty history watches that item; otherwise listeners
     * receive UNKNOWN for both observer error types.
     */
    @Override
    public void onPlaybackError(PlayerStateObserver.PlayerStateObserverErrorType errorType) {
        if (this.player.playNextItemFromPlaylist()) {
            if (this.playerStateObserver != null) {
                this.playerStateObserver.stop();
            }
            this.playerStateObserver = new PlayerStateObserver(this);
            this.playerStateObserver.start();
        } else {
            for (final IPlayerActivity activity : listeners) {
                if (activity instanceof Activity) {
                    Activity currentActivity = ((Activity) activity);
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.onPlayerError(PLAYER_ERROR_TYPE.UNKNOWN);
                        }
                    });
                } else {
                    activity.onPlayerError(PLAYER_ERROR_TYPE.UNKNOWN);
                }
            }
        }
    }

    /**
     * Stops the watchdog first so a timeout cannot report the same failure a second time. Only an
     * HTTP 403 wrapped as the error's cause maps to FORBIDDEN; a 404 cause, a cause-less error or
     * a null error all give UNKNOWN.
     */
    @Override
    public void onPlayerError(Exception error) {
        Log.d(logTag, "onPlayerError()");

        this.playerStateObserver.stop();
        boolean invalidResponseCodeThrown = (
                error != null &&
                        error.getCause() != null &&
                        error.getCause() instanceof HttpDataSource.InvalidResponseCodeException &&
                        ((HttpDataSource.InvalidResponseCodeException) error.getCause()).responseCode == 403);

        PLAYER_ERROR_TYPE playerErrorType = PLAYER_ERROR_TYPE.UNKNOWN;

        if (invalidResponseCodeThrown) {
            playerErrorType = PLAYER_ERROR_TYPE.FORBIDDEN;
        }

        for (final IPlayerActivity activity : listeners) {
            if (activity instanceof Activity) {
                // Copied into a final local because the anonymous Runnable can only capture
                // effectively final variables, and playerErrorType may be reassigned above.
                final PLAYER_ERROR_TYPE finalErrorType = playerErrorType;
                Activity currentActivity = ((Activity) activity);
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.onPlayerError(finalErrorType);
                    }
                });
            } else {
                activity.onPlayerError(playerErrorType);
            }
        }
    }

    /**
     * The state is timestamped in the observer before listeners run, so the watchdog's timing
     * starts when the player reported the change.
     */
    @Override
    public void onPlayerStateChanged(final PlayerState state) {
        Log.d(logTag, "onPlayerStateChanged() state: " + state);
        currentPlayerState = state;
        this.playerStateObserver.addPlayerState(state);
        for (final IPlayerActivity activity : listeners) {
            if (activity instanceof Activity) {
                Activity currentActivity = ((Activity) activity);
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.onPlayerStateChanged(state);
                    }
                });
            } else {
                activity.onPlayerStateChanged(state);
            }
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it, calling this again
     * with a null intent, which is never read here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(logTag, "onStartCommand()");
        return START_STICKY;
    }

    /**
     * Order matters: the old playback is released, the old observer is stopped and replaced so
     * timings from the previous stream do not count against the new one, the chosen stream's
     * system volume is set, and only then does playback start and the new observer begin polling.
     */
    protected void playUrl(String[] urls, float volume, boolean playThroughAudioDevices) {
        if (this.player != null) {
            this.player.release();
        }
        if (this.playerStateObserver != null) {
            this.playerStateObserver.stop();
        }
        this.playerStateObserver = new PlayerStateObserver(this);
        int streamType = playThroughAudioDevices ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC;
        // Maps the 0..1 volume to a system index rounding up: max 15 and volume 0.5 give ceil(7.5)
        // = 8; volume 0 gives 0.
        int systemVol = Double.valueOf(Math.ceil(this.audioManager.getStreamMaxVolume(streamType) * volume)).intValue();
        Log.d(logTag, "IncomingHandler playUrl systemVolume: " + systemVol);
        applyStreamVolume(audioManager, systemVol, streamType);
        this.player.setPlayThroughSpeaker(playThroughAudioDevices);
        this.player.playUrl(urls, volume);
        this.playerStateObserver.start();
    }

    public void playUrlCommand(String streamJson, String[] urls, float volume, boolean playThroughAudioDevices) {
        playUrl(urls, volume, playThroughAudioDevices);
    }

    public void registerListener(IPlayerActivity la) {
        listeners.add(la);
    }

    /**
     * Stops watching and releases the player, then reports STATE_STOPPED_BY_USER through
     * onPlayerStateChanged so currentPlayerState and every listener see the stop; the stopped
     * observer records the state but no longer polls.
     */
    public void releaseCommand() {
        Log.d(logTag, "releaseCommand()");
        this.playerStateObserver.stop();
        this.player.release();
        this.onPlayerStateChanged(PlayerState.STATE_STOPPED_BY_USER);
    }

    /**
     * The int goes straight through as the system volume index, unlike setVolumeCommand, which
     * scales a 0..1 fraction.
     */
    public void setSystemVolumeCommand(int volume, boolean playThroughAudioDevices) {
        int streamType = playThroughAudioDevices ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC;
        applyStreamVolume(audioManager, volume, streamType);
    }

    /**
     * Sets the player's own volume and the given stream's system volume from the same fraction,
     * e.g. max 7 and volume 0.3 give ceil(2.1) = 3.
     */
    public void setVolumeCommand(float volume, int streamType) {
        this.player.setVolume(volume);
        int systemVolume = 0;
        systemVolume = Double.valueOf(Math.ceil(audioManager.getStreamMaxVolume(streamType) * volume)).intValue();
        Log.d(logTag, "msg_set_volume: " + volume + " systemvolume: " + systemVolume);
        applyStreamVolume(audioManager, systemVolume, streamType);
    }

    /**
     * Builds an ongoing notification on the "AlarmsChannel" channel whose tap reopens the activity
     * class; SINGLE_TOP with CLEAR_TOP reuses an existing instance and drops activities above it,
     * and FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code. An
     * unknown class name only prints a stack trace and the service stays out of foreground.
     */
    protected synchronized void startForeground(String playerActivityClassName, int resourceId, String contentTitle, String contentText, NotificationCompat.Action... actions) {
        Log.d(logTag, "startForeground() playerActivityClassName: " + playerActivityClassName + " contentTitle: " + contentTitle + " contentText: " + contentText);
        try {
            final Intent notificationIntent = new Intent(this, Class.forName(playerActivityClassName));
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 78, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, "AlarmsChannel")
                            .setSmallIcon(resourceId)
                            .setContentTitle(contentTitle)
                            .setContentText(contentText)
                            .setOngoing(true);

            // startForegroundCommand passes a bare null for the varargs, which Java binds as a
            // null array rather than an array holding null, so this check is needed.
            if (actions != null) {
                for (NotificationCompat.Action action : actions) {
                    if (action != null) {
                        notificationBuilder = notificationBuilder.addAction(action);
                    }
                }
            }
            notificationBuilder.setContentIntent(contentIntent);
            Notification notification = notificationBuilder.build();

            startForeground(NOTIFICATION_ID, notification);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes to the alarm variant, which adds the snooze and stop buttons.
     */
    public void startForegroundAlarmCommand(PlayerActivity playerActivity, int resourceId, String contentTitle, String contentText, StartForegroundCommand.Action action) {
        startAlarmForeground(playerActivity, resourceId, contentTitle, contentText);
    }

    /**
     * Plain foreground notification without buttons.
     */
    public void startForegroundCommand(PlayerActivity playerActivity, int resourceId, String contentTitle, String contentText, StartForegroundCommand.Action action) {
        startForeground(playerActivity.getClass().getName(), resourceId, contentTitle, contentText, null);
    }

    public void stopForegroundCommand(boolean playNext) {
        stopAlarmForeground(playNext);
    }

    public void unregisterListener(IPlayerActivity la) {
        listeners.remove(la);
    }

    /**
     * STATE_UNKNOWN is the value before any callback; in this class STATE_STOPPED_BY_USER is
     * raised only by releaseCommand.
     */
    public enum PlayerState {
        STATE_UNKNOWN,
        STATE_BUFFERING,
        STATE_ENDED,
        STATE_IDLE,
        STATE_PREPARING,
        STATE_READY,
        STATE_STOPPED_BY_USER
    }

    /**
     * FORBIDDEN comes only from a 403 cause in onPlayerError; every other error path reports
     * UNKNOWN.
     */
    public enum PLAYER_ERROR_TYPE {
        UNKNOWN,
        FORBIDDEN
    }

    /**
     * Gives in-process clients this service object itself, so they call its methods directly
     * instead of through IPC.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }


}
