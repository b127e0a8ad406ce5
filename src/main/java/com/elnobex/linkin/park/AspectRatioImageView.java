/*
 * Sizes the image so it keeps its drawable's width-to-height ratio, optionally capped by a
 * fraction of a chosen ancestor's size. The constructor reads the adjust flags, the ancestor id
 * and the two ratios from XML attributes once. onMeasure first works out the space left inside the
 * padding and shrinks it to the ancestor limit if one applies. It then turns the drawable's
 * intrinsic size into EXACTLY measure specs for ImageView's own measuring.
 */
package com.elnobex.linkin.park;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that keeps the aspect ratio of its drawable and can limit its
 * size to a fraction of the size of a given ancestor view.
 */
public class AspectRatioImageView extends ImageView {
    // Flag bit 1: the height follows the width
    private final boolean adjustHeight;
    // Flag bit 2: the width follows the height
    private final boolean adjustWidth;
    /**
     * Resource id of the ancestor whose size caps this view; -1 when the attribute is absent,
     * which turns the cap off.
     */
    private final int maxSizeAncestorId;
    /**
     * Share of the ancestor's width that may be used, defaulting to 1.0 (the full width).
     */
    private final double ancestorWidthRatio;
    private final double ancestorHeightRatio;

    public AspectRatioImageView(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        TypedArray array = context.obtainStyledAttributes(set, R.styleable.AspectRatioImageView,
                defStyle, 0);
        // Index 0 holds a bit set, so one attribute value can enable either dimension or both
        // (value 3).
        adjustHeight = (array.getInt(0, 0) & 1) == 1;
        adjustWidth = (array.getInt(0, 0) & 2) == 2;
        maxSizeAncestorId = array.getResourceId(2, -1);
        ancestorWidthRatio = array.getFloat(3, 1.0F);
        ancestorHeightRatio = array.getFloat(1, 1.0F);
        // The TypedArray must be recycled, and only after every value has been copied into the
        // final fields.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // The available size excludes padding, because the ratio is applied to the image area
        // only; padding is added back when the specs are built.
        double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // Limit the size to a fraction of the size of the given ancestor
        if (maxSizeAncestorId != -1 && (ancestorWidthRatio != 1.0 || ancestorHeightRatio != 1.0)) {
            ViewParent parent = getParent();
            while (parent instanceof View) {
                View view = (View) parent;
                if (view.getId() == maxSizeAncestorId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed layout width is preferred over the measured one, because the
                        // ancestor may not be measured yet at this point. Example: fixed width
                        // 800, ratio 0.5, padding 20 gives a limit of 380.
                        double ancestorWidth = (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth())
                                * ancestorWidthRatio - horizontalPadding;
                        double ancestorHeight;
                        if (layoutParams.height > 0) {
                            ancestorHeight = layoutParams.height * ancestorHeightRatio - verticalPadding;
                        } else {
                            ancestorHeight = view.getMeasuredHeight() * ancestorHeightRatio - verticalPadding;
                        }
                        // A limit only ever tightens the bound, and a non-positive result (for
                        // example an unmeasured ancestor) is ignored.
                        if (ancestorWidth > 0.0 && maxWidth > ancestorWidth) {
                            maxWidth = ancestorWidth;
                        }
                        if (ancestorHeight > 0.0 && maxHeight > ancestorHeight) {
                            maxHeight = ancestorHeight;
                        }
                    }
                    // Only the nearest ancestor with the matching id is used.
                    break;
                }
                parent = view.getParent();
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustHeight && adjustWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
                    // Scale the drawable to fit into both limits
                    double scale = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
                    super.onMeasure(
                            View.MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * scale + 0.5) + horizontalPadding,
                                    View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * scale + 0.5) + verticalPadding,
                                    View.MeasureSpec.EXACTLY));
                    return;
                }
                // Drawables with no intrinsic size, such as colors, report -1, so they fall back
                // to the default measuring.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            if (adjustHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0) {
                    // The width spec passes through unchanged and the height is derived from it.
                    // Example: maxWidth 300 with intrinsic 200x100 gives 300*100/200 + 0.5 =
                    // 150.5, which truncates to 150, plus vertical padding.
                    super.onMeasure(widthMeasureSpec,
                            View.MeasureSpec.makeMeasureSpec(
                                    (int) (0.5 + maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth)
                                            + verticalPadding,
                                    View.MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            if (adjustWidth) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0) {
                    // This mirrors the height case: the width is computed from the available
                    // height and the height spec passes through unchanged.
                    super.onMeasure(
                            View.MeasureSpec.makeMeasureSpec(
                                    (int) (0.5 + maxHeight * drawable.getIntrinsicWidth() / intrinsicHeight)
                                            + horizontalPadding,
                                    View.MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
