/* Stand-in for the Facebook Audience Network SDK: NativeAd, binds the placeholder ad to a view. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class NativeAd extends NativeAdBase {
    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    /** Puts the placeholder icon into adIconView and reports clicks on view to the NativeAdListener. */
    public void registerViewForInteraction(View view, MediaView mediaView, ImageView adIconView) {
        Image icon = getAdIcon();
        if (adIconView != null && icon != null) adIconView.setImageDrawable(icon.drawable);
        view.setOnClickListener(v -> {
            if (listener != null && !destroyed) listener.onAdClicked(this);
        });
    }
}
