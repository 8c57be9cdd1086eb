package com.melrevik.nasthmaninatyadaf;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
* An ImageView that sizes itself to the aspect ratio of its drawable, depending on the flag bits
* set in its attributes. The available size can be limited by a ratio of the size of an ancestor
* view given by its id.
*/
public class AspectRatioImageView extends ImageView {

    private final boolean fitWidthToHeight;
    private final boolean fitHeightToWidth;

    private final int anchorViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fitFlags is a bit mask: 1 keeps the width and derives the height, 2 does the reverse,
        // 3 scales to fit both; the default 0 measures normally.
        fitWidthToHeight = ((typedArray.getInt(R.styleable.AspectRatioImageView_fitFlags, 0) & 1) == 1);
        fitHeightToWidth = ((typedArray.getInt(R.styleable.AspectRatioImageView_fitFlags, 0) & 2) == 2);

        // NO_ID means no anchor; the anchor is also skipped while both ratios stay at 1.0.
        anchorViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_anchorView, View.NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int pw = getPaddingLeft() + getPaddingRight();
        int ph = getPaddingTop() + getPaddingBottom();

        // Content space left after padding; the anchor below may lower it.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - pw;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - ph;

        // if anchor view is present, get size of that view for dimension measuring
        if (anchorViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View pv = (View) getParent();
            while (pv != null) {
                if (pv.getId() == anchorViewId) {
                    ViewGroup.LayoutParams params = pv.getLayoutParams();
                    if (params != null) {
                        double anchorWidth = 0;
                        // Positive means a fixed size. MATCH_PARENT and WRAP_CONTENT are negative,
                        // so the measured size is used instead, possibly from an earlier pass.
                        if (params.width > 0)
                            anchorWidth = (params.width * widthRatio) - pw;
                        else
                            anchorWidth = (pv.getMeasuredWidth() * widthRatio) - pw;

                        double anchorHeight = 0;
                        if (params.height > 0)
                            anchorHeight = (params.height * heightRatio) - ph;
                        else
                            anchorHeight = (pv.getMeasuredHeight() * heightRatio) - ph;

                        // This only shrinks. Example: spec 1000 and padding 20 give 980; anchor
                        // 800 times ratio 0.5 minus 20 gives 380, which wins.
                        availableHeight = (anchorHeight > 0 && availableHeight > anchorHeight)
                                ? anchorHeight : availableHeight;
                        availableWidth = (anchorWidth > 0 && availableWidth > anchorWidth)
                                ? anchorWidth : availableWidth;
                    }

                    // Only the nearest ancestor with the id counts.
                    break;
                }

                // The walk ends at the window root, whose parent is not a view.
                pv = pv.getParent() instanceof View ? (View) pv.getParent() : null;
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (fitWidthToHeight && fitHeightToWidth) { // smallest dimension fits
                double dw_orig = drawable.getIntrinsicWidth();
                double dh_orig = drawable.getIntrinsicHeight();

                // Intrinsic sizes are -1 for drawables without one, such as colors; those measure
                // normally.
                if (dw_orig > 0 && dh_orig > 0) {
                    // The smaller scale fits both sides. With 380 x 600 space and a 200 x 100
                    // drawable, min(1.9, 6) = 1.9 gives 380 x 190 plus padding.
                    double ratio = Math.min(Math.abs(availableWidth / dw_orig), Math.abs(availableHeight / dh_orig));

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) ((dw_orig * ratio) + 0.5) + pw, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) ((dh_orig * ratio) + 0.5) + ph, MeasureSpec.EXACTLY)
                    );
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitWidthToHeight) { // keep width, derive height
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // Example: 380 wide with a 200 x 100 drawable gives a height of 380 * 100 /
                    // 200 = 190 plus padding; + 0.5 rounds to nearest.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    (int)(((availableWidth * drawable.getIntrinsicHeight()) / intrinsicWidth) + 0.5) + ph,
                                    MeasureSpec.EXACTLY
                            )
                    );
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitHeightToWidth) { // keep height, derive width
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int)(((availableHeight * drawable.getIntrinsicWidth()) / intrinsicHeight) + 0.5) + pw,
                                    MeasureSpec.EXACTLY
                            ),
                            heightMeasureSpec
                    );
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else { // normal behavior
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
