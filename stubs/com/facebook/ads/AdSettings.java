/* Stand-in for the Facebook Audience Network SDK: AdSettings (every ad here is a test ad, so nothing to record). */
package com.facebook.ads;

public final class AdSettings {
    private AdSettings() {}

    public static void addTestDevice(String deviceIdHash) {}
}
