/*
 * Defines the states playback can be in and converts the player wrapper's own states into them.
 */
package com.sollavo.core.player.playback

enum class PlaybackState {

    INITIAL, LOADING, PLAYING, PAUSED, ERROR, REDIRECT;

    companion object {
        /**
         * Null and any wrapper state not named here fall through to PAUSED, and IDLE and STOPPED
         * both map to INITIAL.
         */
        fun convert(state: PlayerWrapper.State?): PlaybackState {
            return when (state) {
                PlayerWrapper.State.PREPARING -> LOADING
                PlayerWrapper.State.STARTED -> PLAYING
                PlayerWrapper.State.ERROR -> ERROR
                PlayerWrapper.State.REDIRECT -> REDIRECT
                PlayerWrapper.State.IDLE, PlayerWrapper.State.STOPPED -> INITIAL
                else -> PAUSED
            }
        }
    }
}
