package com.dratara.base.player;

/**
 * This interface is implemented to get notified once Icy metadata is received.
 *
 */
public interface IcyMetadataCallback {
    void onMetaDataReceived(String meta);

    void onNoMetaDataReceived();
}
