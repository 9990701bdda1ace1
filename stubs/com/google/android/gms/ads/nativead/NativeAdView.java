/* Stand-in for the Google Mobile Ads SDK: NativeAdView, binds a placeholder NativeAd into its asset views. */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class NativeAdView extends FrameLayout {
    private View headlineView;
    private View bodyView;
    private View iconView;
    private View callToActionView;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    /** Fills the registered views and reports clicks on the ad view and its call to action. */
    public void setNativeAd(NativeAd ad) {
        if (ad == null) return;
        setText(headlineView, ad.getHeadline());
        setText(bodyView, ad.getBody());
        setText(callToActionView, ad.getCallToAction());
        if (iconView instanceof ImageView) ((ImageView) iconView).setImageDrawable(ad.getIcon().getDrawable());
        OnClickListener click = v -> ad.reportClick();
        setOnClickListener(click);
        if (callToActionView != null) callToActionView.setOnClickListener(click);
    }

    private static void setText(View view, String text) {
        if (view instanceof TextView) ((TextView) view).setText(text);
    }
}
