package com.sollavo.v2.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollavo.core.utils.SollavoApplication;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class PreferenceSettings {

    private static final String SERVER_URL = "server_url";

    private static PreferenceSettings instance;

    public static synchronized PreferenceSettings getInstance() {
        if (instance == null) {
            instance = new PreferenceSettings();
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return SollavoApplication.getAppContext().getSharedPreferences("sollavo_settings", Context.MODE_PRIVATE);
    }

    public String getServerUrl() {
        return preferences().getString(SERVER_URL, null);
    }

    public void setServerUrl(String url) {
        preferences().edit().putString(SERVER_URL, url).apply();
    }
}
