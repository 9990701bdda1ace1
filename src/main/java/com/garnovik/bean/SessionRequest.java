/*
 * Holds one listening session as a Gson-serialized request, with JSON keys fixed by the
 * SerializedName annotations. The constructor gives every field a default, including a random id,
 * the transfer date at creation time and the stored device id, so a new instance can be serialized
 * before anything else is set. Track details come in through fillParams and events through
 * addEvent, which drops consecutive duplicate Wi-Fi-on events. Extra key-value entries go through
 * add and clear, and toString returns the JSON form.
 */
package com.garnovik.bean;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.garnovik.EventType;
import com.garnovik.enums.AudioTrackField;
import com.garnovik.helper.PreferenceHelper;
import com.garnovik.utils.DateUtils;
import com.garnovik.utils.GSONUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Kept through code shrinking so the reflective Gson mapping still finds these fields.
 */
@Keep
public class SessionRequest {

    @SerializedName(value = "device_info")
    private DeviceInfoBean deviceinfo;
    @SerializedName(value = "commute_events")
    private List<String> commuteevents;
    @SerializedName(value = "session_events")
    private List<SessionEventBean> sessionEvents;
    @SerializedName(value = "file_description")
    private String fileDescription;
    @SerializedName(value = "file_artwork")
    private String fileArtwork;
    @SerializedName(value = "file_title")
    private String fileTitle;
    @SerializedName(value = "file_url")
    private String fileUrl;
    @SerializedName(value = "release_version")
    private String releaseVersion;
    @SerializedName(value = "file_parent_id")
    private String fileParentId;
    /**
     * Stays -1 until setTotalDuration is called.
     */
    @SerializedName(value = "total_duration")
    private long totalDuration;
    @SerializedName(value = "transfer_date")
    private String transferDate;
    @SerializedName(value = "creation_date")
    private String creationDate;
    @SerializedName(value = "device_id")
    private String deviceId;
    @SerializedName(value = "sdk_version")
    private String sdk_version;
    @SerializedName(value = "id")
    private String id;
    @SerializedName(value = "extra_values")
    private List<LookupBean> extra_values;
    @SerializedName(value = "app_id")
    private String app_id;
    @SerializedName(value = "client_id")
    private String client_id;

    /**
     * Lists start empty rather than null, so addEvent and add work at once and serialization
     * writes empty arrays.
     */
    public SessionRequest() {
        this.fileDescription = "";
        this.commuteevents = new ArrayList<>();
        this.fileArtwork = "";
        this.fileTitle = "";
        this.fileUrl = "";
        this.totalDuration = -1;
        this.releaseVersion = "";
        // A placeholder text until fillParams replaces it.
        this.fileParentId = "Temporary empty";
        // Captured once at construction, not when the request is sent.
        this.transferDate = DateUtils.getDate();
        this.creationDate = "";
        this.deviceId = PreferenceHelper.getInstance().getDeviceId();
        this.deviceinfo = new DeviceInfoBean();
        this.sessionEvents = new ArrayList<>();
        this.id = UUID.randomUUID().toString();
        // Fixed SDK marker written into every request unless setSdk_version overrides it.
        this.sdk_version = "DR_1.4";
        this.extra_values = new ArrayList<>();
        this.app_id = "";
        this.client_id = "";

    }

    public List<String> getCommuteevents() {
        return commuteevents;
    }

    public void setCommuteevents(List<String> commuteevents) {
        this.commuteevents = commuteevents;
    }

    public String getFileArtwork() {
        return fileArtwork;
    }

    public void setFileArtwork(String fileArtwork) {
        this.fileArtwork = fileArtwork;
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    public String getFileTitle() {
        return fileTitle;
    }

    public void setFileTitle(String fileTitle) {
        this.fileTitle = fileTitle;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    /**
     * Stores the argument divided by 1000 with integer truncation, so 185500 becomes 185 and
     * getTotalDuration does not return what was passed in.
     */
    public void setTotalDuration(long duration) {
        this.totalDuration = duration / 1000;
    }

    public String getTransferDate() {
        return transferDate;
    }

    public void setTransferDate(String transferDate) {
        this.transferDate = transferDate;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public DeviceInfoBean getDeviceinfo() {
        return deviceinfo;
    }

    public void setDeviceinfo(DeviceInfoBean deviceinfo) {
        this.deviceinfo = deviceinfo;
    }

    public List<SessionEventBean> getSessionEvents() {
        return sessionEvents;
    }

    public void setSessionEvents(List<SessionEventBean> sessionEvents) {
        this.sessionEvents = sessionEvents;
    }

    @Override
    @NonNull
    public String toString() {
        // Serializes the whole object, so the output keys are the SerializedName values.
        return GSONUtils.toString(this);
    }

    /**
     * Appends the event unless it is device_wifi_on and the last stored event has that same type.
     * So device_wifi_on twice keeps one, while device_wifi_on, another event, device_wifi_on keeps
     * all three. A null list is recreated first.
     */
    public void addEvent(SessionEventBean sessionEvent) {
        if (this.sessionEvents == null) {
            this.sessionEvents = new ArrayList<>();
        }
        if (!this.sessionEvents.isEmpty()) {
            if (EventType.device_wifi_on.toString().equals(sessionEvent.getType())) {
                String previousEventType = this.sessionEvents.get(this.sessionEvents.size() - 1).getType();
                String currentEventType = sessionEvent.getType();
                if (!previousEventType.equals(currentEventType)) {
                    this.sessionEvents.add(sessionEvent);
                }
            } else {
                this.sessionEvents.add(sessionEvent);
            }
        } else {
            this.sessionEvents.add(sessionEvent);
        }

    }

    /**
     * Copies six track fields from the map by their AudioTrackField keys, and a missing key sets
     * that field to null over the constructor default. releaseVersion and fileParentId are written
     * directly because they have no setters.
     */
    public void fillParams(HashMap<String, String> params) {
        setFileDescription(params.get(AudioTrackField.DESCRIPTION.getKey()));
        setFileTitle(params.get(AudioTrackField.NAME.getKey()));
        setFileUrl(params.get(AudioTrackField.URL.getKey()));
        setFileArtwork(params.get(AudioTrackField.ARTWORK.getKey()));
        this.releaseVersion = params.get(AudioTrackField.APP_VERSION.getKey());
        this.fileParentId = params.get(AudioTrackField.PARENT_ID.getKey());
    }

    public String getSdk_version() {
        return sdk_version;
    }

    public void setSdk_version(String sdk_version) {
        this.sdk_version = sdk_version;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<LookupBean> getExtra_values() {
        return extra_values;
    }

    public void setExtra_values(List<LookupBean> extra_values) {
        this.extra_values = extra_values;
    }

    /**
     * Recreates the list if setExtra_values left it null.
     */
    public void add(LookupBean lookupBean) {
        if (extra_values == null) {
            this.extra_values = new ArrayList<>();
        }
        this.extra_values.add(lookupBean);

    }

    /**
     * Empties only extra_values; events and track fields are untouched.
     */
    public void clear() {
        if (this.extra_values != null)
            this.extra_values.clear();
    }

    /**
     * app_id and client_id have setters but no getters, so their values surface only in the JSON
     * output.
     */
    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }
}
