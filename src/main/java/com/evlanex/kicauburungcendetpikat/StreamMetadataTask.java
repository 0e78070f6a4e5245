/*
 * Runs as an AsyncTask. doInBackground derives the status page URL from the stream URL and fetches
 * it with a browser User-Agent; read takes the whole body as UTF-8 and parse turns it into
 * ListenerStats. onPreExecute and onPostExecute pass straight through to the TrackInfoTaskListener
 * on the UI thread. Every failure, from a bad URL to a non-200 answer or a malformed body, ends as
 * ListenerStats.empty() and not as an exception.
 */
package com.evlanex.kicauburungcendetpikat;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's listener statistics from its server's status page, the 7.html page at
 * the stream's host and port. Its body is "current listeners, status, peak, max, unique
 * listeners, bitrate, song title". A page that is not that, or no answer, gives
 * ListenerStats.empty().
 */
public class StreamMetadataTask extends TrackInfoTask<String, ListenerStats>
{
    /**
     * Receives the statistics of a stream, or why there are none. The error codes: -1 the
     * server's page is not a status page (html is that page), -2 no answer (html is null), -3
     * the server answered with an error status (html is its error page, when it sent one).
     */
    public interface TrackLoadListener
    {
        void onLoaded(ListenerStats stats);

        void onError(String html, int errorCode);
    }

    private final TrackInfoTaskListener listener;

    public StreamMetadataTask(TrackInfoTaskListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute()
    {
        listener.onPreExecute();
    }

    @Override
    protected ListenerStats doInBackground(String... params)
    {
        try
        {
            // Only params[0] is used, and it must be the stream URL. A malformed URL throws
            // MalformedURLException, an IOException, which gives empty stats.
            URL streamUrl = new URL(params[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection)statusUrl.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTcast servers send the status page only to a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try
            {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return ListenerStats.empty();
                return parse(read(connection.getInputStream()));
            }
            finally
            {
                // disconnect runs on every path out of the try, the early return included.
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            return ListenerStats.empty();
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats)
    {
        // AsyncTask calls this on the UI thread only when the task was not cancelled.
        listener.onPostExecute(stats);
    }

    private static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            // The whole page is buffered before decoding, so a multibyte character split across
            // two reads stays whole.
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    /**
     * The song title is the rest of the body, so it may hold commas. Entities such as &amp;amp;
     * are decoded.
     */
    @SuppressWarnings("deprecation")
    private static ListenerStats parse(String html)
    {
        // fromHtml drops the page's tags, and the limit of 7 keeps commas inside the title:
        // 12,1,40,100,9,128,Song, Live gives fields[6] = Song, Live.
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        if (fields.length < 7)
            return ListenerStats.empty();
        try
        {
            return new ListenerStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        }
        catch (NumberFormatException e)
        {
            return ListenerStats.empty();
        }
    }
}
