package com.sollavo.core.clients;

import android.content.Context;
import android.text.TextUtils;

import com.bralevio.v2.rc.R;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.common.PreferenceSettings;

/**
 * The app's configuration: its applet and its server.
 */
public class AppConfigDataStore {

    private static AppConfigDataStore instance;

    /**
     * Made on first use; synchronized so two threads never make two instances.
     */
    public static synchronized AppConfigDataStore getInstance() {
        if (instance == null) {
            instance = new AppConfigDataStore();
        }
        return instance;
    }

    private Context context() {
        return SollavoApplication.getAppContext();
    }

    public String getAppletID() {
        return context().getString(R.string.applet_id);
    }

    public boolean isGalatzApp() {
        return "GALATZ".equals(getAppletID());
    }

    /** The app with all the stations, not one station's own app. */
    public boolean isFullSollavoRadioApp() {
        return "SOLLAVO".equals(getAppletID());
    }

    /** The backend's base URL: the stored setting, else the app's own. */
    public String getServerUrl() {
        String url = PreferenceSettings.getInstance().getServerUrl();
        // A stored URL that is null or empty falls back to the app's string resource.
        return TextUtils.isEmpty(url) ? context().getString(R.string.server_url) : url;
    }

    public String getStationLogoUrl() {
        // The path is appended as it stands, so it must bring any separator that the base URL
        // lacks.
        return getServerUrl() + context().getString(R.string.station_logo_path);
    }
}
