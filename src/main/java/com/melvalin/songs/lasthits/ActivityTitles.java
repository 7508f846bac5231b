package com.melvalin.songs.lasthits;

import android.content.Context;

public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title of the activity at the given index of activity_000_classes: its string
     * "<ClassName>_activity_title", or "" when there is none.
     */
    public static String getTitle(final Context context, final int activityIndex) {
        final String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);

        // An index outside the array, negative included, gives "" rather than an exception.
        if (activityIndex < 0 || activityIndex >= classNames.length) {
            return "";
        }

        // getIdentifier returns 0 for a missing name. For example, class "Home" looks up the
        // string "Home_activity_title".
        final int resId = context.getResources().getIdentifier(classNames[activityIndex] + "_activity_title",
            "string", context.getPackageName());

        return resId != 0 ? context.getString(resId) : "";
    }
}
