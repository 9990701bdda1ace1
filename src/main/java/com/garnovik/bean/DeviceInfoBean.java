package com.garnovik.bean;

import androidx.annotation.Keep;

/**
 * Device info block of a session upload. Nothing fills it yet, so it is sent as an empty object.
 */
@Keep
public class DeviceInfoBean {

    public DeviceInfoBean() {
    }
}
