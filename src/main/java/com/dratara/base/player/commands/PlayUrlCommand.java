/*
 * Command that asks the player service to play a stream, passing the stream's JSON as a string
 * together with the candidate urls, a volume and whether to play through audio devices.
 */
package com.dratara.base.player.commands;

import android.os.RemoteException;
import android.util.Log;

import com.dratara.base.player.IPlayerService;

import org.json.JSONObject;

public class PlayUrlCommand implements IPlayerCommand {
    private static String TAG = "PlayUrlCommand";
    private JSONObject streamJson;
    private String[] urls;
    private float volume;

    /**
     * Package-visible, and false unless the four-argument constructor sets it.
     */
    boolean playThroughAudioDevices = false;

    public PlayUrlCommand(JSONObject streamJson, String[] urls, float volume) {
        this.streamJson = streamJson;
        this.urls = urls;
        this.volume = volume;
    }

    public PlayUrlCommand(JSONObject streamJson, String[] urls, float volume, boolean playThroughAudioDevices) {
        this.streamJson = streamJson;
        this.urls = urls;
        this.volume = volume;
        this.playThroughAudioDevices = playThroughAudioDevices;
    }

    @Override
    public void execute(IPlayerService service) throws RemoteException {
        Log.d(TAG, "execute()");
        // streamJson must be non-null here, since toString() is called on it.
        service.playUrlCommand(streamJson.toString(), urls, volume, playThroughAudioDevices);
    }
}
