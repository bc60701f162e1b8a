package com.dj.aisyah.istri.rasulullah.pu_exe;

import android.os.Binder;

/**
 * Hands a bound client of the same process the service itself.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * Held for as long as the binder itself is referenced.
	 */
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
