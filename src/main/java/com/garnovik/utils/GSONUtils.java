package com.garnovik.utils;

import com.google.gson.Gson;

/**
 * JSON text of the SDK's beans, as Gson writes it (null fields are left out).
 */
public class GSONUtils {

    public static String toString(Object object) {
        return new Gson().toJson(object);
    }
}
