/*
 * One-method interface, so a lambda or anonymous class can implement it.
 */
package com.evlanex.kicauburungcendetpikat;

/**
 * Receives the tags of a file track; info is null when there are none.
 */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo info);
}
