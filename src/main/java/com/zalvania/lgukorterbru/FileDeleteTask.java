/*
 * Deletes one file on a background thread and hands the result of File.delete to a callback on the
 * main thread.
 */
package com.zalvania.lgukorterbru;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the main thread and reports back on it. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used, and delete yields false when the file is absent or could
        // not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        callback.onDeleted(success);
    }

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }
}
