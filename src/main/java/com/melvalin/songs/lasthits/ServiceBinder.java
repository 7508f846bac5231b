package com.melvalin.songs.lasthits;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services. The client reads the service back through
 * serviceReference; the weak reference lets a destroyed service be collected while a client still
 * holds the binder.
 */
public class ServiceBinder extends Binder {

    /**
     * get() returns null once the service has been collected, so clients must check before use.
     */
    public final WeakReference<Service> serviceReference;

    public ServiceBinder(final Service service) {
        serviceReference = new WeakReference<Service>(service);
    }
}
