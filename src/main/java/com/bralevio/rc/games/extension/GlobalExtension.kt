/*
 * Translates "::"-prefixed keys through a LocalizationString and applies the result to a
 * TextView's hint and text, and adds a two-button dialog helper. `localize` saves each key in a
 * view tag the first time it sees it. Later calls read the key back from that tag, because by then
 * the visible text is already translated. Both cases go through `localise`, which does the lookup
 * and picks a fallback.
 */
package com.bralevio.rc.games.extension

import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.bralevio.rc.games.R
import com.bralevio.rc.games.utils.LocalizationString

// Strings starting with "::" are keys into the localization file
fun CharSequence.localise(localizationFile: LocalizationString, fallback: String?): String {
    if (startsWith("::")) {
        val localizedString = localizationFile.getLocalizedString(toString())
        // If the lookup result still starts with "::", the key counts as unresolved, and the
        // fallback or the key itself is returned.
        return if (localizedString.startsWith("::")) {
            fallback ?: toString()
        } else {
            localizedString
        }
    }
    // A supplied fallback also replaces text that is not a key. For example, "Play" with fallback
    // "Go" returns "Go".
    return fallback ?: toString()
}

fun CharSequence.localise(localizationFile: LocalizationString) = localise(localizationFile, null)

fun TextView.localize(localizationFile: LocalizationString) {

    // The original key is kept in a tag so the view can be localized again later
    hint?.run {
        if (isEmpty()) return@run
        var hintText: String
        if (startsWith("::")) {
            setTag(R.string.hintTag, this)
            hintText = toString()
        } else {
            // Text that no longer starts with "::" was already translated, so the key comes from
            // the tag. Without a tag, the plain text passes through unchanged.
            hintText = (getTag(R.string.hintTag) as? String) ?: toString()
        }
        hintText = hintText.localise(localizationFile)

        if (hintText.isNotEmpty()) {
            hint = hintText
        }
    }

    text?.run {
        if (isEmpty()) return@run
        var label: String
        if (startsWith("::")) {
            setTag(R.string.textTag, this)
            label = toString()
        } else {
            label = (getTag(R.string.textTag) as? String) ?: toString()
        }
        label = label.localise(localizationFile)
        if (label.isNotEmpty()) {
            text = label
        }
    }
}

/**
 * Both buttons call the same `completion`, so the caller tells them apart by the `which` value.
 * `show()` runs immediately.
 */
fun AlertDialog.Builder.showWinnerDialog(
    title: String = "",
    message: String = "",
    positiveTitle: String = "",
    negativeTitle: String = "",
    completion: (Int) -> Unit
) {
    this.setTitle(title)
        .setMessage(message)
        .setPositiveButton(positiveTitle) { _, which -> completion(which) }
        .setNegativeButton(negativeTitle) { _, which -> completion(which) }
        .show()
}
