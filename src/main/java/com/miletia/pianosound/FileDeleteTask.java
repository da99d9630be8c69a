/*
 * Runs File.delete off the main thread and passes its boolean result to the DeleteCallback from
 * onPostExecute.
 */
package com.miletia.pianosound;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and hands the result to its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false means nothing was deleted, for example because no
        // file exists at that path.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
