/*
 * Public mutable fields, each null until a tag reader assigns it.
 */
package com.evlanex.kicauburungcendetpikat;

/**
 * The tags of a file track that the track-info dialog shows besides the title.
 */
public class TrackInfo
{
    public String artist;
    public String album;
    public String year;
}
