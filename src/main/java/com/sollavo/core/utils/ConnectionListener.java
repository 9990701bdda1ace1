package com.sollavo.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the phone is connected to a network.
 */
public class ConnectionListener {

    private static ConnectionListener instance;

    /**
     * Synchronized so that two threads calling at the same time still share one instance.
     */
    public static synchronized ConnectionListener getInstance() {
        if (instance == null) {
            instance = new ConnectionListener();
        }
        return instance;
    }

    public boolean checkConnection() {
        // Uses the application context, so it can be called with no screen at hand.
        NetworkInfo network = activeNetwork(SollavoApplication.getAppContext());
        return network != null && network.isConnected();
    }

    /** The kind of network the phone is on ("WIFI", "MOBILE", ...), "NONE" without one. */
    public String getNetworkType(Context context) {
        NetworkInfo network = activeNetwork(context);
        // A network that exists but is not connected counts as "NONE", matching the false that
        // checkConnection gives.
        return network == null || !network.isConnected() ? "NONE" : network.getTypeName();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
