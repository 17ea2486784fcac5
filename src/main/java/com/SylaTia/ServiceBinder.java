package com.SylaTia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services; clients take the service from serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
