package com.dratara.base.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.dratara.base.BaseActivity;
import com.dratara.base.R;
import com.dratara.base.player.commands.IPlayerCommand;
import com.dratara.base.player.commands.PlayUrlCommand;
import com.dratara.base.player.commands.ReleaseCommand;
import com.dratara.base.player.commands.SetSystemVolumeCommand;
import com.dratara.base.player.commands.StartForegroundCommand;
import com.dratara.base.player.commands.StopForegroundCommand;
import com.dratara.base.tools.BedrRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommandExecutor;

/**
 * This class should be subclassed from other activities that want to use the PlayerService.
 * onCreate() starts the PlayerService and binds the activity to it with the ServiceConnection.
 * When an instance of PlayerActivity is destroyed, the PlayerService will be unbound but not destroyed!
 */
public abstract class PlayerActivity extends BaseActivity implements ServiceConnection, IPlayerActivity, Serializable {

    private static String logTag = "PlayerActivity";
    private static String reportBrokenPath = "report/reportBroken?os=android";
    private PlayerService service = null;
    protected boolean mBound;
    private List<IPlayerCommand> pendingCommands;
    private PlayerService.PlayerState currentState;
    private CommandExecutor commandExecutor;

    static String getLogTag() {
        return logTag;
    }

    /**
     * if the current PlayerState is not STATE_UNKNOWN the player is playing a stream
     *
     * @return the current PlayerState
     */
    protected PlayerService.PlayerState getCurrentState() {
        Log.d(logTag, "getCurrentState()");
        return this.currentState;
    }

    /**
     * Returns the class of the PlayerService that will get started/bound in onCreate().
     * Override it in a subclass to return the corret class, e.g. return MyPlayerService.class;
     * By default the PlayerService class will be returned.
     *
     * @return the class of the player service
     */
    protected Class getPlayerServiceClass() {
        return PlayerService.class;
    }

    /**
     * simple getter for the service
     */
    protected final PlayerService getService() {
        return this.service;
    }

    /**
     * Starts the PlayerService and binds the activity to it with the ServiceConnection
     * When overriding onCreate() the first thing to do is to call "super.onCreate()".
     * If you override onDestroy(), the final step is to call "super.onDestroy()".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(logTag, "onCreate()");
        super.onCreate(savedInstanceState);
        // The queue must exist before bindService, because commands issued before the connection
        // arrives are added to it in executeCommand.
        this.pendingCommands = new ArrayList<>();
        Intent playerStartIntent = new Intent(this, getPlayerServiceClass());
        // The service is both started and bound, so unbinding in onDestroy does not stop it.
        // Playback outlives the activity until something stops the service.
        startService(playerStartIntent);
        bindService(playerStartIntent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        Log.d(logTag, "onDestroy()");
        // Unregistering first stops the service from posting callbacks to an activity that is
        // being destroyed. The binding is dropped also when the service is not connected.
        if (mBound) {
            if (null != this.service) {
                this.service.unregisterListener(this);
            }
            mBound = false;
            Log.d(logTag, "onDestroy() set mBound: " + mBound);
        }
        unbindService(this);
        super.onDestroy();
    }

    /**
     * Stores the new state of the player. Subclasses overriding it should call the super method.
     *
     * @param state - the new state of the player.
     */
    public void onPlayerStateChanged(PlayerService.PlayerState state) {
        Log.d(logTag, "onPlayerStateChanged() state: " + state);
        this.currentState = state;
    }

    /**
     * Called when a connection to the Service has been established, with the IBinder of
     * the communication channel to the Service.
     *
     * @param className The concrete component name of the service that has been connected
     * @param service   The current service of this activity
     */
    public void onServiceConnected(ComponentName className, IBinder service) {
        Log.d(logTag, "onServiceConnected()");
        // The cast holds only for a service in the same process that returns
        // PlayerService.LocalBinder from onBind.
        PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
        this.service = binder.getService();
        this.service.registerListener(this);
        mBound = true;
        Log.d(logTag, "onServiceConnected() set bound: " + mBound);
        // Commands queued while unbound run here in the order they were issued, now that the
        // service reference is set.
        this.commandExecutor = new CommandExecutor(this.service, this.pendingCommands);
        this.commandExecutor.executeCommands();
    }

    /**
     * Called when a connection to the Service can't established anymore.
     *
     * @param className The concrete component name of the service that has been connected
     */
    public void onServiceDisconnected(ComponentName className) {
        Log.d(logTag, "onServiceDisconnected()");
        // This runs only when the service connection is lost unexpectedly. It relies on
        // onServiceConnected having set the service before.
        this.service.unregisterListener(this);
        this.service = null;
        mBound = false;
        Log.d(logTag, "onServiceDisconnected() set mBound: " + mBound);
    }

    /**
     * This method does exactly the same as the overloaded playUrl(String[] urls, float volume) method,
     * but takes an additional "boolean playThroughAudioDevices" flag that is passed on to the player.
     *
     * @param urls                    - an array of urls to be played. Most of the time that array will only contain one URL,
     *                                but it can be passed to the player to support fail-over urls, when the stream does
     *                                not play.
     * @param volume                  between 0 and 1.0
     * @param playThroughAudioDevices flag passed on to the player; when true, the alarm stream is used
     */
    protected void playUrl(JSONObject streamJson, String[] urls, float volume, boolean playThroughAudioDevices) {
        Log.d(logTag, "playUrl(String[] urls, float volume, boolean playThroughSpeaker)");
        PlayUrlCommand command = new PlayUrlCommand(streamJson, urls, volume, playThroughAudioDevices);
        executeCommand(command);
    }

