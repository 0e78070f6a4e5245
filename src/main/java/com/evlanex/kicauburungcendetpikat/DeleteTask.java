/*
 * Deletes one file off the main thread and hands the result to a callback on the main thread.
 */
package com.evlanex.kicauburungcendetpikat;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() in the background, then tells the callback
 * whether it was deleted.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleteFinished(boolean status);
    }

    private final Callback callback;

    public DeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; a missing file or a failed delete gives false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteFinished(deleted);
    }
}
