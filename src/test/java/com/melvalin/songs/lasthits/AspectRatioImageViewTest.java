/*
 * Checks how AspectRatioImageView sizes itself around a 200x100 image, a 2:1 ratio, for the ratio
 * attributes it is given. Each test builds an attribute set and passes it to measured(). That
 * helper places the view in a 400x400 FrameLayout with the id R.id.recycler, measures it within at
 * most 300x300 and returns it. The tests then read the measured width and height: the flags choose
 * which sides follow the image's proportion, and an anchor ratio scales a named ancestor's size to
 * cap the result.
 */
package com.melvalin.songs.lasthits;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view for a 200x100 image, measured within 300x300 (at most). */
    private AspectRatioImageView measured(final AttributeSet attributes) {
        final AspectRatioImageView view = new AspectRatioImageView(activity, attributes);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        final FrameLayout anchor = new FrameLayout(activity);
        // The id lets a ratioReference of @id/recycler name this layout as the view's anchor, and
        // its 400x400 size is what the anchor test scales.
        anchor.setId(R.id.recycler);
        anchor.addView(view);
        activity.setContentView(anchor, new FrameLayout.LayoutParams(400, 400));
        // Both sides are AT_MOST 300: with width|height, a width of 300 gives a height of 150 for
        // the 2:1 image, and that still fits.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        return view;
    }

    private static AttributeSet flags(final String flags) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.ratioFlags, flags).build();
    }

    @Test
    public void sizesFollowTheImageProportionsForEachFlag() {
        AspectRatioImageView view = measured(flags("width|height"));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // Width only: the height follows the 300 available width.
        view = measured(flags("width"));
        assertEquals(150, view.getMeasuredHeight());

        // Height only: the width follows the 300 available height.
        view = measured(flags("height"));
        // With the height flag alone, the 300 height limit times 2 gives 600, and the assertion
        // shows that this width is not clamped to the 300 AT_MOST spec.
        assertEquals(600, view.getMeasuredWidth());
    }

    @Test
    public void anchorRatiosLimitTheSize() {
        final AspectRatioImageView view = measured(Robolectric.buildAttributeSet()
            .addAttribute(R.attr.ratioFlags, "width|height")
            .addAttribute(R.attr.ratioReference, "@id/recycler")
            .addAttribute(R.attr.ratioWidth, "0.5")
            .addAttribute(R.attr.ratioHeight, "0.125")
            .build());

        // The 400x400 anchor at half its width and an eighth of its height leaves 200x50: half the image.
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }

    @Test
    public void anchorThatIsNoParentLeavesTheSize() {
        final AspectRatioImageView view = measured(Robolectric.buildAttributeSet()
            .addAttribute(R.attr.ratioFlags, "width|height")
            .addAttribute(R.attr.ratioReference, "@id/contentAdLayout")
            .addAttribute(R.attr.ratioWidth, "0.5")
            .build());

        // The id names no layout in this view's hierarchy, so the size is the same as in the plain
        // width|height case: 300x150.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
