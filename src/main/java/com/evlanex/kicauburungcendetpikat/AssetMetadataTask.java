package com.evlanex.kicauburungcendetpikat;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset track from its file descriptor, which it closes when done.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]>
{
    private final TrackInfoTask.Listener listener;

    public AssetMetadataTask(TrackInfoTask.Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params)
    {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // The decoder cannot read the file: it has no tags to show
            return new String[4];
        }
        finally
        {
            release(retriever);
            try
            {
                afd.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
