/*
 * Asks the consent SDK for updated consent information on each checkConsent call and, when a
 * consent form is available, loads it and shows it while the consent status is still REQUIRED.
 * Each call builds debug settings that put the request in the EEA debug geography for the listed
 * test device. Dismissing a shown form triggers another load, so the form comes back until the
 * status leaves REQUIRED. Errors from either request are only logged.
 */
package com.sollavo.v2.utils

import android.app.Activity
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.sollavo.core.utils.Logger

class ConsentUtils(private val context: Activity) {

    private val consentInformation: ConsentInformation = UserMessagingPlatform.getConsentInformation(context)
    private var consentForm: ConsentForm? = null

    fun checkConsent() {
        val debugSettings = ConsentDebugSettings.Builder(context)
            .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
            .addTestDeviceHashedId("F0711241C564319F4D6F7CEDB0C3C582")
            .build()

        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .setConsentDebugSettings(debugSettings)
            .build()

        consentInformation.requestConsentInfoUpdate(
            context,
            params,
            {
                // A successful update with no form available ends the flow without showing
                // anything.
                if (consentInformation.isConsentFormAvailable) {
                    loadForm()
                }
            },
            { formError ->
                Logger.logD("Error happened")
            }
        )
    }

    private fun loadForm() {
        UserMessagingPlatform.loadConsentForm(
            context,
            { consentForm ->
                this.consentForm = consentForm
                // Show the form only while consent is still required
                if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                    consentForm.show(context) {
                        // Load the form again once it has been dismissed
                        loadForm()
                    }
                }
            },
            { formError ->
                Logger.logD("Error happened")
            }
        )
    }
}
