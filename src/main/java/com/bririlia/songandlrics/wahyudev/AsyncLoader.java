/*
 * Runs a lookup off the UI thread and passes its return value to the AsyncResult given at
 * construction.
 */
package com.bririlia.songandlrics.wahyudev;

import android.os.AsyncTask;

/**
 * A lookup run in the background whose result goes to an AsyncResult on the UI thread; a cancelled
 * lookup hands back nothing.
 */
abstract class AsyncLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

    private final AsyncResult<Result> result;

    AsyncLoader(AsyncResult<Result> result) {
        this.result = result;
    }

    @Override
    protected void onPostExecute(Result value) {
        result.onFinish(value);
    }
}
