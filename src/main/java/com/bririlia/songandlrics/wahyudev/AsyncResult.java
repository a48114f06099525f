/*
 * Declares the callback an AsyncLoader calls with its result.
 */
package com.bririlia.songandlrics.wahyudev;

/** What an AsyncLoader hands its result to, on the UI thread. */
abstract class AsyncResult<T> {

    abstract void onFinish(T result);
}
