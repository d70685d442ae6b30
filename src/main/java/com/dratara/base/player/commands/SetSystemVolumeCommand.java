/*
 * Command that forwards an integer system volume level and the audio-device flag to the player
 * service's setSystemVolumeCommand.
 */
package com.dratara.base.player.commands;

import android.os.RemoteException;
import android.util.Log;

import com.dratara.base.player.IPlayerService;

public class SetSystemVolumeCommand implements IPlayerCommand {
    private static String TAG = "SetSystemVolumeCommand";
    private int volume;
    /**
     * The only constructor sets this, so execute never sees the false default.
     */
    boolean playThroughAudioDevices = false;

    public SetSystemVolumeCommand(int volume, boolean playThroughAudioDevices) {
        this.volume = volume;
        this.playThroughAudioDevices = playThroughAudioDevices;
    }

    @Override
    public void execute(IPlayerService service) throws RemoteException {
        Log.d(TAG, "execute()");
        service.setSystemVolumeCommand(volume, playThroughAudioDevices);
    }
}
