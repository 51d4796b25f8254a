/*
 * Gives clients a weak reference to the service, so holding the binder keeps no service alive.
 */
package com.bradador.ggeneration;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
