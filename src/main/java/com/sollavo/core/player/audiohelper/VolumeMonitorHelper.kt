package com.sollavo.core.player.audiohelper

import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.player.broadcast.BroadcastHelper
import com.sollavo.core.player.playback.PlaybackRequestManager
import com.sollavo.core.player.playback.PlayerHelper
import com.sollavo.core.utils.SollavoApplication
import com.sollavo.v2.common.PreferenceSettings

/**
 * Follows the music volume while the player plays, keeps the last one the user set, and gives it back when a play
 * starts with the volume at zero.
 */
class VolumeMonitorHelper(
    playerHelper: PlayerHelper,
    private val audioManager: SollavoAudioManager,
    private val settings: PreferenceSettings,
    playbackDataStore: PlaybackDataStore,
    playbackRequestManager: PlaybackRequestManager,
    broadcastHelper: BroadcastHelper
) {

    private val resolver = SollavoApplication.getAppContext().contentResolver
    private var observer: ContentObserver? = null

    fun restoreLastAudioVolume() {
        val last = settings.lastAudioVolume
        // Only a muted stream is raised, and only to a volume saved earlier; a saved 0 is never
        // used.
        if (audioManager.musicVolume == 0 && last > 0) {
            audioManager.musicVolume = last
        }
    }

    fun startVolumeMonitoring() {
        // One observer at a time; a second registration would handle every change twice.
        if (observer != null) return
        // The observer fires for any system setting, so each change reads the volume anew.
        observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                val volume = audioManager.musicVolume
                // Zero is never saved, so muting doesn't become the volume to restore; an
                // unchanged volume isn't written again.
                if (volume > 0 && volume != settings.lastAudioVolume) settings.lastAudioVolume = volume
            }
        }.also { resolver.registerContentObserver(Settings.System.CONTENT_URI, true, it) }
    }

    fun stopVolumeMonitoring() {
        observer?.let { resolver.unregisterContentObserver(it) }
        observer = null
    }
}
