package com.melvalin.songs.lasthits;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part of managed dialogs: Activity's own showDialog, dismissDialog and removeDialog run as on Android
 * (prepared at every show, dismissed at removal, saved and restored across a rotation), where Robolectric's
 * ShadowActivity keeps dialogs of its own. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(final int id, final Bundle args) {
        // The Direct call runs Activity's own method rather than this shadow, so it does not call
        // itself again.
        return reflector(ActivityReflector.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(final int id) {
        reflector(ActivityReflector.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(final int id) {
        reflector(ActivityReflector.class, activity).removeDialog(id);
    }

    /**
     * Gives access to Activity's own dialog methods past the shadow; one method for each method
     * overridden above.
     */
    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
