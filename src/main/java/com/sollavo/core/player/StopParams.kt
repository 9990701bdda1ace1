package com.sollavo.core.player

/** What a stop request asks of the service besides stopping. */
class StopParams {
    /**
     * The defaults are a plain stop: the show cleared, no buffering, no station switch, focus
     * kept, not the alarm.
     */
    var clearShow = true
    var keepBuffering = false
    var stationSwitch = false
    var releaseFocus = false
    var isAlarm = false
}
