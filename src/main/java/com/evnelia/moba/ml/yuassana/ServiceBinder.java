package com.evnelia.moba.ml.yuassana;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for local binding: carries a weak reference to the service, so a connection that outlives
 * the service does not keep it in memory (serviceRef.get() may return null).
 */
public class ServiceBinder<S> extends Binder {

    final WeakReference<S> serviceRef;

    /**
     * Only the weak reference is kept, so the binder never keeps the service in memory.
     */
    public ServiceBinder(S service) {

        serviceRef = new WeakReference<>(service);
    }
}
