/*
 * Wraps a service in a binder so a bound client can reach it.
 */
package com.bririlia.songandlrics.wahyudev;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a bound client; it holds its service weakly, so a client keeping the binder does
 * not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so every reader must check for null
     * before use.
     */
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
