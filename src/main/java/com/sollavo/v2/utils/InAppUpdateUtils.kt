/*
 * Checks Google Play for a newer app version and starts either an immediate or a flexible update
 * flow on the given activity. checkForUpdate reads the info task created at construction. A
 * finished download goes straight to downloadCompletion. An available version is requested only
 * when it is newer than the version stored in PreferenceSettings, or when an immediate update is
 * already in progress. requestForUpdate records the chosen type in updateType and, for flexible
 * updates, registers downloadListener; clear, completeUpdate and onActivityResult use updateType
 * to unregister it. The hosting activity must forward its results to onActivityResult.
 */
package com.sollavo.v2.utils

import android.annotation.SuppressLint
import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.Task
import com.sollavo.core.utils.Logger
import com.sollavo.v2.common.PreferenceSettings

class InAppUpdateUtils(
    private val context: Activity,
    private val downloadCompletion: (() -> Unit)? = null
) {
    /**
     * Set by each requestForUpdate call; the unregister paths compare it with FLEXIBLE.
     */
    private var updateType: Int = 0
    
    private val inAppUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(context)
    /**
     * Created once at construction, so every checkForUpdate call on this instance adds listeners
     * to the same task.
     */
    private val appUpdateInfoTask: Task<AppUpdateInfo>? = inAppUpdateManager.appUpdateInfo

    /**
     * Maps the install status code to its constant name for the log; any unmatched code falls back
     * to UNKNOWN.
     */
    private fun logInstallStatus(installStatus: Int) {
        val statusString = when (installStatus) {
            InstallStatus.UNKNOWN -> "UNKNOWN"
            InstallStatus.PENDING -> "PENDING"
            InstallStatus.DOWNLOADING -> "DOWNLOADING"
            InstallStatus.DOWNLOADED -> "DOWNLOADED"
            InstallStatus.INSTALLING -> "INSTALLING"
            InstallStatus.INSTALLED -> "INSTALLED"
            InstallStatus.FAILED -> "FAILED"
            InstallStatus.CANCELED -> "CANCELED"
            else -> "UNKNOWN"
        }
        Logger.logD("$TAG: InstallStatus is $statusString")
    }

    /**
     * Create a listener for download status of update
     */
    private val downloadListener = InstallStateUpdatedListener { state ->
        logInstallStatus(state.installStatus())
        // Only download progress and a finished download are acted on; every other status is just
        // logged above.
        when (state.installStatus()) {
            InstallStatus.DOWNLOADING -> {
                // Computed in floating point, e.g. 512 of 2048 bytes logs 25.0; a total of zero
                // gives NaN or Infinity instead of an exception.
                Logger.logD("$TAG: totally ${state.bytesDownloaded() * 100.0 / state.totalBytesToDownload()} percent downloaded ")
            }

            InstallStatus.DOWNLOADED -> {
                // Without a callback the downloaded state is only logged, and nothing here calls
                // completeUpdate.
                if (downloadCompletion != null) {
                    Logger.logD("$TAG: App is downloaded, but not installed. Notify user to install it")
                    downloadCompletion()
                }
            }
        }
    }

    private fun requestForUpdate(appInfo: AppUpdateInfo) {
        // Priority 4 or higher, or an immediate flow already under way, forces IMMEDIATE; for
        // example priority 2 with UPDATE_AVAILABLE takes the flexible branch.
        if (appInfo.updatePriority() >= 4 || appInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            updateType = AppUpdateType.IMMEDIATE
            Logger.logD("$TAG: Immediate update required")
        } else {
            // Priority below 4 and no update in progress: flexible update
            updateType = AppUpdateType.FLEXIBLE
            // Registered before the flow starts so download progress is reported from the first
            // state change.
            inAppUpdateManager.registerListener(downloadListener)
            Logger.logD("$TAG: Flexible update required")
        }

        Logger.logD("$TAG: Start update flow")
        // The outcome arrives in the activity's onActivityResult with UPDATE_REQUEST_CODE.
        inAppUpdateManager.startUpdateFlowForResult(
            appInfo,
            updateType,
            // The current activity making the update request.
            context,
            // Include a request code to latter determine the update flow.
            UPDATE_REQUEST_CODE
        )
    }

    /**
     * Check for possible in-app update and notify user about update
     */
    @SuppressLint("SwitchIntDef")
    fun checkForUpdate() {
        // With no task there is nothing to listen to, so the check ends here.
        if (appUpdateInfoTask == null) {
            Logger.logD("It's a debug version of the app. There is not way to check for an update")
            return
        }

        appUpdateInfoTask?.apply {
            // Runs once the task succeeds; an update that is downloaded but not installed takes
            // precedence over offering a new one.
            addOnSuccessListener { info ->
                if (info.installStatus() == InstallStatus.DOWNLOADED) {
                    if (downloadCompletion != null) {
                        Logger.logD("$TAG: App is downloaded, but not installed. Notify user to install it")
                        downloadCompletion()
                    }
                } else if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    || info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                ) {
                    // The stored version is written before the flow starts, so each available
                    // version is offered at most once, even if the user cancels; only an immediate
                    // update in progress is resumed.
                    val lastRequestedVersion = PreferenceSettings.getInstance().requestLastStableVersion()
                    val availableVersion = info.availableVersionCode()
                    Logger.logD("$TAG: Update to version $availableVersion is available")
                    // Equal or older versions are not offered again, but an immediate update in
                    // progress is resumed; a newer one replaces the stored value.
                    if (lastRequestedVersion < availableVersion || info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        // For example, stored 120 and available 125 stores 125 and starts the
                        // flow; a later check seeing 125 again skips it unless the immediate flow
                        // is in progress.
                        PreferenceSettings.getInstance().storeLastStableVersion(availableVersion)
                        requestForUpdate(info)
                    } else {
                        Logger.logD(
                            "$TAG:No need to ask user for update. App version is: 506005.\n" +
                                    "Update version is: ${availableVersion}.\n" +
                                    "Last requested version is: ${lastRequestedVersion}"
                        )
                    }
                }
            }
            // Failure only logs, so no flow starts and updateType stays unchanged.
            addOnFailureListener { exception ->
                Logger.logD("$TAG: Failed to get update info: ", exception)
            }
        }
    }

    // Unregisters the download listener of a flexible update
    fun clear() {
        Logger.logD("$TAG: Clear called")
        if (updateType == AppUpdateType.FLEXIBLE) {
            Logger.logD("$TAG: Type flexible. Unregister Listener")
            inAppUpdateManager.unregisterListener(downloadListener)
        }
    }

    /**
     * Installs a downloaded flexible update, then drops the listener because download tracking is
     * finished.
     */
    fun completeUpdate() {
        Logger.logD("$TAG: Complete an update")
        inAppUpdateManager.completeUpdate()
        if (updateType == AppUpdateType.FLEXIBLE) {
            inAppUpdateManager.unregisterListener(downloadListener)
        }
    }

    private fun updateResultToString(updateResult: Int): String {
        return when (updateResult) {
            Activity.RESULT_OK -> "OK"
            Activity.RESULT_CANCELED -> "CANCELED"
            ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> "IN_APP_UPDATE_FAILED"
            else -> "UNKNOWN"
        }
    }

    /**
     * Results for other request codes are ignored. A successful result leaves the flexible
     * listener registered so it keeps reporting the background download.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int) {
        if (requestCode == UPDATE_REQUEST_CODE) {
            Logger.logD("$TAG: On Update result: ${updateResultToString(resultCode)}")

            /**
             * Drop the listener if a FLEXIBLE update
             * was canceled or failed
             */
            if ((resultCode == Activity.RESULT_CANCELED || resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) && updateType == AppUpdateType.FLEXIBLE) {
                inAppUpdateManager.unregisterListener(downloadListener)
            }
        }
    }

    /**
     * UPDATE_REQUEST_CODE ties startUpdateFlowForResult to onActivityResult; TAG prefixes the log
     * lines.
     */
    companion object {
        const val UPDATE_REQUEST_CODE = 4328
        const val TAG = "InAppUpdate"
    }
}
