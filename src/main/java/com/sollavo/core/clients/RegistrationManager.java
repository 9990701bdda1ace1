package com.sollavo.core.clients;

import android.content.Context;
import android.content.Intent;

import com.sollavo.core.utils.SollavoApplication;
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

    /** The sign-in screen; it answers with the user's email under "email". */
    public Intent getRegistrationIntent() {
        // Built from a class name, so an activity of exactly that name has to be declared in the
        // app.
        return new Intent().setClassName(SollavoApplication.getAppContext(), "com.sollavo.stubs.SignInActivity");
    }

    public String getUserEmail() {
        return PreferenceSettings.getInstance().getUserEmail();
    }

    /** Keeps the user that the sign-in screen answered with. */
    public void setUserEmail(String email) {
        PreferenceSettings.getInstance().setUserEmail(email);
    }

    public boolean isRegistered() {
        // An empty email counts as not registered, the same as no email.
        return !TextUtils.isEmpty(PreferenceSettings.getInstance().getUserEmail());
    }
}
