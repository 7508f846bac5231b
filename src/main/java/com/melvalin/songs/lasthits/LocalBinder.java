package com.melvalin.songs.lasthits;

import android.app.Service;

/**
 * The same binder as ServiceBinder, typed by the service that returns it.
 */
public class LocalBinder<T extends Service> extends ServiceBinder {

    /**
     * The type parameter only checks the service at compile time.
     */
    public LocalBinder(final T service) {
        super(service);
    }
}
