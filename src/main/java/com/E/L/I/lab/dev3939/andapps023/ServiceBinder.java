/*
 * Wraps a service in a Binder for local clients, which call serviceReference.get() and must handle
 * null once the service is collected.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients: it holds the service weakly, so a client that
 * outlives the service reads null from the reference.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
