package com.miletia.cymbalsounds;

import android.os.Binder;

/**
 * Binder handed to clients of a local service: it gives back the service it holds.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Fixed at construction, so every getService call returns the same instance.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
