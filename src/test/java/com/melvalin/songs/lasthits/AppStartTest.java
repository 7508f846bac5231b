package com.melvalin.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsTitleControlsBundledSongsAndMenu() {
        final AppHost host = new AppHost();
        final Audio572904 activity = Robolectric.buildActivity(Audio572904.class).setup().get();
        host.settle();

        assertEquals("Last Hits", activity.getSupportActionBar().getTitle());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Morning Tone",
            ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Night Pulse",
            ((TextView) list.getChildAt(2).findViewById(R.id.row_title)).getText().toString());

        final Menu menu = shadowOf(activity).getOptionsMenu();
        for (final int item : new int[]{R.id.share, R.id.stop, R.id.goto_current_track, R.id.refresh,
            R.id.shuffle_mode, R.id.repeat_mode}) {
            assertNotNull(menu.findItem(item));
        }
    }
}
