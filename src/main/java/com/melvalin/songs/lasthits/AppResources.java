package com.melvalin.songs.lasthits;

/**
 * Resource arrays that views read their attributes through.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class ViewStyleables {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private ViewStyleables() {
        }
    }
}
