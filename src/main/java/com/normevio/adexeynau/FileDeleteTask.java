/*
 * Wraps one file deletion in an AsyncTask, so the disk work runs off the main thread while the
 * callback stays on it.
 */
package com.normevio.adexeynau;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onFinished(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(final Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths)
    {
        // Only the first path is used.
        File file = new File(paths[0]);
        // The result of delete is ignored. Success is judged by the file being absent afterwards,
        // so a file that was already gone counts as deleted.
        file.delete();
        return !file.exists();
    }

    @Override
    protected void onPostExecute(final Boolean success)
    {
        callback.onFinished(success);
    }
}
