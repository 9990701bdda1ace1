/* Stand-in for the UMP consent SDK: UserMessagingPlatform, the consent information and the form. */
package com.google.android.ump;

import android.content.Context;
import com.sollavo.stubs.AdStandIns;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {}

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    /** Answers later: a form when one is available (EEA), else an error with the SDK's INVALID_OPERATION code 3. */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        ConsentInformation info = getConsentInformation(context);
        AdStandIns.later(() -> {
            if (info.isConsentFormAvailable()) onSuccess.onConsentFormLoadSuccess(new ConsentForm(info));
            else onFailure.onConsentFormLoadFailure(new FormError(3, "No available form can be built."));
        });
    }
}
