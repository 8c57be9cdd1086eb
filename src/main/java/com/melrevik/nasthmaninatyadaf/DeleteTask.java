/*
 * Deletes the file at the path passed to execute on a worker thread, then reports on the main
 * thread.
 */
package com.melrevik.nasthmaninatyadaf;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread and reports back on it.
 */
class DeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteFinished(boolean successful);
    }

    private final DeleteCallback callback;

    DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that is already gone counts as success; for example, a path never written gives
        // true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        callback.onDeleteFinished(successful);
    }
}
