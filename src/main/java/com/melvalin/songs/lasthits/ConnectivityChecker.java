package com.melvalin.songs.lasthits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, without needing a Context from the caller.
 */
public class ConnectivityChecker {
    public static boolean isConnected() {
        Context context;
        try {
            // The running application, as the framework itself knows it.
            context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            // Without that framework class or method there is no context, so offline is assumed.
            return false;
        }
        if (context == null) {
            return false;
        }

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null info, which counts as not connected.
        return info != null && info.isConnected();
    }
}
