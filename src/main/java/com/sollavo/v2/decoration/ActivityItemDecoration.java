/*
 * Divider decoration that draws the given drawable but reserves no room for it, because each
 * item's bottom offset is forced to zero, so the divider lies within the item's own bounds.
 */
package com.sollavo.v2.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

public class ActivityItemDecoration extends DividerItemDecoration {
    private boolean useViewPadding = true;
    protected int mSpacing;
    private Drawable divider;

    public ActivityItemDecoration(Context context, int orientation, Drawable divider) {
        super(context, orientation);
        setDivider(divider);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom side is set; the other sides of outRect are left as passed in.
        outRect.bottom = 0;
    }

    public void setDivider(Drawable mDivider) {
        divider = mDivider;
        // The spacing comes from the drawable's intrinsic height, so a null drawable fails here,
        // in the constructor.
        mSpacing = divider.getIntrinsicHeight();
        setDrawable(divider);
    }

    public void setUseViewPadding(boolean useViewPadding) {
        this.useViewPadding = useViewPadding;
    }
}
