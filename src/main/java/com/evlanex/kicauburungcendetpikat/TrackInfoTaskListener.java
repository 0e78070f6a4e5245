package com.evlanex.kicauburungcendetpikat;

/**
 * What StreamMetadataTask reports to the screen, on the UI thread.
 */
public interface TrackInfoTaskListener
{
    /** Called before the page is requested; the task is already assigned, so it may cancel it. */
    void onPreExecute();

    /** Called with the stream's statistics, or with ListenerStats.empty() when there are none. */
    void onPostExecute(ListenerStats stats);
}
