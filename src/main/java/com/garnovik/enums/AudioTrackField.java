package com.garnovik.enums;

/**
 * Keys of the played track's data that GarnoVik.addData stores and SessionRequest.fillParams
 * reads. The keys are distinct, non-empty and differ from the PLAYER_* keys that addData logs as
 * events.
 */
public enum AudioTrackField {
    /**
     * The key strings, not the constant names, are the map keys. Changing one breaks lookups of
     * data stored under the old key.
     */
    ARTWORK("track_artwork"),
    NAME("track_name"),
    URL("track_url"),
    DESCRIPTION("track_description"),
    APP_VERSION("app_version"),
    PARENT_ID("parent_id");

    private final String key;

    AudioTrackField(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
