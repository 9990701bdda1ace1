package com.bralevio.rc.games.utils

/** Strings that start with "::" are keys; an implementation looks them up and returns other strings unchanged. */
interface LocalizationString {

    fun getLocalizedString(stringId: Int): String

    /**
     * Implementations must accept null, as the parameter type allows it.
     */
    fun getLocalizedString(key: String?): String

    fun isRtlLocale(): Boolean
}
