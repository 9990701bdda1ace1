/*
 * Shows an AlertDialog about battery optimisation. It is built lazily on the first
 * showBatteryDialog call and reused while cached. Every call rechecks that the activity is alive,
 * the feature is available, the API level is at least 23, the app is not exempt and the
 * preferences still allow the dialog. If any check fails, the cached dialog is dismissed and
 * dropped. Both buttons record in PreferenceSettings that the dialog was displayed, but only the
 * positive button runs the completion.
 */
package com.sollavo.v2.dialogs

import android.os.Build
import android.os.PowerManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.auto.utils.CarHelper
import com.sollavo.v2.common.PreferenceSettings
import com.bralevio.rc.games.extension.localise
import com.bralevio.v2.rc.R

class BatteryIgnoreDialog(
    private val context: AppCompatActivity,
    private val localeUtils: LocaleUtils,
    private val preferenceSettings: PreferenceSettings
) {

    private val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.SimpleDialogTheme)
    /**
     * Read once at construction, so this instance does not see later changes in CarHelper.
     */
    private val isAvailable = CarHelper.isFeatureAvailable()
    private var batteryDialog: AlertDialog? = null

    fun dismissDialog() {
        if (batteryDialog == null) return
        if (batteryDialog!!.isShowing) {
            batteryDialog!!.dismiss()
        }
        // Clearing the reference makes the next showBatteryDialog call build a fresh dialog that
        // uses that call's completion.
        batteryDialog = null
    }

    fun showBatteryDialog(completion: () -> Unit) {
        // While a dialog is cached it is reused, so the positive button runs the completion from
        // the call that built it, not from a later call.
        if (batteryDialog == null) {
            val title: String = dialogBuilder.context.getString(R.string.battery_dialog_title).localise(localeUtils)
            val message: String = dialogBuilder.context.getString(R.string.battery_dialog_message).localise(localeUtils)
            val positiveButton: String = dialogBuilder.context.getString(R.string.dialog_positive_button).localise(localeUtils)
            val negativeButton: String = dialogBuilder.context.getString(R.string.dialog_negative_button).localise(localeUtils)
            batteryDialog = dialogBuilder.setTitle(title).setMessage(message)
                .setPositiveButton(positiveButton) { _, _ ->
                    preferenceSettings.setBatteryDialogDisplayed()
                    completion()
                }.setNegativeButton(negativeButton) { _, _ ->
                    preferenceSettings.setBatteryDialogDisplayed()
                }.create()
        }

        if (showBatteryDialog()) {
            Logger.logD("Try to show battery dialog")
            batteryDialog?.show()
        } else {
            Logger.logD("Something wrong. Cannot show battery optimisation dialog")
            dismissDialog()
        }
    }

    /**
     * Returns true only when all checks pass and preferenceSettings.showBatteryDialog() agrees.
     * Every other path, including an exception, leaves the result false.
     */
    private fun showBatteryDialog(): Boolean {
        var showDialog = false
        if (context.lifecycle.currentState != Lifecycle.State.DESTROYED && isAvailable &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        ) {
            val packageName = context.packageName
            val pm = ContextCompat.getSystemService(context, PowerManager::class.java)
            try {
                // A null PowerManager and an app already exempt from optimisation both take the
                // else branch, so no dialog is shown.
                if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
                    Logger.logD("POWER_MANAGER: App is NOT in white list and system might kill the background service")
                    showDialog = preferenceSettings.showBatteryDialog()
                } else {
                    Logger.logD("POWER_MANAGER: Cannot check for the battery optimization. Should not show dialog")
                }
            } catch (e: Exception) {
                Logger.logE("Failed to check for the battery optimization", e)
            }
        } else {
            Logger.logD("POWER_MANAGER: Activity destroyed or below Android 23")
        }
        return showDialog
    }
}
