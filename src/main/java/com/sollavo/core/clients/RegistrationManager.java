package com.sollavo.core.clients;

import android.content.Context;

import com.sollavo.v2.common.PreferenceSettings;

import android.text.TextUtils;

/**
 * The user's sign-in: a user is registered once an email has been kept.
 */
public class RegistrationManager {

    private static RegistrationManager instance;

    public static synchronized RegistrationManager getInstance(Context context) {
        if (instance == null) {
            instance = new RegistrationManager();
        }
        return instance;
    }

    public boolean isRegistered() {
        return !TextUtils.isEmpty(PreferenceSettings.getInstance().getUserEmail());
    }
}
