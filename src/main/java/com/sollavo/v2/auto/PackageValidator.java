package com.sollavo.v2.auto;

import android.content.Context;
import android.os.Process;

/**
 * Tells which apps may browse the player's media: the app itself, and Android Auto.
 */
public class PackageValidator {

    public static final String ANDROID_AUTO_PACKAGE = "com.google.android.projection.gearhead";

    public PackageValidator(Context context) {
    }

    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        if (context.getPackageName().equals(callingPackage)) {
            // The app's own package name counts only from the app's own uid, so another process
            // claiming that name is refused.
            return callingUid == Process.myUid();
        }
        // Android Auto is matched by package name alone, from any uid. Every other caller is
        // refused.
        return ANDROID_AUTO_PACKAGE.equals(callingPackage);
    }
}
