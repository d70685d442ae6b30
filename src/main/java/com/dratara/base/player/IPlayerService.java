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

    void setSystemVolumeCommand(int volume, boolean stopFading);

    /**
     * Takes several URLs for one station; targetVolumeLevel is the level playback aims for.
     */
    void playUrlCommand(String stationId, String[] urls, float targetVolumeLevel, boolean enableAutoStop);

    void releaseCommand();

    void stopForegroundCommand(boolean analytics);

    void startForegroundCommand(PlayerActivity playerActivity, int visibility, String stationId, String title, StartForegroundCommand.Action action);

    /**
     * Same arguments as startForegroundCommand, used when playback is started by an alarm.
     */
    void startForegroundAlarmCommand(PlayerActivity playerActivity, int visibility, String stationId, String title, StartForegroundCommand.Action action);
}
