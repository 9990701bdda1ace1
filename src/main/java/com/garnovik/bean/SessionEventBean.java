package com.garnovik.bean;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * One event of a session: its type (an EventType name), optional info and the playback second at
 * which it happened (0 when no player was attached).
 */
@Keep
public class SessionEventBean {

    @SerializedName(value = "type")
    private String type;
    @SerializedName(value = "info")
    private String info;
    /**
     * The key is spelled second_occured. Renaming it changes the JSON this bean is written and
     * read with.
     */
    @SerializedName(value = "second_occured")
    private long secondOccured;

    public SessionEventBean() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setSecondOccured(long secondOccured) {
        this.secondOccured = secondOccured;
    }
}
