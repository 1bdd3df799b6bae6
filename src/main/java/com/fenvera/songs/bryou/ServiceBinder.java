/*
 * Clients call service.get(), which gives null once the service has been collected, so each caller
 * must check for null.
 */
package com.fenvera.songs.bryou;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so a client that outlives the
 * service does not keep it.
 */
class ServiceBinder<T> extends Binder {
    final WeakReference<T> service;

    ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
