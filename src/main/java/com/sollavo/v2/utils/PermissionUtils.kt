/*
 * Holds a list of runtime permissions and drives the notification permission request on Android 13
 * and later. checkForNotificationPermission sets the list to POST_NOTIFICATIONS. If that
 * permission is not granted, it either launches the caller's launcher directly or first shows a
 * dialog, when the system asks for a rationale that PreferenceSettings has not recorded as asked.
 * The dialog's positive button re-enters the check with force set, and its negative button records
 * the decline. showRationale and checkForPermissionGranted need a non-empty list from
 * setupWithPermissionList.
 */
package com.sollavo.v2.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.v2.common.PreferenceSettings
import com.bralevio.rc.games.utils.Logger
import com.bralevio.v2.rc.R

class PermissionUtils {
    private var dialog: PushDialogUtil? = null
    private var permissionList: List<String> = listOf()

    fun checkForNotificationPermission(
        activity: Activity,
        launcher: ActivityResultLauncher<Array<String>>,
        force: Boolean = false
    ) {
        // Below Android 13 notifications need no runtime permission, so nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setupWithPermissionList(listOf(Manifest.permission.POST_NOTIFICATIONS))
            if (!checkForPermissionGranted(activity)) {
                if (force) {
                    launcher.launch(permissionsArray)
                } else {
                    // Without a rationale flag the system request is launched directly; with one,
                    // the custom dialog appears only if the preference says the rationale was not
                    // yet asked, and otherwise nothing is launched.
                    if (!showRationale(activity)) launcher.launch(permissionsArray)
                    else if (!PreferenceSettings.getInstance().askedRationale(permissionsArray.first())) {
                        Logger.logD("Should show notification permission rationale")
                        showRationaleDialog(activity, launcher)
                    }
                }
            }
        }
    }

    private fun declinePushPermission() =
        PreferenceSettings.getInstance().declinePermission(permissionsArray.first())


    fun showRationale(activity: Activity): Boolean {
        checkPermissionList()
        // Returns true when at least one listed permission should show a rationale.
        permissionList.associateWith {
            ActivityCompat.shouldShowRequestPermissionRationale(
                activity, it
            )
        }.filter { it.value }.apply {
            return isNotEmpty()
        }
    }

    private fun showRationaleDialog(context: Activity, launcher: ActivityResultLauncher<Array<String>>) {
        // Dismisses any earlier dialog so only one is held and shown.
        dialog?.dismiss()
        dialog =
            PushDialogUtil.Builder(context)
                .setTitle(getLocalisedString(R.string.permission_fail_title))
                .setMessage(getLocalisedString(R.string.permission_fail_message))
                .setPositiveListener(getLocalisedString(R.string.rationale_dialog_positive_button)) {
                    // force skips the rationale branch, so the launcher runs directly if the
                    // permission is still missing.
                    checkForNotificationPermission(
                        context,
                        launcher,
                        true
                    )
                }
                .setNegativeListener(getLocalisedString(R.string.button_cancel_alarm_title)) {
                    Logger.logE("User declined push notification permission")
                    declinePushPermission()
                }
                .build()

        dialog?.show()
    }

    fun checkForPermissionGranted(activity: Activity): Boolean {
        checkPermissionList()
        // Returns true only when every listed permission is granted.
        permissionList.associateWith {
            ContextCompat.checkSelfPermission(
                activity.applicationContext, it
            ) == PackageManager.PERMISSION_GRANTED
        }.filter {
            !it.value
        }.apply {
            return isEmpty()
        }
    }

    fun handlePermissionResult(permissionMap: Map<String, Boolean>): Boolean {
        // Returns true when any permission was denied, e.g. {POST_NOTIFICATIONS=false} gives true;
        // an empty map gives false.
        permissionMap.filter { !it.value }.apply {
            return isNotEmpty()
        }
    }

    fun setupWithPermissionList(permissionList: List<String>) {
        this.permissionList = permissionList
    }

    /**
     * Builds a new array from the current list on each read.
     */
    val permissionsArray get() = permissionList.toTypedArray()

    /**
     * Throws IllegalArgumentException when the list is empty.
     */
    private fun checkPermissionList() =
        require(permissionList.isNotEmpty()) { "Permission list is empty. Call setupWithPermissionList() first" }

    private fun getLocalisedString(stringId: Int): String = LocaleUtils.getInstance().getString(stringId)
}
