package com.melvalin.songs.lasthits;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities: lays out the subclass's content and sets its Toolbar as the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the app's resources hold a style of the given name.
     */
    public static class ThemeHelper {

        /**
         * getIdentifier returns 0 when no style has that name, so any other id means the style
         * exists.
         */
        public boolean hasStyle(final Context context, final String styleName) {
            return context.getResources().getIdentifier(styleName, "style", context.getPackageName()) != 0;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The subclass's layout must be in place before findViewById can find its toolbar.
        setContentView();

        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            // A layout without R.id.toolbar keeps the window's own title bar.
            if (toolbar != null) {
                setSupportActionBar(toolbar);

                final ActionBar actionBar = getSupportActionBar();

                if (actionBar != null) {
                    // The Up arrow shows only when the subclass says its parent can be reached.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    protected void setToolbarTitle(final int titleResId) {
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Ends the subclass's menu set-up in the framework's, so the menu is shown.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater menuInflater, final Menu menu, final boolean inflateDefaults) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when a delayed ad load is due; the base itself has nothing to load.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract void onToolbarSwatchReady(int swatchColor, int themeColor);

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
