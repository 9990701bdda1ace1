package com.sollavo.v2.extension

import android.os.Bundle

/** Puts each value of the map into the bundle under its key, as the type it has. */
fun Bundle.putMap(map: Map<String, Any?>) {
    for ((key, value) in map) {
        when (value) {
            // A null value still puts the key, as a null string.
            null -> putString(key, null)
            is String -> putString(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Float -> putFloat(key, value)
            is Double -> putDouble(key, value)
            is Boolean -> putBoolean(key, value)
            is Array<*> -> putStringArray(key, value.map { it?.toString() }.toTypedArray())
            else -> putString(key, value.toString())
        }
    }
}
