package com.elnobex.linkin.park;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    /** The activity's layout: the artwork fills the width, but takes at most 0.4 of the root's height. */
    @Test
    public void layoutKeepsRatioWithinShareOfRoot() {
        ViewGroup root = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.main, null);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        AspectRatioImageView artwork = root.findViewById(R.id.artwork);
        artwork.setImageResource(R.drawable.artwork);
        // The first pass knows no root height yet; the second limits the square to 0.4 * 800.
        root.measure(exactly(480), exactly(800));
        assertEquals(480, artwork.getMeasuredHeight());
        root.measure(exactly(480), exactly(800));
        assertEquals(320, artwork.getMeasuredWidth());
        assertEquals(320, artwork.getMeasuredHeight());
    }

    /** Measures a view in a 1000x1000 parent with id root, its height given as 300. */
    private View measure(String adjust, String ancestor, String heightRatio, Drawable drawable) {
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.root);
        parent.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.maxSizeAncestor, ancestor)
                .addAttribute(R.attr.ancestorHeightRatio, heightRatio)
                .build());
        view.setImageDrawable(drawable);
        parent.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST), exactly(300));
        return view;
    }

    @Test
    public void oneSideFollowsTheOtherWithinAncestorLimit() {
        ShapeDrawable wide = new ShapeDrawable();
        wide.setIntrinsicWidth(200);
        wide.setIntrinsicHeight(100);
        // The ancestor's 1000 * 0.1 caps the height the width follows.
        assertEquals(200, measure("width", "@id/root", "0.1", wide).getMeasuredWidth());
        // No limit when the ancestor is not found, or its ratios are 1.
        assertEquals(600, measure("width", "@id/tracks", "0.1", wide).getMeasuredWidth());
        assertEquals(600, measure("width", "@id/root", "1.0", wide).getMeasuredWidth());
        // The other way round: the height follows the width, capped at the ancestor's 1000.
        assertEquals(500, measure("height", "@id/root", "0.1", wide).getMeasuredHeight());
        // A drawable without a size is measured as an ImageView would: 1 pixel wide.
        ColorDrawable sizeless = new ColorDrawable(0xff000000);
        assertEquals(1, measure("width", "@id/root", "0.1", sizeless).getMeasuredWidth());
    }
}
