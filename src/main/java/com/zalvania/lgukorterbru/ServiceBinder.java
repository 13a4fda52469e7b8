/*
 * Wraps a service in a Binder so that a client bound in the same process can reach the service
 * object through serviceRef.
 */
package com.zalvania.lgukorterbru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its local service. The reference is weak so a client cannot keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
