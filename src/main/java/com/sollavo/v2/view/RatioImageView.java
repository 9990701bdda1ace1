package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * An image view whose height follows its width by the image ratio (width / height), unless it is told to keep the
 * size it is measured at.
 */
public class RatioImageView extends SimpleDraweeView {

    private float imageRatio;
    private boolean useMeasuredDimension;

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
        requestLayout();
    }

    public void useMeasuredDimention(boolean useMeasured) {
        this.useMeasuredDimension = useMeasured;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The ratio starts at 0, and 0 or below keeps the size the parent measured.
        if (!useMeasuredDimension && imageRatio > 0) {
            int width = getMeasuredWidth();
            // Example: width 1080 at ratio 1.5 gives height 720; the cast truncates. The height
            // spec is ignored here.
            setMeasuredDimension(width, (int) (width / imageRatio));
        }
    }
}
