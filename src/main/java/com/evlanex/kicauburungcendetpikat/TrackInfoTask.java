/*
 * Abstract AsyncTask base with no progress type. Subclasses supply the work and share the two
 * static helpers for MediaMetadataRetriever, which read the four tags and free the retriever.
 */
package com.evlanex.kicauburungcendetpikat;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The kind of task that fetches what the track-info dialog shows. The screens keep the running
 * one and cancel it with cancel(true) when the progress dialog is cancelled or the screen goes.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /**
     * Receives a file track's tags on the UI thread. A tag the file does not have is null, and so
     * are all four when the file cannot be read.
     */
    public interface Listener
    {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * Reads title, album, artist and year from a retriever whose data source is set.
     */
    static String[] readTags(MediaMetadataRetriever retriever)
    {
        // Entries follow Listener's parameter order; extractMetadata gives null for a tag the file
        // lacks.
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            // release is declared to throw IOException, so callers can use this helper in a
            // finally block without their own catch.
            retriever.release();
        }
        catch (IOException e)
        {
            // Nothing is left to free
        }
    }
}
