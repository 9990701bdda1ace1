/*
 * One nullable key and value; @Keep stops shrinkers from removing or renaming it.
 */
package com.garnovik.bean

import androidx.annotation.Keep

@Keep
data class LookupBean(
        var key: String? = "",
        val value: String? = ""
)
