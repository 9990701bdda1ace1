package com.sollavo.core.player.audiohelper

import android.media.AudioFocusRequest
import android.media.AudioManager

/** Asks for and gives up the audio focus for music, and hands focus changes to the listener. */
class AudioManagerHelper(private val audioManager: SollavoAudioManager, onFocusChange: (Int) -> Unit) {

    /**
     * Built once so the same request goes to request and abandon; with delayed gain, a DELAYED
     * answer is followed by a gain through the listener.
     */
    private val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(SollavoAudioManager.MEDIA)
        .setAcceptsDelayedFocusGain(true)
        .setOnAudioFocusChangeListener { onFocusChange(it) }
        .build()

    /** AUDIOFOCUS_REQUEST_GRANTED, _DELAYED or _FAILED. */
    fun requestFocus(): Int = audioManager.requestFocus(request)

    fun abandonFocus() = audioManager.abandonFocus(request)
}
