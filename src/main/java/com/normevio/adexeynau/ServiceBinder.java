/*
 * A Binder that carries a service reference, so a client in the same process can call the service
 * directly after binding.
 */
package com.normevio.adexeynau;

import android.os.Binder;

/**
 * Hands a bound client the service that returned it from onBind.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(final T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
