package com.sollavo.v2.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sollavo.core.utils.SollavoApplication;

import java.io.File;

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

    /** The picture kept for a show's stream, for when there is no connection; null when none was kept. */
    public Bitmap readShowBitmap(String streamUrl, boolean blurred) {
        File file = new File(SollavoApplication.getAppContext().getFilesDir(),
                "shows/" + Integer.toHexString(streamUrl.hashCode()) + (blurred ? "_blur" : "") + ".png");
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public String getServerUrl() {
        return preferences().getString(SERVER_URL, null);
    }

    public void setServerUrl(String url) {
        preferences().edit().putString(SERVER_URL, url).apply();
    }
}
