/*
 * Fetches a remote track's tags in the background with MediaMetadataRetriever and passes the four
 * values to a TrackInfoTask.Listener on the main thread.
 */
package com.evlanex.kicauburungcendetpikat;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file track from its URI.
 */
public class HttpMetadataTask extends TrackInfoTask<String, String[]>
{
    private final TrackInfoTask.Listener listener;

    public HttpMetadataTask(TrackInfoTask.Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The headers form is the one that takes a network URI
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // No answer, or nothing the decoder can read: there are no tags to show
            return new String[4];
        }
        finally
        {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        // The four values go to the listener in the order readTags puts them in the array.
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