    /**
     * plays an audio stream
     *
     * @param urls   - an array of urls to be played. Most of the time that array will only contain one URL,
     *               but it can be passed to the player to support fail-over urls, when the stream does
     *               not play.
     * @param volume - between 0 and 1.0
     */
    protected void playUrl(JSONObject streamJson, String[] urls, float volume) {
        Log.d(logTag, "playUrl(String[] urls, float volume)");
        PlayUrlCommand command = new PlayUrlCommand(streamJson, urls, volume);
        executeCommand(command);
    }

    /**
     * simply calls the release() method on the player and sends a final STATE_STOPPED_BY_USER event
     */
    protected void release() {
        Log.d(logTag, "release()");
        ReleaseCommand command = new ReleaseCommand();
        executeCommand(command);
    }

    /**
     * Reports a broken stream to the backend.
     *
     * @param streamId - the ID of the stream that does not play.
     */
    protected void reportBrokenStream(int streamId) {
        Log.d(logTag, "reportBrokenStream() streamId: " + streamId);
        // The ANDROID_ID is sent with the report as device_id and appended without URL encoding. A
        // null value ends up as the text "null".
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // For example, stream 42 gives
        // "report/reportBroken?os=android&device_id=<id>&stream_id=42". The path already has a
        // query string, so each added parameter starts with '&'.
        String url = reportBrokenPath + "&device_id=" + deviceId + "&stream_id=" + streamId;
        BedrRestClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d(PlayerActivity.getLogTag(), "reportBrokenStream onSuccess");
                try {
                    final String TAG_TYPE = "type";
                    // getString throws JSONException when "type" is missing. The exception is
                    // logged and no toast is shown.
                    String type = response.getString(TAG_TYPE);
                    if ("success".equals(type)) {
                        Toast.makeText(PlayerActivity.this, PlayerActivity.this.getString(R.string.playerActivity_brokenStream_reported), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(logTag, e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                Log.d(PlayerActivity.getLogTag(), "reportBrokenStream onFailure");
            }
        });
    }

    /**
     * sets the system media volume
     *
     * @param volume - the volume to set
     * @param playThroughAudioDevices  when true, mediaplayers use the alarm stream
     */
    public void setSystemVolume(int volume, boolean playThroughAudioDevices) {
        Log.d(logTag, "setSystemVolume() volume: " + volume);
        SetSystemVolumeCommand command = new SetSystemVolumeCommand(
                volume,
                playThroughAudioDevices);
        executeCommand(command);
    }

    /**
     * Sets the volume of the player and the system volume of the given stream type,
     * if the service is bound.
     *
     * @param volume     between 0 and 1.0
     * @param streamType the audio stream whose system volume is set
     */
    public void setVolume(float volume, int streamType) throws RemoteException {
        // Unlike the other commands, a volume change made while unbound is dropped instead of
        // queued.
        Log.d(logTag, "setVolume() volume: " + volume + " bound: " + this.mBound);
        if (this.mBound) {
            this.service.setVolumeCommand(volume, streamType);
        }
    }

    /**
     * This will start the service as a foreground service (s. Android documentation for this)
     *
     * @param resourceId   - the ID of a resource (image in a drawable folder) that will be shown in the notification/statusbar as small icon
     * @param contentTitle - the title that will be written in bold on the screen
     * @param contentText  - the text that will be written on the screen
     */
    public void startForeground(int resourceId, String contentTitle, String contentText) {
        Log.d(logTag, "startForeground() contentTitle: " + contentTitle + " contentText: " + contentText);
        // The activity is passed along so the service can build the notification intent from the
        // activity's runtime class.
        StartForegroundCommand command = new StartForegroundCommand(this, resourceId, contentTitle, contentText);
        executeCommand(command);
    }

    public void startForegroundAlarm(int resourceId, String contentTitle, String contentText) {
        Log.d(logTag, "startForegroundAlarm() contentTitle: " + contentTitle + " contentText: " + contentText);
        // The extra true argument makes this an alarm notification, which adds snooze and stop
        // actions.
        StartForegroundCommand command = new StartForegroundCommand(this, resourceId, contentTitle, contentText, true);
        executeCommand(command);
    }

    /**
     * This will start the service as a foreground service (s. Android documentation for this)
     *
     * @param resourceId   - the ID of a resource (image in a drawable folder) that will be shown in the notification/statusbar as small icon
     * @param contentTitle - the title that will be written in bold on the screen
     * @param contentText  - the text that will be written on the screen
     * @param action       - the action passed to the StartForegroundCommand
     */
    public void startForegroundWithAction(int resourceId, String contentTitle, String contentText, StartForegroundCommand.Action action) {
        Log.d(logTag, "startForeground() contentTitle: " + contentTitle + " contentText: " + contentText);
        StartForegroundCommand command = new StartForegroundCommand(this, resourceId, contentTitle, contentText, action);
        executeCommand(command);
    }

    /**
     * stops the service from working in foreground
     *
     * @param playNext - when true, the next alarm is started
     */
    public void stopForeground(boolean playNext) {
        Log.d(logTag, "stopForeground()");
        StopForegroundCommand command = new StopForegroundCommand(playNext);
        executeCommand(command);
    }

    // runs the command at once when bound, otherwise queues it until the service is connected
    private void executeCommand(IPlayerCommand command) {
        Log.d(logTag, "execute() command: " + this.getClass().getName() + " command: " + command.getClass().getName());
        if (this.mBound) {
            try {
                command.execute(this.service);
            } catch (RemoteException e) {
                Log.d(logTag, "execute() RemoteException: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            Log.d(logTag, "execute() add to execution queue: " + this.getClass().getName());
            pendingCommands.add(command);
        }
    }
}
