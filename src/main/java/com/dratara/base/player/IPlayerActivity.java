/*
 * Callbacks a player activity receives; errors arrive as a PlayerService error type, not an
 * exception.
 */
package com.dratara.base.player;

public interface IPlayerActivity {
    void onAudioUrlChanged(String audioUrl);

    void onPlayerStateChanged(PlayerService.PlayerState newPlayerState);

    void onPlayerError(PlayerService.PLAYER_ERROR_TYPE error);

    void onMetaDataReceived(String meta);

    void onNoMetaDataReceived();
}
