/*
 * Sizes an ImageView to its drawable's aspect ratio. The constructor reads a mode flag, two ratios
 * and an ancestor id from XML attributes into final fields. onMeasure first caps the space inside
 * the padding at a fraction of that ancestor's size. It then derives the width, the height or both
 * from the drawable's intrinsic proportions and passes exact specs to ImageView.onMeasure. With no
 * drawable, no mode bit set, or a non-positive intrinsic size, the incoming specs go to ImageView
 * unchanged.
 */
package com.bririlia.songandlrics.wahyudev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean useWidth;
    private final boolean useHeight;
    /**
     * Both ratios default to 1.0. The ancestor cap runs when either ratio differs from 1.0, and a
     * ratio left at 1.0 then still caps its direction at the ancestor's full size minus padding.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Defaults to View.NO_ID, which turns the ancestor cap off whatever the ratios are.
     */
    private final int relativeToId;


    public AspectRatioImageView(Context context,
                                AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context,
                                AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attributes =
                context.obtainStyledAttributes(attrs,
                                               R.styleable.AspectRatioImageView,
                                               defStyle,
                                               0);

        // flag bit 1: derive the height from the width, bit 2: derive the width from the height
        this.useWidth   = (attributes.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        this.useHeight  = (attributes.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        this.relativeToId = attributes.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
        this.widthRatio   = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.f);
        this.heightRatio  = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.f);
        // All attributes are read into the final fields before recycle(), since the TypedArray
        // must not be used after it is recycled.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        int widthMode    = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode   = View.MeasureSpec.getMode(heightMeasureSpec);
        int widthSize    = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize   = View.MeasureSpec.getSize(heightMeasureSpec);
        int paddingLeft = this.getPaddingLeft();
        int paddingRight = this.getPaddingRight();
        int paddingTop = this.getPaddingTop();
        int paddingBottom = this.getPaddingBottom();
        int inset = paddingLeft + paddingRight;
        int verticalInset = paddingTop + paddingBottom;
        // The limits are the content size inside the padding, and the padding is added back when
        // the final size is built. If the padding exceeds the spec size, the limit goes negative.
        double specWidthLimit =  View.MeasureSpec.getSize(widthMeasureSpec) - inset;
        double specHeightLimit = View.MeasureSpec.getSize(heightMeasureSpec) - verticalInset;
        // limit the available size to a fraction of the ancestor whose id is relativeToId
        if (this.relativeToId != View.NO_ID &&
                (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            // Walks up the parents until the first ancestor whose id matches. If none matches
            // before a parent that is no View (null, or the window's root), no cap is applied.
            ViewParent parent = getParent();
            do {
                View parentView = parent instanceof View ? (View)parent : null;
                if (parentView == null)
                    break;
                if (parentView.getId() == this.relativeToId) {
                    ViewGroup.LayoutParams relativeParams = parentView.getLayoutParams();
                    if (relativeParams != null) {
                        // Uses the ancestor's fixed layout width when it is positive, otherwise
                        // its measured width (MATCH_PARENT and WRAP_CONTENT are negative).
                        // Example: measured width 800, widthRatio 0.5 and horizontal padding 20
                        // give 800 * 0.5 - 20 = 380, so a spec limit of 500 drops to 380.
                        double maxWidth =   (relativeParams.width > 0 ? relativeParams.width :
                                             parentView.getMeasuredWidth()) * this.widthRatio -
                                             inset;
                        double maxHeight =  (relativeParams.height > 0 ? relativeParams.height :
                                             parentView.getMeasuredHeight()) * this.heightRatio -
                                             verticalInset;
                        // A cap only ever lowers a limit, and only when it is positive. An
                        // ancestor not yet measured gives 0 * ratio minus padding, which leaves
                        // the spec limits unchanged.
                        if (maxWidth > 0 && specWidthLimit > maxWidth)
                            specWidthLimit = maxWidth;
                        if (maxHeight > 0 && specHeightLimit > maxHeight)
                            specHeightLimit = maxHeight;
                    }
                    // Stops at the first ancestor with the id, even when its layout params are
                    // null and no cap was taken.
                    break;
                }
                else
                    parent = parentView.getParent();
            } while (true);
        }
        Drawable d = this.getDrawable();
        if (d != null) {
            if (this.useWidth && this.useHeight) {
                double iW = d.getIntrinsicWidth();
                double iH = d.getIntrinsicHeight();
                if (iW > 0 && iH > 0) {
                    // Math.abs keeps the factors non-negative when a limit went negative. The
                    // smaller factor fits the image inside both limits: a 200x100 drawable with
                    // limits 300x300 gives factors 1.5 and 3, so the factor is 1.5 and the content
                    // size is 300x150.
                    double dW = Math.abs(specWidthLimit/iW);
                    double dH = Math.abs(specHeightLimit/iH);
                    double factor = Math.min(dW, dH);
                    // Adding 0.5 before the int cast rounds half up, and the padding is added back
                    // outside the scaled content.
                    int newWidth =  (int)(iW * factor + 0.5) + inset;
                    int newHeight = (int)(iH * factor + 0.5) + verticalInset;
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(newWidth, View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(newHeight, View.MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (this.useWidth) {
                double iW = d.getIntrinsicWidth();
                if (iW > 0) {
                    double iH = d.getIntrinsicHeight();
                    // The width keeps the parent's size and mode; only the height becomes EXACTLY,
                    // scaled from the possibly capped width limit. Example: a limit of 300 and a
                    // 200x100 drawable give a content height of 150 plus vertical padding.
                    int newWidth =  widthSize;
                    int newHeight = (int)(specWidthLimit * iH / iW + 0.5) + verticalInset;
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(newWidth, widthMode),
                                    View.MeasureSpec.makeMeasureSpec(newHeight, View.MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec,heightMeasureSpec);
            } else if (this.useHeight) {
                double iH = d.getIntrinsicHeight();
                if (iH > 0) {
                    double iW = d.getIntrinsicWidth();
                    // Mirrors the width case: the height spec is kept and the width is scaled from
                    // the height limit. For example, a limit of 300 and a 200x100 drawable give
                    // 600 plus horizontal padding.
                    int newWidth =  (int)(specHeightLimit * iW / iH + 0.5) + inset;
                    int newHeight = heightSize;
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(newWidth, View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(newHeight, heightMode));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
