/*
 * Measures an AspectRatioImageView from an example layout inside a 400-pixel square frame, holding
 * a 200 by 100 drawable so its height must follow the 2:1 ratio. It checks the height first with
 * the layout's width cap in place and again once that limit no longer applies.
 */
package com.bririlia.songandlrics.wahyudev;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void heightFollowsDrawableRatioWithinHalfTheAncestorWidth() {
        // The frame has no parent at first, so the view's walk up its ancestors can only stop at a
        // view carrying the relative-to id.
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        LayoutInflater.from(root.getContext()).inflate(R.layout.aspect_ratio_image_example, root, true);
        AspectRatioImageView image = (AspectRatioImageView) root.findViewById(R.id.artwork);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        image.setImageDrawable(drawable);

        // The same exact spec for width and height forces the frame to exactly 400 by 400, which
        // makes the expected numbers fixed.
        int exactly400 = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        root.measure(exactly400, exactly400);

        // the width limit is capped to 0.5 of the 400px frame, so a 2:1 drawable gets 100px
        assertEquals(400, image.getMeasuredWidth());
        assertEquals(100, image.getMeasuredHeight());

        // in a window, with no ancestor of the relative-to id, the walk ends at the window's root
        root.findViewById(R.id.artwork_frame).setId(View.NO_ID);
        // setContentView gives root a window, so the walk now reaches the window's root.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(root);
        root.measure(exactly400, exactly400);
        // Without the half-width cap, the full 400-pixel width at 2:1 gives 400 / 2 = 200.
        assertEquals(200, image.getMeasuredHeight());
    }
}
