/*
 * PlayerHelper holds at most one PlayerWrapper and picks its kind from the cast connection: the
 * cast player while a Chromecast connection is active, otherwise an ExoPlayerWrapper. The
 * constructor, play, start and resetPlayerIfNeeded first go through getPlayerWrapper, which
 * releases the current player when the needed type has changed, builds a new one if none exists
 * and reattaches the state listener. The other calls forward to the current wrapper and return
 * fixed defaults when it is null. pause, play and stop set isPaused, and stop reads isForcedStop
 * to choose between a regular and a forced stop.
 */
package com.sollavo.core.player.playback

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.sollavo.core.models.ShowModel
import com.sollavo.core.player.GarnoVikSDKHelper
import com.sollavo.core.player.chromecast.ChromecastManager
import com.sollavo.core.player.intent.IntentParser
import com.sollavo.core.requests.OnPlayRequest
import com.sollavo.core.utils.Logger
import com.sollavo.v2.common.PreferenceSettings

class PlayerHelper(
    private val context: Context,
    private val castManager: ChromecastManager,
    private val playerStateListener: PlayerWrapper.StateListener,
    private val garnoVikSDKHelper: GarnoVikSDKHelper
) {

    var isForcedStop: Boolean = false
    var isPaused: Boolean = false

    var playerWrapper: PlayerWrapper? = null

    private var contentStreamUrl: String? = null
    private var prerollUrl: String? = null

    private var currentStreamUrl: String? = null


    /**
     * Creates the first player at construction, so playerWrapper is normally set from the start.
     */
    init {
        getPlayerWrapper(false)
    }

    /**
     * Errors from stop or release are printed and swallowed, so playerWrapper is always cleared
     * and a new player can be built.
     */
    private fun releaseCurrent() {
        Logger.logD(TAG + ": Player should be changed. Old player is ${playerWrapper?.javaClass}")
        try {
            playerWrapper?.stop()
            playerWrapper?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        playerWrapper = null
    }

    /**
     * An empty contentStreamUrl keeps the stored URLs. prerollUrl is overwritten on every call,
     * and the wrapper receives the parser's URL as it is, even when empty.
     */
    fun changePlayedParams(intentParser: IntentParser, startPosition: Int = 0) {
        if (intentParser.contentStreamUrl.isNotEmpty()) {
            this.contentStreamUrl = intentParser.contentStreamUrl
            this.currentStreamUrl = intentParser.contentStreamUrl
        }

        prerollUrl = intentParser.prerollUrl

        playerWrapper?.state = PlayerWrapper.State.PREPARING

        OnPlayRequest().send()

        playerWrapper?.changePlayedUrl(intentParser.contentStreamUrl, startPosition)
    }

    fun connectionBack() {
        playerWrapper?.setInternetLost(false)
    }

    fun connectionGone() {
        playerWrapper?.setInternetLost(true)
    }

    /**
     * -1 and the other fallbacks below mark a missing player. getDuration returns 0 in that case
     * instead.
     */
    val bufferedPosition: Int
        get() = playerWrapper?.bufferedPosition ?: -1

    val dataSource: String?
        get() = playerWrapper?.dataSource

    fun getDuration(): Int = playerWrapper?.duration ?: 0

    fun getPlayerType() = if (castManager.activeConnectionExists()) PlayerType.CAST_PLAYER else PlayerType.EXO_PLAYER

    fun getPosition(): Int = playerWrapper?.position ?: -1

    fun getVolume(): Float = playerWrapper?.volume ?: 1f

    fun isBuffering(): Boolean = playerWrapper?.isBuffering ?: false

    fun isPlaying(): Boolean = playerWrapper?.isPlaying ?: false

    fun isSeekable(): Boolean = playerWrapper?.isSeekEnabled ?: false

    fun needCreatePlayer(): Boolean = playerWrapper == null

    fun pause() {
        isPaused = true

        playerWrapper?.pause()
    }

    /**
     * Calling getPlayerWrapper first means a cast connection made or lost since the last call
     * swaps the player before the new source is set. The data source and start position are set
     * between reset and prepareAsync. The method always returns true.
     */
    fun play(streamUrl: String?, autoPlay: Boolean, startPosition: Int = 0): Boolean {
        currentStreamUrl = streamUrl
        getPlayerWrapper(false)

        Logger.logD(TAG + ": player will be restarted in PlaybackService.play(). Is it forced = $isForcedStop")

        playerWrapper?.reset()

        playerWrapper?.dataSource = currentStreamUrl
        playerWrapper?.startPosition = startPosition

        playerWrapper?.prepareAsync(autoPlay)

        isPaused = false

        return true
    }

    fun playedShow(): ShowModel? = playerWrapper?.getPlayedShow()

    fun playerState(): PlayerWrapper.State = playerWrapper?.state ?: PlayerWrapper.State.IDLE

    /**
     * Unlike releaseCurrent, this detaches the listener and calls reset rather than stop and
     * release. The next getPlayerWrapper(false) then builds a fresh player.
     */
    fun releasePlayer() {
        if (playerWrapper != null) {
            playerWrapper!!.setStateListener(null)

            Logger.logD("player will be reset in releasePlayerWrapper()")

            playerWrapper!!.reset()

            playerWrapper = null
        } else {
            Logger.logE(TAG + ": Cannot release player, because it's null")
        }
    }

    fun resetPlayerIfNeeded() {
        getPlayerWrapper(false)
    }

    fun rewindsPlayback(speed: Float): Int {
        return playerWrapper?.rewinds(speed) ?: 0
    }

    fun setPlayerSpeed(speed: Float, pitch: Float) {
        if (playerWrapper != null) {
            playerWrapper?.setPlayingSpeed(speed, pitch)
        } else {
            Logger.logD(TAG + ": Cannot handle fast forwarding because player in ull")

            // With no player, the speed is not applied; only the stored speed position is set to
            // 3.
            PreferenceSettings.getInstance().speedPosition = 3
        }
    }

    fun setPlayerState(state: PlayerWrapper.State) {
        playerWrapper?.state = state
    }

    fun setPlayerStateListener(playerListener: PlayerWrapper.StateListener) {
        playerWrapper?.setStateListener(playerListener)
    }

    fun setPosition(position: Int) {
        // The player must be touched from the main thread only
        if (Looper.getMainLooper().thread != Thread.currentThread()) {
            Handler(Looper.getMainLooper()).post {
                playerWrapper?.position = position
            }
        } else {
            playerWrapper?.position = position
        }
    }

    fun setVolume(volume: Float, influenceSystemVolume: Boolean) {
        playerWrapper?.setVolume(volume, influenceSystemVolume)
    }

    public fun start() {
        getPlayerWrapper(false)

        playerWrapper?.start()
    }

    /**
     * isForcedStop is only read here and never reset, so it stays in effect until a caller changes
     * it.
     */
    fun stop() {
        isPaused = false

        if (!isForcedStop) {
            playerWrapper?.stop()

            Logger.logD("Simple regular stop.")
        } else {
            playerWrapper?.forcedStop()

            Logger.logD("Forced stop.")
        }
    }

    /**
     * avoidCreation defaults to true, which only releases a mismatched player, but every call in
     * this class passes false.
     */
    private fun getPlayerWrapper(avoidCreation: Boolean = true): PlayerWrapper? {
        val newPlayerType = getPlayerType()
        // A null wrapper counts as EXO_PLAYER. With no cast connection and no player, nothing is
        // released, and a new ExoPlayerWrapper is built because needCreatePlayer() is true.
        val playerType = playerWrapper?.playerType ?: PlayerType.EXO_PLAYER
        // Read before releaseCurrent() drops the current player
        val wasPlaying = isPlaying()

        // Drop the current player when the cast connection state requires another player type
        if (newPlayerType != playerType) {
            Logger.logD("PlaybackManager: Player should be changed. Old player is $playerType")

            releaseCurrent()
        }

        if (needCreatePlayer() && !avoidCreation) {
            playerWrapper = when (newPlayerType) {
                PlayerType.CAST_PLAYER -> {
                    // wasPlaying was read before releaseCurrent, so a local player that was
                    // playing when casting began still stops the playback service.
                    if (playerType == PlayerType.EXO_PLAYER && wasPlaying) {
                        PlaybackServiceHelper.stop(context)
                    }

                    castManager.getCastPlayer()
                }
                PlayerType.EXO_PLAYER -> ExoPlayerWrapper(context, garnoVikSDKHelper)
            }
        }

        // The listener is attached again on every call, even when the player was kept; with no
        // player this does nothing.
        setPlayerStateListener(playerStateListener)

        return playerWrapper
    }

    companion object {
        const val TAG = "PlayerHelper"
    }
}
