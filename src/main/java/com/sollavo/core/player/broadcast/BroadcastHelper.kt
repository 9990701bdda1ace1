package com.sollavo.core.player.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.sollavo.core.models.PrerollModel
import com.sollavo.core.player.Constants
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.player.playback.PlayerWrapper
import com.sollavo.core.utils.SollavoApplication

/**
 * Tells the app's screens what the player does, through local broadcasts, and pauses when the headphones are
 * pulled out.
 */
class BroadcastHelper(private val context: Context) {

    private val broadcasts = LocalBroadcastManager.getInstance(context)
    private var headphonesReceiver: BroadcastReceiver? = null

    /** Messages are worth sending while the app is on the screen. */
    val canSendBroadcast: Boolean
        get() = !SollavoApplication.isAppBackground()

    fun registerForHeadphonesEvents() {
        // One receiver at a time; unregistering clears it so it can be registered again.
        if (headphonesReceiver != null) return
        headphonesReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = PlaybackServiceHelper.pause(context)
        }
        // A system broadcast, so it is registered on the context, not the local broadcast manager;
        // it comes when audio is about to move to the speaker.
        context.registerReceiver(headphonesReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
    }

    fun unregisterFromHeadphonesEvents() {
        // Cleared after unregistering, so a second call doesn't unregister a receiver twice.
        headphonesReceiver?.let { context.unregisterReceiver(it) }
        headphonesReceiver = null
    }

    fun sendErrorMessageBroadcast(state: PlayerWrapper.State) {
        // A redirect has its own message with no state; every other state goes out as a state
        // change with the error flag.
        if (state == PlayerWrapper.State.REDIRECT) {
            broadcasts.sendBroadcast(Intent(Constants.MESSAGE_PLAYBACK_STATE_REDIRECT))
        } else {
            sendPlaybackBroadcast(state, null, true)
        }
    }

    fun sendPrerollBroadcast(model: PrerollModel?) {
        // A preroll is announced as STARTED with the preroll flag; its URL is null when there is
        // no model.
        broadcasts.sendBroadcast(Intent(Constants.MESSAGE_PLAYBACK_STATE_CHANGED)
            .putExtra(Constants.PLAYBACK_STATE_KEY, PlayerWrapper.State.STARTED)
            .putExtra(Constants.IS_PREROLL_KEY, true)
            .putExtra(Constants.PREROLL_URL_KEY, model?.audioUrl))
    }

    /**
     * extra may be null; receivers get the state, the extra and the error flag.
     */
    fun sendPlaybackBroadcast(state: PlayerWrapper.State, extra: String?, isError: Boolean) {
        broadcasts.sendBroadcast(Intent(Constants.MESSAGE_PLAYBACK_STATE_CHANGED)
            .putExtra(Constants.PLAYBACK_STATE_KEY, state)
            .putExtra(Constants.PLAYBACK_STATE_EXTRA_KEY, extra)
            .putExtra(Constants.PLAYBACK_ERROR_KEY, isError))
    }
}
