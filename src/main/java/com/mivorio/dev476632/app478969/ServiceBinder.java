package com.mivorio.dev476632.app478969;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. Weak, so a client holding the binder does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
