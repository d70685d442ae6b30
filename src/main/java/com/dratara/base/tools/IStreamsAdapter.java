package com.dratara.base.tools;

/**
 * Adapter that reports the number of its items
 *
 *
 */
public interface IStreamsAdapter {

    /**
     * Number of items currently held by the adapter.
     */
    public int getItemsCount();

}
