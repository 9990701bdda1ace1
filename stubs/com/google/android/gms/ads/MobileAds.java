/* Stand-in for the Google Mobile Ads SDK: MobileAds, the app-wide settings; nothing here plays sound, so muting changes nothing. */
package com.google.android.gms.ads;

public class MobileAds {

    public static void setAppMuted(boolean muted) {
    }
}
