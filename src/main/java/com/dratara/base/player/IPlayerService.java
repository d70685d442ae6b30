package com.dratara.base.player;

import com.dratara.base.player.commands.StartForegroundCommand;

/**
 * Implemented by service so clients can call it
 */
public interface IPlayerService extends IPlayer {
    /**
     * Sets the player to volumeLevel and the system volume of the audio stream streamType to match.
     */
    void setVolumeCommand(float volumeLevel, int streamType);

    void setSystemVolumeCommand(int volume, boolean playThroughAudioDevices);

    /**
     * Takes several URLs for one station; targetVolumeLevel is the level playback aims for.
     */
    void playUrlCommand(String streamJson, String[] urls, float targetVolumeLevel, boolean playThroughAudioDevices);

    void releaseCommand();

    void stopForegroundCommand(boolean playNext);

    void startForegroundCommand(PlayerActivity playerActivity, int resourceId, String contentTitle, String contentText, StartForegroundCommand.Action action);

    /**
     * Same arguments as startForegroundCommand, used when playback is started by an alarm.
     */
    void startForegroundAlarmCommand(PlayerActivity playerActivity, int resourceId, String contentTitle, String contentText, StartForegroundCommand.Action action);
}
