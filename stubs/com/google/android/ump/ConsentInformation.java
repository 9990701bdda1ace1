/* Stand-in for the UMP consent SDK: ConsentInformation. Consent is not required unless the debug settings
   set an EEA geography; then it is required until the consent form was shown and dismissed (kept in the
   app's SharedPreferences, as the SDK keeps it on the device). */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import com.sollavo.stubs.AdStandIns;

public class ConsentInformation {
    private final SharedPreferences store;

    ConsentInformation(Context context) {
        store = context.getApplicationContext().getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE);
    }

    public interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    /** Answers later with success; the status then follows the request's debug geography. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        // Never calls onFailure, unlike UMP, which reports an error when the update cannot be
        // fetched.
        AdStandIns.later(() -> {
            ConsentDebugSettings debug = params.debugSettings;
            store.edit().putInt("geography", debug == null ? 0 : debug.debugGeography).apply();
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    public int getConsentStatus() {
        int geography = store.getInt("geography", -1);
        if (geography == -1) return ConsentStatus.UNKNOWN;
        if (geography != ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA) return ConsentStatus.NOT_REQUIRED;
        return store.getBoolean("obtained", false) ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
    }

    public boolean isConsentFormAvailable() {
        return store.getInt("geography", -1) == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
    }

    void setObtained() {
        store.edit().putBoolean("obtained", true).apply();
    }
}
