/*
 * Launches the activity through Robolectric's full setup, lays its window out at a fixed 480 by
 * 800 pixels, and prints what the first screen shows: the action-bar title, the player control
 * texts and the title and description of each laid-out list row. It then draws the same window
 * into a bitmap and writes it as a PNG file under target.
 */
package com.melvalin.songs.lasthits;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * README's start command: starts Audio572904 as Android would, prints what its first screen shows and saves a
 * picture of it as target/start-screen.png. Not part of the test suite; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        final AppHost host = new AppHost();
        final Audio572904 activity = Robolectric.buildActivity(Audio572904.class).setup().get();
        host.settle();

        // The window is measured and laid out by hand with EXACTLY specs so that the recycler view
        // has row children to count, and so that drawing later fills the bitmap of the same size.
        final View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);

        System.out.println("Title:    " + activity.getSupportActionBar().getTitle());
        System.out.println("Controls: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
            + " / " + text(activity, R.id.time_total));
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only rows laid out within the 800-pixel height are children, so rows below the screen
        // are not printed.
        for (int row = 0; row < list.getChildCount(); row++) {
            System.out.println("Row " + (row + 1) + ":    " + text(list.getChildAt(row), R.id.row_title) + " - "
                + text(list.getChildAt(row), R.id.row_description));
        }

        // The bitmap has the same 480 by 800 size as the layout, so the drawn screen fills it
        // exactly.
        final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        final File picture = new File("target/start-screen.png");
        // Try-with-resources closes the stream even if compressing fails; PNG is lossless, so the
        // quality of 100 has no effect.
        try (OutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + picture.getAbsolutePath());
    }

    /**
     * The parent is either a View or the activity, and any other object would fail the cast. A
     * missing id or a view that is not a TextView gives "", so a missing control prints blank
     * instead of throwing.
     */
    private static String text(final Object parent, final int id) {
        final View view = parent instanceof View ? ((View) parent).findViewById(id)
            : ((Audio572904) parent).findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }
}
