package com.melrevik.nasthmaninatyadaf;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the service object of this process.
 */
public class LocalBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
