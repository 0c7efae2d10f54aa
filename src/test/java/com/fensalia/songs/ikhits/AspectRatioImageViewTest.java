/*
 * Checks how AspectRatioImageView sizes itself around a 600x400 image with 10 pixels of padding on
 * each side, for given fixed, widthRatio and referenceView attributes. Each case builds a fresh
 * view inside a 400x1000 FrameLayout with id root and measures it under the given specs.
 */
package com.fensalia.songs.ikhits;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Measures a view over a 600x400 image, inside a 400-wide ancestor R.id.root, and answers its
     * width and height.
     */
    private String measure(String fixed, String widthRatio, String referenceView, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(this.context, Robolectric.buildAttributeSet().addAttribute(R.attr.fixed, fixed)
                .addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.referenceView, referenceView).build());
        view.setImageDrawable(new BitmapDrawable(this.context.getResources(), Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        view.setPadding(10, 10, 10, 10);
        FrameLayout root = new FrameLayout(this.context);
        root.setId(R.id.root);
        root.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        root.addView(view);
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void sizeFollowsTheImageRatioOnTheFixedSides() {
        // Width exactly 320 leaves 300 inside the padding; 300 * 400 / 600 = 200, plus 20 padding
        // gives 220.
        assertEquals("320x220", measure("width", "1.0", "@id/root", makeMeasureSpec(320, EXACTLY), makeMeasureSpec(0, 0)));
        // Height exactly 220 leaves 200 inside; 200 * 600 / 400 = 300, plus 20 gives 320.
        assertEquals("320x220", measure("height", "1.0", "@id/root", makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(220, EXACTLY)));
        // With both sides at most 320, the 300x300 inside fits the image as 300x200, so 320x220
        // again.
        assertEquals("320x220", measure("width|height", "1.0", "@id/root", makeMeasureSpec(320, AT_MOST), makeMeasureSpec(320, AT_MOST)));
    }

    @Test
    public void aReferenceAncestorCapsTheAvailableSize() {
        // 400 * 0.5 less 20 padding leaves 180 of the 480 available, so the height is 120 + 20.
        assertEquals("500x140", measure("width", "0.5", "@id/root", makeMeasureSpec(500, EXACTLY), makeMeasureSpec(0, 0)));
        // No ancestor here has id header, so nothing caps the 480 inside width: 480 * 400 / 600 =
        // 320, plus 20 gives 340.
        assertEquals("500x340", measure("width", "0.5", "@id/header", makeMeasureSpec(500, EXACTLY), makeMeasureSpec(0, 0)));
    }
}
