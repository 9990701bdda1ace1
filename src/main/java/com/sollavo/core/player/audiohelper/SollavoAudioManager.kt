package com.sollavo.core.player.audiohelper

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import com.sollavo.core.notification.NotificationHelper

/** The phone's audio for the player: the music stream's volume and audio focus. */
class SollavoAudioManager(context: Context, notificationHelper: NotificationHelper) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Volume in the music stream's own steps; flags 0 set it without showing the volume bar or
     * playing a sound.
     */
    var musicVolume: Int
        get() = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        set(value) = audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0)

    fun requestFocus(request: AudioFocusRequest): Int = audioManager.requestAudioFocus(request)

    fun abandonFocus(request: AudioFocusRequest) {
        audioManager.abandonAudioFocusRequest(request)
    }

    companion object {
        /**
         * Media usage with music content; the audio focus request is built with these.
         */
        val MEDIA: AudioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
    }
}
