/*
 * Clients reach the service through serviceRef.get(), which returns null once the service has been
 * collected, so every read needs a null check.
 */
package com.velvodex.seventeen;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the components that bind it. The reference is weak, so a binder kept
 * by a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
