package com.melvalin.songs.lasthits;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the ad service's content-ad loader, which can't be had here: there is no ad to load, so the
 * ad container is kept hidden, both when an ad is asked for and when ads are reloaded.
 */
public final class AdLoader {
    private static WeakReference<LinearLayout> container = new WeakReference<>(null);

    private AdLoader() {
    }

    public static void loadContentAd(final Activity activity, final LinearLayout adLayout) {
        container = new WeakReference<>(adLayout);
        reload();
    }

    public static void reload() {
        final LinearLayout adLayout = container.get();

        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }
}
