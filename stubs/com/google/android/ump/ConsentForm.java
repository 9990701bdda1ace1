/* Stand-in for the UMP consent SDK: ConsentForm, a plain full-screen dialog with a "Consent" button. */
package com.google.android.ump;

import android.app.Activity;
import com.sollavo.stubs.AdStandIns;

public class ConsentForm {
    private final ConsentInformation information;

    ConsentForm(ConsentInformation information) {
        this.information = information;
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    /** Dismissing the form records consent as obtained. */
    public void show(Activity activity, OnConsentFormDismissedListener onDismissed) {
        AdStandIns.showFullScreen(activity, "This app asks for your consent to personalised ads (consent stand-in)",
                "Consent", () -> {
                    information.setObtained();
                    onDismissed.onConsentFormDismissed(null);
                });
    }
}
