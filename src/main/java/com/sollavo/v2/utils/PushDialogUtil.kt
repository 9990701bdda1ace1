package com.sollavo.v2.utils

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.bralevio.v2.rc.R

/** A dialog about push notifications: a title, a message, and a positive and a negative button with their actions. */
class PushDialogUtil private constructor(private val dialog: AlertDialog) {

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    /**
     * Takes an Activity because the dialog window belongs to it.
     */
    class Builder(private val context: Activity) {
        private var title = ""
        private var message = ""
        private var positiveTitle = ""
        private var negativeTitle = ""
        // The click lambdas read these fields when tapped, so a listener set after build() still
        // takes effect; titles and texts are fixed at build().
        private var positiveListener: () -> Unit = {}
        private var negativeListener: () -> Unit = {}

        fun setTitle(title: String) = apply { this.title = title }

        fun setMessage(message: String) = apply { this.message = message }

        fun setPositiveListener(title: String, listener: () -> Unit) = apply {
            positiveTitle = title
            positiveListener = listener
        }

        fun setNegativeListener(title: String, listener: () -> Unit) = apply {
            negativeTitle = title
            negativeListener = listener
        }

        // Each call makes a new dialog. An AlertDialog button runs its action and then dismisses
        // the dialog.
        fun build() = PushDialogUtil(
            AlertDialog.Builder(context, R.style.SimpleDialogTheme).setTitle(title).setMessage(message)
                .setPositiveButton(positiveTitle) { _, _ -> positiveListener() }
                .setNegativeButton(negativeTitle) { _, _ -> negativeListener() }
                .create()
        )
    }
}
