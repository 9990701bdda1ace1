package com.sollavo.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Small facts about the phone and the app.
 */
public class Utils {

    /** Whether the phone is on wifi now. */
    public static boolean areWeWifi() {
        // Needs SollavoApplication to be created, as getAppContext does.
        Context context = SollavoApplication.getAppContext();
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as not wifi.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The kind of network the phone is on now, as ConnectionListener names it. */
    public static String getNetworkType() {
        return ConnectionListener.getInstance().getNetworkType(SollavoApplication.getAppContext());
    }

    public static String getVersionName() {
        Context context = SollavoApplication.getAppContext();
        try {
            // Returns the empty string when the package manager cannot find the app's own package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
