/*
 * Hands a same-process client a weak handle on a service: the client calls serviceReference.get()
 * and must cope with null once the service has been collected.
 */
package com.miletia.pianosound;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to their clients in the same process.
 * It holds the service weakly, so a client that keeps the binder does not keep a destroyed service.
 */
public class AudioServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public AudioServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
