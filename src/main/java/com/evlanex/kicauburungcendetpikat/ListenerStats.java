/*
 * Holds the listener numbers, bitrate and song title from one live-stream reading, with a single
 * shared all-zero instance standing for no reading.
 */
package com.evlanex.kicauburungcendetpikat;

/**
 * Listener statistics of a live stream, as its server's 7.html status page gives them. empty()
 * stands for "no statistics": the screens compare with it by identity.
 */
public class ListenerStats
{
    /**
     * Created once, so every empty() call returns the same object, and an identity check tells it
     * apart from real readings even when those are all zero too.
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the server has a source connected (online). */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    private final String songTitle;

    /**
     * The parameters come in a different order from the fields: current listeners first, then
     * status, peak, max, unique, bitrate and title.
     */
    ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one shared instance with no statistics. */
    public static ListenerStats empty()
    {
        return EMPTY;
    }

    /** Never null; "" when the server names no song. */
    public String getSongTitle()
    {
        return songTitle;
    }
}
