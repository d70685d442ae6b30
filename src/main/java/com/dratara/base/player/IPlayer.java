package com.dratara.base.player;

/**
 * Contract of callbacks for player consumers. To enable reuse these methods can be implemented by
 * the service or the service's client (e.g. an activity) so they forward those calls.
 */
public interface IPlayer {
    void onAudioUrlChanged(String audioUrl);

    void onPlayerStateChanged(PlayerService.PlayerState newPlayerState);

    /**
     * Gets the raw exception; activities get a typed error through IPlayerActivity.
     */
    void onPlayerError(Exception ex);

    void onMetaDataReceived(String metaData);

    void onNoMetaDataReceived();
}
