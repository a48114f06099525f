/*
 * Removes one file on the AsyncTask worker thread and passes the boolean from File.delete to a
 * callback on the main thread.
 */
package com.bririlia.songandlrics.wahyudev;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the result there.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface DeleteCallback {
    void onResult(boolean succeeded);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override protected Boolean doInBackground(String... paths) {
    // Only the first path is used; false covers a missing file as well as a failed delete.
    return new File(paths[0]).delete();
  }

  @Override protected void onPostExecute(Boolean succeeded) {
    callback.onResult(succeeded);
  }
}
