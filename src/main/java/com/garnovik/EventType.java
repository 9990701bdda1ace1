package com.garnovik;

/**
 * Types of the events logged into a session. The constant name is the value sent, so toString
 * must stay the default name: SessionRequest.addEvent compares toString against types stored
 * through name.
 */
public enum EventType {
    /**
     * Renaming a constant changes the value sent, and sessions already saved keep the old name.
     */
    device_battery,
    device_wifi_on,
    device_wifi_off,
    device_bluetooth_on,
    device_bluetooth_off,
    device_airplane_mode_on,
    device_airplane_mode_off,
    device_data_on,
    device_data_off,
    device_headphones_on,
    device_headphones_off,
    device_usb_on,
    device_usb_off,
    device_volume_up,
    device_volume_down,
    app_position_front,
    app_position_back,
    app_lock_screen,
    app_unlock_screen,
    player_play,
    player_pause,
    player_ad_injected,
    player_ad_done,
    player_forward,
    player_backward,
    player_track_shared,
    player_speed
}
