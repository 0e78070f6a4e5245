/*
 * Downloads one file per request on the IntentService worker thread, one request at a time, and
 * reports each step as a broadcast that carries the source URI, the target path and the autoplay
 * flag. Cancels are handled out of line in onStartCommand, which raises a volatile flag that the
 * copy loop checks between reads, and currentUri ties that flag to the download in progress. Every
 * failure path deletes the .part file before it reports ERROR or CANCELLED.
 */
package com.evlanex.kicauburungcendetpikat;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to the file TO_PATH over HTTP, one request after another, and reports through
 * the FileDownloader broadcasts: DOWNLOADING when it starts, then DOWNLOADED, CANCELLED or ERROR.
 * A CANCEL action for the URI being downloaded stops it at the next data that arrives. The data goes
 * to TO_PATH + ".part", which becomes TO_PATH only once complete, so a file at TO_PATH is always a
 * whole download, even after the process was killed during one.
 */
public class FileDownloader extends IntentService {

    /**
     * URI of the download in progress, null between downloads.
     */
    private volatile String currentUri;
    /**
     * Set by onStartCommand on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is taken here, on the main thread, because the worker is busy with the download it
     * stops. It still goes on to the queue, so the service stops once the queue is empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.evlanex.kicauburungcendetpikat.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.FROM_URI");
            // Only the download in progress is matched; a cancel for any other URI changes
            // nothing.
            if (uri != null && uri.equals(currentUri))
                cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels have already done their work in onStartCommand; on the worker they only count as
        // a finished request.
        if (intent == null || "com.evlanex.kicauburungcendetpikat.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        String uri = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra("com.evlanex.kicauburungcendetpikat.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.evlanex.kicauburungcendetpikat.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.evlanex.kicauburungcendetpikat.extra.UNACCEPTABLE_MIME_TYPES");

        File file = new File(toPath);
        File part = new File(toPath + ".part");
        // An existing target counts as done without any network access, unless OVERWRITE is set.
        if (!overwrite && file.exists()) {
            broadcast("com.evlanex.kicauburungcendetpikat.FileDownloader.broadcast.DOWNLOADED", uri, toPath, autoplay, null);
            return;
        }

        // Cleared before the URI is set, so a cancel that comes in between is kept.
        cancelled = false;
        currentUri = uri;
        // DOWNLOADING goes out before the connection opens, so a slow or failing connection is
        // still reported as started.
        broadcast("com.evlanex.kicauburungcendetpikat.FileDownloader.broadcast.DOWNLOADING", uri, toPath, autoplay, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int responseCode = connection.getResponseCode();
            // Any response other than 200 is an error: a 404, for example, gives the
            // download_failed_http message with 404. The body is not read and no .part file is
            // created.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcast("com.evlanex.kicauburungcendetpikat.FileDownloader.broadcast.ERROR", uri, toPath, autoplay,
                        getString(R.string.download_failed_http, responseCode));
                return;
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptable != null) {
                // Parameters such as "; charset=UTF-8" are not part of the type.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    broadcast("com.evlanex.kicauburungcendetpikat.FileDownloader.broadcast.ERROR", uri, toPath, autoplay,
                            getString(R.string.download_refused_type, mimeType));
                    return;
                }
            }

            InputStream in = connection.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(part);
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The flag is checked after each read, so a cancel takes effect once the next
                    // block arrives, and that block is not written.
                    if (cancelled)
                        break;
                    out.write(buffer, 0, count);
                }
            } finally {
                if (out != null)
                    out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                broadcast("com.evlanex.kicauburungcendetpikat.FileDownloader.broadcast.CANCELLED", uri, toPath, autoplay, null);
            } else if (part.renameTo(file)) {
                broadcast("com.evlanex.kicauburungcendetpikat.FileDownloader.broadcast.DOWNLOADED", uri, toPath, autoplay, null);
            } else {
                part.delete();
                broadcast("com.evlanex.kicauburungcendetpikat.FileDownloader.broadcast.ERROR", uri, toPath, autoplay,
                        getString(R.string.unable_to_save_file, toPath));
            }
        } catch (IOException e) {
            part.delete();
            // The exception's message becomes the error text; when that message is null, the
            // broadcast carries no ERROR_MESSAGE extra.
            broadcast("com.evlanex.kicauburungcendetpikat.FileDownloader.broadcast.ERROR", uri, toPath, autoplay, e.getMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
            // Cleared on every exit, the early returns included, so a later cancel for this URI no
            // longer matches.
            currentUri = null;
        }
    }

    private void broadcast(String action, String uri, String toPath, boolean autoplay, String errorMessage) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.FROM_URI", uri);
        intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.TO_PATH", toPath);
        intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.AUTOPLAY", autoplay);
        if (errorMessage != null)
            intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }
}
