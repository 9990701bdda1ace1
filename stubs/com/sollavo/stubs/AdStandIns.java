/* Stand-in helper shared by the ad and consent SDK stand-ins (stubs/com/google/android/gms/ads, com/facebook/ads,
   com/google/android/ump): later delivery on the main thread, the placeholder texts and the plain
   full-screen placeholder that interstitial, app-open ads and the consent form show. */
package com.sollavo.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import java.util.regex.Pattern;

public final class AdStandIns {
    public static final String HEADLINE = "Test ad";
    public static final String BODY = "A placeholder ad served by the ad stand-in";
    public static final String CALL_TO_ACTION = "Open";
    private static final String GOOGLE_DOMAIN = "com.google.android.gms.ads";

    private static final Pattern GOOGLE_UNIT = Pattern.compile("ca-app-pub-\\d+/\\d+");
    private static final Pattern FACEBOOK_PLACEMENT = Pattern.compile("\\d+_\\d+");

    private AdStandIns() {}

    /** Null for a known GMA ad unit id, else the SDK's invalid-request error. */
    public static LoadAdError googleLoadError(String adUnitId) {
        if (adUnitId != null && GOOGLE_UNIT.matcher(adUnitId).matches()) return null;
        String message = adUnitId == null || adUnitId.isEmpty() ? "Missing ad unit ID." : "Invalid ad unit ID: " + adUnitId;
        return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, message, GOOGLE_DOMAIN, null, null);
    }

    public static boolean isFacebookPlacement(String placementId) {
        return placementId != null && FACEBOOK_PLACEMENT.matcher(placementId).matches();
    }

    /** Shows a loaded GMA full-screen ad once; a second show fails with ERROR_CODE_AD_REUSED. */
    public static void showGoogleAd(Activity activity, FullScreenContentCallback callback, boolean alreadyShown) {
        FullScreenContentCallback events = callback != null ? callback : new FullScreenContentCallback() {};
        if (alreadyShown) {
            events.onAdFailedToShowFullScreenContent(new AdError(FullScreenContentCallback.ERROR_CODE_AD_REUSED,
                    "The ad has already been shown.", GOOGLE_DOMAIN));
            return;
        }
        showFullScreen(activity, HEADLINE, "Close", events::onAdDismissedFullScreenContent);
        events.onAdShowedFullScreenContent();
        events.onAdImpression();
    }

    /** Runs the result later on the main thread, as the SDKs deliver their callbacks. */
    public static void later(Runnable result) {
        new Handler(Looper.getMainLooper()).post(result);
    }

    /** A full-screen dark dialog over the activity (the context) with one text and one button that closes it. */
    public static void showFullScreen(Context context, String text, String button, Runnable onClosed) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(0xFF202124);
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setTextSize(24);
        label.setGravity(Gravity.CENTER);
        Button close = new Button(context);
        close.setText(button);
        close.setOnClickListener(v -> dialog.dismiss());
        box.addView(label);
        box.addView(close);
        dialog.setContentView(box);
        dialog.setOnDismissListener(d -> onClosed.run());
        dialog.show();
    }
}
