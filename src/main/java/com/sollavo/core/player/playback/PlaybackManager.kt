/*
 * Runs playback for a media service and its media session. handleAction turns each incoming
 * intent, including media-button key events, into an action and sends it to the play, pause,
 * resume, stop, mute, volume, skip, sleep-timer and alarm handlers. A play request first asks for
 * audio focus, then goes through PlaybackRequestManager, whose callback may supply a preroll that
 * plays before the content stream; playInternal then drives PlayerHelper. State changes from the
 * player, the cast manager and ShowSwitcher all arrive in onStateChanged, which handles
 * reconnects, the switch from preroll to content, saved positions, broadcasts and media-session
 * updates. start must run before skip actions work, because it stores the coroutine scope and
 * starts the ShowSwitcher collectors; stop cancels them and tears playback down.
 */
package com.sollavo.core.player.playback

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager.AUDIOFOCUS_GAIN
import android.media.AudioManager.AUDIOFOCUS_LOSS
import android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
import android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
import android.media.AudioManager.AUDIOFOCUS_REQUEST_DELAYED
import android.media.AudioManager.AUDIOFOCUS_REQUEST_FAILED
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.RegistrationManager
import com.sollavo.core.models.PrerollModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.notification.NotificationHelper
import com.sollavo.core.player.Constants
import com.sollavo.core.player.GarnoVikSDKHelper
import com.sollavo.core.player.AutoStopHelper
import com.sollavo.core.player.WifiLockHelper
import com.sollavo.core.player.audiohelper.AudioManagerHelper
import com.sollavo.core.player.audiohelper.SollavoAudioManager
import com.sollavo.core.player.audiohelper.VolumeMonitorHelper
import com.sollavo.core.player.broadcast.BroadcastHelper
import com.sollavo.core.player.car.CarManager
import com.sollavo.core.player.chromecast.ChromecastManager
import com.sollavo.core.player.connection.ConnectionMonitorHelper
import com.sollavo.core.player.connection.ReconnectHelper
import com.sollavo.core.player.intent.IntentParser
import com.sollavo.core.player.listeners.ActionHandlerListener
import com.sollavo.core.player.mediasession.MediaSessionUtils
import com.sollavo.core.player.message.PlayerMessageHelper
import com.sollavo.core.player.storage.StorePositionHelper
import com.sollavo.core.player.switcher.ShowSwitcher
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.analytics.AnalyticsHelper
import com.sollavo.v2.activities.SplashActivity
import com.sollavo.v2.activities.TabsBaseActivity
import com.sollavo.v2.auto.utils.CarHelper
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.triton.TritonRequestHelper
import com.sollavo.v2.utils.AlarmWakeUpManager
import com.sollavo.v2.utils.ServerLogHelper
import com.sollavo.v2.utils.SleepTimerManager
import com.sollavo.v2.utils.SpeechToTextUtil
import java.util.EnumSet
import kotlinx.coroutines.cancel

/**
 * Implements the player, connection-monitor and cast callbacks, so player and cast state changes
 * both end up in onStateChanged. Every helper is built in the init block at the bottom, after all
 * field initializers above it have run.
 */
class PlaybackManager(context: Context,
                      private var foregroundListener: ActionHandlerListener,
                      carListener: CarManager.CarManagerListener) :
    PlayerWrapper.StateListener, ConnectionMonitorHelper.ConnectionCallback, ChromecastManager.ChromecastManagerCallback {

    internal val context: Context
    /**
     * Set when focus loss allows ducking; the next focus gain restores previousAudioVolume and
     * clears it. While it is false, a gain with no pending resume stops the foreground service.
     */
    private var audioDidDuck = false

    //keeps serviceId of the last foreground service
    private var serviceId = 0
    /**
     * Set only from the "forceFocusAbandon" stop extra; when true, handleStopAction clears
     * isAudioFocusLost so that stopInternal takes its full-release branch.
     */
    private var clearFocus = false//if we need to abandon audio focus on stop
    /**
     * True only after a transient focus loss while playing or buffering. While it is true,
     * stopInternal keeps focus, the player and the foreground service, so a later AUDIOFOCUS_GAIN
     * can replay the current URL.
     */
    private var isAudioFocusLost = false

    /**
     * Read from the "isStationSwitch" stop extra and passed to the media session's onStop.
     */
    private var isStationSwitching = false
    private var playerState = PlayerWrapper.State.IDLE
    /**
     * Both flags are reset on every getActionFromIntent call, so they describe only the intent
     * being handled; this one gates the server play logs and forces the placeholder notification.
     */
    private var isMediaButtonEvent = false// is action came from the media button
    /**
     * Read by clearPlayedShow, so only a media-button stop clears the stored played show.
     */
    private var isFromMediaButton = false// is stop action come from the media button
    /**
     * Kept from the last play-request callback that chose a preroll; sent with the preroll
     * broadcast once the player reaches PREPARED or STARTED.
     */
    private var prerollModel: PrerollModel? = null
    /**
     * From the "keepBuffering" stop extra; the next STOPPED state is reported as PREPARING once,
     * and then the flag is cleared.
     */
    private var keepBuffering = false

    //Audio volume before mute action
    private var previousAudioVolume = 0f

    //If true, it will ignore focus change event
    private var isMuteSticky = false

    //Show already broadcasted that you lost the connection
    private var lostConnectionHasBeenShowed = false


    /**
     * Stays null until start; skipTo only logs an error while it is null.
     */
    private var lifecycleScope: LifecycleCoroutineScope? = null
    internal val mMediaSessionUtils by lazy { MediaSessionUtils.getInstance() }
    /**
     * Lazy because it needs playerHelper, which is assigned in init; the reconnect callback built
     * in init touches it only when it fires, after construction has finished.
     */
    internal val positionStorageHelper by lazy {
        StorePositionHelper(
            context,
            playerHelper,
            settings,
            playbackDataStore
        )
    }
    /**
     * Lazy, so the car browser support is built on the first onGetRoot, onLoadChildren or onSearch
     * call.
     */
    private val carManager by lazy { CarManager(context, mMediaSessionUtils, carListener) }
    /**
     * Assigned in init after chromecastManager and garnoVikSDKHelper, because its constructor
     * takes both.
     */
    internal val playerHelper: PlayerHelper

    //Internal dependencies
    private val sollavoDataStore: SollavoDataStore = SollavoDataStore.getInstance()
    private val connectionListener: ConnectionListener = ConnectionListener.getInstance()
    private val settings: PreferenceSettings = PreferenceSettings.getInstance()
    private val playbackDataStore: PlaybackDataStore = PlaybackDataStore.getInstance()
    private val serverLogHelper: ServerLogHelper
    private val notificationHelper: NotificationHelper
    private val playbackRequestManager: PlaybackRequestManager
    private val broadcastHelper: BroadcastHelper
    private val stopTimerHelper: AutoStopHelper
    private val sollavoManager: SollavoAudioManager
    /**
     * Lazy; passes onAudioFocusChange as its callback and is built on the first requestFocus or
     * abandonFocus.
     */
    private val focusHelper: AudioManagerHelper by lazy {
        AudioManagerHelper(
            sollavoManager,
            this::onAudioFocusChange
        )
    }
    /**
     * Lazy, because it needs playerHelper, playbackRequestManager and broadcastHelper, which are
     * all assigned in init.
     */
    private val volumeMonitorHelper: VolumeMonitorHelper by lazy {
        VolumeMonitorHelper(playerHelper, sollavoManager, settings, playbackDataStore, playbackRequestManager, broadcastHelper)
    }
    private val alarmManager: AlarmWakeUpManager
    private val showSwitcher: ShowSwitcher
    private val connectionHelper: ConnectionMonitorHelper
    private val chromecastManager: ChromecastManager
    private val garnoVikSDKHelper: GarnoVikSDKHelper
    private val intentParser: IntentParser
    private val reconnectionHelper: ReconnectHelper



    /**
     * Clears the stored show only on a media-button stop, and never for a show that is both live
     * and endless. Example: an on-demand show stopped from a headset button is cleared, while a
     * live endless stream keeps its entry.
     */
    private fun clearPlayedShow() {
        val playedShow = playbackDataStore.getPlayedShow()
        if (playedShow != null &&
            (playedShow.isLive && playedShow.isEndless).not() &&
            isFromMediaButton) {
            PlaybackDataStore.getInstance().setPlayedShow(null)
        }
    }

    /**
     * With no intent, as on a service restart, this falls back to the last action saved in
     * settings; stopForegroundService clears that value so a finished session is not replayed.
     */
    private fun getActionFromIntent(callerIntent: Intent?): String? {
        var action = settings.getLastPlayedAction()
        isFromMediaButton = false
        isMediaButtonEvent = false
        if (callerIntent != null) {
            action = callerIntent.action

            if (Intent.ACTION_MEDIA_BUTTON == action) {
                // A key event that maps to nothing gives an empty action, which handleAction
                // treats as "no action".
                action = parseMediaIntent(callerIntent) ?: ""
                // Records the mapped media-button action with the service helper.
                PlaybackServiceHelper.setLastAction(action)
                isMediaButtonEvent = true
                isFromMediaButton = TextUtils.equals(action, Constants.ACTION_STOP)
            }
        }

        Logger.logD("PlaybackManager: parsed Action is: " + action)
        return action
    }

    /**
     * Returns 0 for a preroll, a continuous stream or the cast player, so only on-demand local
     * playback resumes from its saved position.
     */
    private fun getStoredPosition() = if (!isPlayingPreroll() &&
        !intentParser.isContinuous() && getPlayerType() != PlayerType.CAST_PLAYER)
        positionStorageHelper.storedPosition
    else 0

    /**
     * Does nothing unless the player is actually playing, so a duplicate pause sends no log and
     * touches no position.
     */
    private fun handlePauseAction() {
        Logger.logD("PlaybackManager: with ACTION_PAUSE")

        if (!playerHelper.isPlaying()) {
            Logger.logD("PLayer is not playing. Do nothing")
            return
        }

        if (isMediaButtonEvent) {
            serverLogHelper.setManulClick(true)
            serverLogHelper.sendPlaybleLog(
                ServerLogHelper.PlayAction.ACTION_PAUSE,
                intentParser.getCurrentStreamUrl(),
                "",
                intentParser.isContinuous()
            )
        }

        pauseInternal()
    }

    /**
     * Clears the forced-stop flag before anything else, because playInternal returns early while
     * it is set. A FAILED focus request ends the play attempt; a DELAYED one prepares the stream
     * without starting it.
     */
    private fun handlePlayAction(isPreparing: Boolean = false) {
        Logger.logV("PlaybackManager: PLAY/PREPARE action. PlaybackService playedShow: " +
                PlaybackDataStore.getInstance().getPlayedShow())
        forceStop(false)
        lostConnectionHasBeenShowed = false

        val audioFocusState = focusHelper.requestFocus()
        if (audioFocusState != AUDIOFOCUS_REQUEST_FAILED) {

            val shouldStartPlaying = when (audioFocusState) {
                AUDIOFOCUS_REQUEST_DELAYED -> {
                    Logger.logD("PlaybackManager: play() - Audio focus temporary busy. Should prepare player but not start playing")
                    false
                }
                else -> true
            }
            // Cleared so that a later focus gain does not replay on top of this request.
            isAudioFocusLost = false
            volumeMonitorHelper.restoreLastAudioVolume()
            // The first argument is true here, unlike in handleResumeAction, which passes false.
            sendOnPlayRequest(true, isPreparing, shouldStartPlaying)

            if (isMediaButtonEvent) {
                serverLogHelper.setManulClick(true)
                serverLogHelper.sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_PLAY,
                    intentParser.getCurrentStreamUrl(),
                    "", intentParser.isContinuous())
            }

        } else {
            Logger.logD("PlaybackManager: play() - Audio focus not granted. Cannot start playing.")
        }
    }

    /**
     * Resumes without asking for audio focus. A paused preroll is replayed directly from the
     * preroll URL with autoplay; otherwise a play request is sent, and playInternal calls start()
     * when the same URL is paused.
     */
    private fun handleResumeAction() {
        playerHelper.isForcedStop = false
        when {
            isPlayingPreroll() -> playerHelper.play(intentParser.getPrerollUrl(), true)
            else -> sendOnPlayRequest(false, false, true)
        }

        Logger.logD("Start playing in onStartCommand with ACTION_RESUME")
        connectionHelper.startInternetMonitoring()

        if (isMediaButtonEvent) {
            serverLogHelper.setManulClick(true)
            serverLogHelper.sendPlaybleLog(
                ServerLogHelper.PlayAction.ACTION_RESUME,
                intentParser.getCurrentStreamUrl(),
                "", intentParser.isContinuous()
            )
        }
    }

    /**
     * When the stop intent asked to abandon focus, clearing isAudioFocusLost makes stopInternal
     * release focus, the player and the foreground service; otherwise the flag keeps its value.
     */
    private fun handleStopAction() {
        if (clearFocus) {
            isAudioFocusLost = false
            Logger.logD("Need to abandon audio focus on stopping the player")
        } else {
            Logger.logD("Do not need to abandon audio focus on stop action")
        }

        Logger.logD("Came action = ACTION_STOP")
        if (isMediaButtonEvent) {
            serverLogHelper.setManulClick(true)
            serverLogHelper.sendPlaybleLog(
                ServerLogHelper.PlayAction.ACTION_STOP,
                intentParser.getCurrentStreamUrl(),
                "", intentParser.isContinuous()
            )
        }

        stopInternal()
    }

    /**
     * Starts three collectors, one each for the next show, the seek position and the switcher
     * state. launchWhenStarted suspends them while the lifecycle is below STARTED. Each collector
     * catches and logs its own failure, so one failing collector does not cancel the other two.
     */
    private fun observeNextPlayingShow(lifecycleScope: LifecycleCoroutineScope) {
        lifecycleScope.launchWhenStarted {
            try {
                showSwitcher.showFlow.collect { nextShow ->
                    playNextShow(context, nextShow)
                }
            } catch (e: Exception) {
                Logger.logE("Error collecting next/previous show", e)
            }
        }

        lifecycleScope.launchWhenStarted {
            try {
                showSwitcher.positionFlow.collect { position ->
                    setPlayerPosition(position)
                }
            } catch (e: Exception) {
                Logger.logE("Error collecting next/previous show", e)
            }
        }

        lifecycleScope.launchWhenStarted {
            try {
                // Switcher states are fed to onStateChanged as if the current player wrapper had
                // reported them.
                showSwitcher.stateFlow.collect { state ->
                    onStateChanged(playerHelper.playerWrapper, state, null)
                }
            } catch (e: Exception) {
                Logger.logE("Error collecting next/previous show", e)
            }
        }
    }

    /**
     * The callback registered with focusHelper. "Playing" here includes buffering, so a stream
     * that is still loading is paused or ducked like one that is playing.
     */
    internal fun onAudioFocusChange(focusChange: Int) {
        // With no player wrapper there is nothing to control, so focus is given up at once.
        if (playerHelper.playerWrapper == null) {
            focusHelper.abandonFocus()
            Logger.logD("PlaybackManager: BJ No point in observing audio focus change when there is no player wrapper")
            return
        }

        // While a sticky mute is active, every focus change is ignored until unMute clears it.
        if (isMuteSticky) {
            Logger.logD("PlaybackManager: BJ Ignoring focus change, because AdMarvel audio is playing")
            return
        }

        val shouldPlay: Boolean = playerHelper.isPlaying() || playerHelper.isBuffering()

        Logger.logD("onAudioFocusChange: CAME FOCUS = $focusChange")

        when (focusChange) {
            // Example: a call causes AUDIOFOCUS_LOSS_TRANSIENT while playing, so isAudioFocusLost
            // becomes true and the player pauses. On gain shouldPlay is false, so the current URL
            // is replayed unless a speech stop command is pending. If none of these branches
            // applies and the audio did not duck, the foreground service is stopped.
            AUDIOFOCUS_GAIN -> {
                //Means we regain audioFocus from, for example, a real phone call
                when {
                    isAudioFocusLost && !shouldPlay -> {
                        if (!SpeechToTextUtil.getInstance().isStopCommandCalled()) {
                            playInternal(intentParser.getCurrentStreamUrl(), true)
                        }
                        isAudioFocusLost = false
                    }
                    !audioDidDuck -> {
                        Logger.logD("PlaybackManager: Stop foreground service, because app doesn't need it anymore")
                        stopForegroundService()
                    }
                }

                // The pending speech stop command is cleared on every gain, after it has been
                // checked above.
                SpeechToTextUtil.getInstance().clearStopCommand()
                // Undoes the duck applied in the CAN_DUCK branch by restoring the volume saved by
                // mute.
                if (audioDidDuck) {
                    playerHelper.setVolume(previousAudioVolume, true)
                    audioDidDuck = false
                }
            }

            // A permanent loss stops the whole service through PlaybackServiceHelper. Clearing
            // isAudioFocusLost first makes the stop path release focus and the player.
            AUDIOFOCUS_LOSS -> when {
                shouldPlay && !isMuteSticky -> {
                    //Stopping the service here because we lost the audioFocus for an
                    //unbounded amount of time
                    isAudioFocusLost = false
                    PlaybackServiceHelper.stop(context, false)
                    Logger.logD("onAudioFocusChange: We lost the audio focus for an unbounded amount of time")
                }
                else -> {
                    Logger.logD("onAudioFocusChange: Player not playing or it's muted. No need to stop playing.")
                }
            }

            // Pauses and remembers the loss so that the next gain can restart; when nothing was
            // playing, the flag is cleared so a gain does not start playback.
            AUDIOFOCUS_LOSS_TRANSIENT -> when {
                shouldPlay -> {
                    isAudioFocusLost = true
                    playerHelper.pause()
                    Logger.logD("onAudioFocusChange: Lost focus for a short time")
                }
                else -> {
                    isAudioFocusLost = false
                    Logger.logD("onAudioFocusChange: Player not playing. Nothing to pause. No need to resume")
                }
            }

            // Example: at volume 0.8, mute saves 0.8 as previousAudioVolume and sets 0.001; the
            // next AUDIOFOCUS_GAIN restores 0.8.
            AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> if (shouldPlay) {
                //Transient loss of audiofocus. We are allowed to reduce the volume
                mute(false, 0.001f)
                audioDidDuck = true
                Logger.logD("onAudioFocusChange(): We lost the TRANSIENT audio can duck")
            }
        }
    }

    /**
     * Every newly parsed play, skip or URL-change intent also resets the reconnect helper's state.
     */
    private fun parseIntent(callerIntent: Intent?) {
        intentParser.parseIntent(callerIntent)
        reconnectionHelper.clear()
    }

    /**
     * Only ACTION_DOWN events are mapped, so the matching key-up or a missing event gives "". The
     * play key resumes when paused and otherwise starts a new play. The headset hook gives
     * ACTION_PLAY only when paused and otherwise gives nothing.
     */
    private fun parseMediaIntent(intent: Intent): String? {
        val event: KeyEvent? = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)
        val action = event?.action ?: -1
        Logger.logD("PlaybackManager: Key event action:  " + MediaSessionUtils.actionToString(action))
        if (action == KeyEvent.ACTION_DOWN) {
            // The assertion holds because a missing event yields action -1, which cannot equal
            // ACTION_DOWN.
            val keycode = event!!.keyCode
            Logger.logD("PlaybackManager: Key event code:  " + MediaSessionUtils.keyCodeToString(keycode))
            return when (keycode) {
                KeyEvent.KEYCODE_MEDIA_PAUSE -> Constants.ACTION_PAUSE
                KeyEvent.KEYCODE_MEDIA_STOP -> Constants.ACTION_STOP
                KeyEvent.KEYCODE_MEDIA_PLAY -> if (playerHelper.isPaused) {
                    Constants.ACTION_RESUME
                } else {
                    Constants.ACTION_PLAY
                }
                KeyEvent.KEYCODE_HEADSETHOOK ->
                    if (playerHelper.isPaused) {
                        Constants.ACTION_PLAY
                    } else {
                        ""
                    }
                KeyEvent.KEYCODE_MEDIA_NEXT -> Constants.ACTION_SKIP_TO_NEXT
                KeyEvent.KEYCODE_MEDIA_PREVIOUS -> Constants.ACTION_SKIP_TO_PREVIOUS
                else -> ""
            }
        }

        return ""
    }

    /**
     * Each extra defaults to false, even for a null intent, so a stop without extras clears all
     * three flags.
     */
    private fun parseStopIntent(callerIntent: Intent?) {
        isStationSwitching = callerIntent?.getBooleanExtra("isStationSwitch", false) ?: false
        keepBuffering = callerIntent?.getBooleanExtra("keepBuffering", false) ?: false
        clearFocus = callerIntent?.getBooleanExtra("forceFocusAbandon", false) ?: false
    }

    /**
     * Releases the Wi-Fi lock, pauses, stops position tracking and saves the current position
     * before the media session is told about the pause.
     */
    private fun pauseInternal() {
        WifiLockHelper.unlockWifi()

        playerHelper.pause()
        positionStorageHelper.cancelListener()
        positionStorageHelper.saveLatestPlayedStation()
        mMediaSessionUtils.onPause()
    }

    /**
     * Returns without doing anything when the player is force-stopped or the URL is null. The
     * player is rebuilt unless it is paused on the same URL and is not a continuous content
     * stream; in that case start() resumes it. Example: paused on-demand URL X called again with X
     * calls start(), while a paused live stream is always reloaded. Any exception is reported as
     * an ERROR state, which may trigger a reconnect.
     */
    private fun playInternal(streamUrl: String?, autoPlay: Boolean) {
        try {
            val isForcedStop = playerHelper.isForcedStop
            if (!isForcedStop) {
                streamUrl?.let { currentStreamUrl ->
                    intentParser.setCurrentStreamUrl(currentStreamUrl)
                    val playerState = playerHelper.playerState()
                    if (playerState != PlayerWrapper.State.PAUSED || currentStreamUrl != playerHelper.dataSource ||
                        (intentParser.isContinuous() && !isPlayingPreroll())
                    ) {

                        var streamUrlUpdated = currentStreamUrl
                        //check that the triton support is on and the stream is live
                        if (intentParser.isContinuous() && !isPlayingPreroll()) {
                            val clientFeatures = sollavoDataStore.getClientFeatures()
                            if (clientFeatures != null && clientFeatures.isTritonSupported())
                            {
                                val tritonStreamUrl = TritonRequestHelper.getInstance().getStream()
                                Logger.logD("Triton stream is: $tritonStreamUrl")
                                //handling of first request response. If the response not ready or empty string, then request again
                                if (!TextUtils.isEmpty(tritonStreamUrl)) {
                                    streamUrlUpdated = tritonStreamUrl
                                } else {
                                    //repeat request if url is empty
                                    TritonRequestHelper.getInstance().repeatRequest()
                                }
                            }
                            else
                            {
                                //triton not supported
                                Logger.logD("PlaybackManager: Triton is not supported. Skip it.")
                            }
                        }

                        Logger.logD("player will be restarted in play(). Is it forced = $isForcedStop")
                        // The position helper gets the URL that is actually played, which may be
                        // the replaced one.
                        positionStorageHelper.currentStreamUrl = streamUrlUpdated
                        playerHelper.play(streamUrlUpdated, autoPlay, getStoredPosition())
                    } else {
                        Logger.logD("player will be start.")
                        playerHelper.start()
                    }

                    // Only non-continuous streams track their position; the listener is keyed by
                    // the URL passed in, not by the replaced one.
                    if (!intentParser.isContinuous()) {
                        //For Live stream we dont need to start listener because not required to store played position
                            positionStorageHelper.startListener(currentStreamUrl)
                        Logger.logD("PlaybackManager: Start position listener")
                    } else {
                        positionStorageHelper.cancelListener()
                    }

                    Logger.logD("PlaybackManager: Play called for [${playerHelper.playerWrapper}]")
                    Logger.logD("PlaybackManager: Original connection is ${ConnectionListener.getInstance().getNetworkType(context.applicationContext)}")

                    // Runs after both a restart and a plain start() resume: the session shows
                    // playing, and headphone, connection and volume monitoring begin.
                    mMediaSessionUtils.onPlay()
                    broadcastHelper.registerForHeadphonesEvents()
                    connectionHelper.startInternetMonitoring()
                    volumeMonitorHelper.startVolumeMonitoring()
                }
            } else {
                Logger.logD("PlaybackManager: Exit from play, because still forced stop - $isForcedStop")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            //Report an error state when the player cannot start
            onStateChanged(
                playerHelper.playerWrapper,
                PlayerWrapper.State.ERROR, null
            )
        }
    }

    /**
     * A null show or one without a stream URL stops the service. Otherwise the old show's position
     * is saved before the new show becomes the played show, and the player switches to it as
     * non-continuous.
     */
    internal fun playNextShow(context: Context, nextShow: ShowModel?) {
        if (nextShow == null || nextShow.getStreamUrl().isNullOrEmpty()) {
            Logger.logD("Failed to skip to another show. Show is null or stream is null")
            PlaybackServiceHelper.stop(context, false)
        } else {
            positionStorageHelper.saveLatestPlayedStation()
            PlaybackDataStore.getInstance().setPlayedShow(nextShow)
            positionStorageHelper.refreshOnDemandOnlyShow(nextShow)

            // A show without a preroll passes an empty preroll URL, which keeps isPlayingPreroll
            // false for the new stream.
            val prerollUrl = if (!nextShow.getPrerollUrl().isNullOrEmpty())
                nextShow.getPrerollUrl() else ""
            val contentStreamUrl = nextShow.getStreamUrl() ?: ""

            changePlayedParams(contentStreamUrl, prerollUrl, false)
        }
    }

    /**
     * Builds the session's launch intent and car extras, then returns the session token; the token
     * is asserted non-null.
     */
    private fun requestSessionToken(): MediaSessionCompat.Token {
        // Intent to launch at android side
        val i = Intent(context, TabsBaseActivity::class.java)
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        // FLAG_IMMUTABLE exists only from API 23, so it is added only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = flags or PendingIntent.FLAG_IMMUTABLE
        }
        var pi =
            PendingIntent.getActivity(context.applicationContext, 99 /*request code*/, i, flags)
        mMediaSessionUtils.setPendingIntent(pi)
        val extras = Bundle()
        CarHelper.setSlotReservationFlags(extras, true, true, true)
        mMediaSessionUtils.setParams(extras)

        return mMediaSessionUtils.getMediaSessionToken()!!
    }

    /**
     * The request manager's callback receives the preroll model, if there is one. A preroll plays
     * only when it has an audio URL and the cast player is not already playing. A preroll ignores
     * isPreparing and follows shouldStartPlaying, while content being prepared never autoplays.
     */
    private fun sendOnPlayRequest(waitingForRequest: Boolean, isPreparing: Boolean, shouldStartPlaying: Boolean) {
        playbackRequestManager.sendOnPlayRequest(waitingForRequest, isPaused()) { prerollModel ->
            val shouldNotPlayOnCastPlayer =
                playerHelper.getPlayerType() == PlayerType.CAST_PLAYER && chromecastManager.isPLaying
            val shouldPlayPreroll =
                prerollModel != null && !prerollModel.getAudioUrl().isNullOrEmpty()

            if (shouldPlayPreroll && !shouldNotPlayOnCastPlayer) {
                //Start playing preroll
                this.prerollModel = prerollModel
                // Setting the preroll URL, which playInternal then makes the current URL, is what
                // lets isPlayingPreroll report true for this stream.
                intentParser.setPrerollUrl(prerollModel?.getAudioUrl() ?: "")
                Log.d(
                    "Preroll",
                    "Started playing preroll stream: ${intentParser.getPrerollUrl()}"
                )
                playInternal(intentParser.getPrerollUrl(), shouldStartPlaying)
            } else {
                Logger.logD(
                    "PlaybackManager: Should not play preroll. Preroll is empty ${!shouldPlayPreroll} OR" +
                            " cast player already playing: $shouldNotPlayOnCastPlayer"
                )
                //start playing content
                when {
                    isPreparing -> playInternal(intentParser.getContentStreamUrl(), false)
                    else -> playInternal(intentParser.getContentStreamUrl(), shouldStartPlaying)
                }
            }
        }
    }

    /**
     * Promotes the service to the foreground under PLAYBACK_ID with a placeholder notification
     * showing the current station name.
     */
    private fun showFakeNotification() {
        notificationHelper.getFakeNotification(sollavoDataStore.getCurrentStationName())
        val fakeNotification: Notification =
            notificationHelper.getFakeNotification(sollavoDataStore.getCurrentStationName())
        foregroundListener.onStartForeground(NotificationHelper.PLAYBACK_ID, fakeNotification)
    }

    /**
     * From API 26, the placeholder is shown for an empty action, any media-button event, or when
     * the session reports that the service is not yet in the foreground.
     */
    private fun showFakeNotificationIfNeeded(action: String?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            (TextUtils.isEmpty(action) || isMediaButtonEvent ||
                    !mMediaSessionUtils.isServiceStartedForeground())
        ) {
            Logger.logD("PlaybackManager: Show fake placeholder notification")
            showFakeNotification()
        }
    }

    /**
     * Asks ShowSwitcher for the neighbouring show, using the intent source and the current state
     * and position; the result comes back through showFlow and positionFlow.
     */
    private fun skipTo(
        action: String,
        playerState: PlayerWrapper.State
    ) {
        lifecycleScope?.let {
            showSwitcher.requestShow(
                it,
                action,
                intentParser.getSource(),
                playerState,
                playerHelper.getPosition()
            )
        } ?: Logger.logE("Cannot Switch show. Coroutine scope was not initialised")
    }

    /**
     * Clearing the saved action stops a later restart with a null intent from replaying it.
     */
    private fun stopForegroundService() {
        settings.setLastPlayedAction(null)
        foregroundListener.onStopForeground(serviceId)
    }

    /**
     * Saves the position before stopping the player. If focus was lost transiently, focus, volume
     * monitoring, the player and the foreground service are kept so a focus gain can resume
     * playback. The monitors, headphone receiver, cast session and media session are stopped
     * either way.
     */
    private fun stopInternal() {
        settings.clearSpeeedPosition()
        positionStorageHelper.cancelListener()
        positionStorageHelper.saveLatestPlayedStation()

        WifiLockHelper.unlockWifi()
        Logger.logD("player will be stopped")
        playerHelper.stop()

        if (!isAudioFocusLost) {
            Logger.logD("Abandon audio focus...")
            focusHelper.abandonFocus()
            volumeMonitorHelper.stopVolumeMonitoring()

            playerHelper.releasePlayer()
            stopForegroundService()
        } else {
            Logger.logD("Audio Session was not cleared")
        }

        clearPlayedShow()

        connectionHelper.stopConnectionMonitor()
        chromecastManager.endSessionInTheBackground()
        broadcastHelper.unregisterFromHeadphonesEvents()
        mMediaSessionUtils.onStop(isStationSwitching)
    }

    /**
     * An empty streamUrl keeps the parser's URLs, but the position helper's URL is still set to
     * it. The state goes to PREPARING and a play request is sent with an empty callback before the
     * player switches. With continuous true, the stored position resolves to 0.
     */
    fun changePlayedParams(streamUrl: String = "", newPrerollUrl: String = "", continuous: Boolean) {
        if (streamUrl.isNotEmpty()) {
            intentParser.setContentStreamUrl(streamUrl)
            intentParser.setCurrentStreamUrl(streamUrl)
        }
        intentParser.setContinuous(continuous)
        intentParser.setPrerollUrl(newPrerollUrl)
        positionStorageHelper.currentStreamUrl = streamUrl
        playerHelper.setPlayerState(PlayerWrapper.State.PREPARING)
        playbackRequestManager.sendOnPlayRequest(
            false
        ) {}
        playerHelper.changePlayedParams(intentParser, getStoredPosition())
    }

    /**
     * While true, playInternal refuses to play; handlePlayAction and handleResumeAction clear it.
     */
    fun forceStop(force: Boolean) {
        playerHelper.isForcedStop = force
    }

    fun getBufferedPosition() = playerHelper.bufferedPosition
    fun getPlaybackDuration() = playerHelper.getDuration()
    fun getPlaybackState(): PlaybackState {
        // Maps the player state to the public PlaybackState before the reconnect check below.
        val state = PlaybackState.convert(playerHelper.playerState())

        // An ERROR is reported as LOADING while a reconnect is pending.
        if (state == PlaybackState.ERROR && reconnectionHelper.isReconnectPending()) {
            return PlaybackState.LOADING
        }

        return state
    }

    fun getPlayedPosition() = playerHelper.getPosition()
    fun getPlayerType() = playerHelper.getPlayerType()

    /**
     * True when the reconnect helper would not auto-reconnect this kind of stream, whether
     * continuous or on demand.
     */
    fun getShouldStop() = !reconnectionHelper.shouldAutoReconnect(intentParser.isContinuous())

    /**
     * Returns true when a non-empty action was parsed, whether or not it matched a case below, and
     * false on an empty action or an exception. The session sees the raw intent first, and the
     * placeholder notification is shown before dispatch.
     */
    fun handleAction(intent: Intent?, serviceId: Int): Boolean {
        this.serviceId = serviceId
        Logger.logD("PlaybackManager :onStartCommand has been called for service ID: $serviceId")
        MediaButtonReceiver.handleIntent(mMediaSessionUtils.getmMediaSession(), intent)
        alarmManager.setContext(context)
        var result = false
        try {
            val action = getActionFromIntent(intent)
            Logger.logD("PlaybackManager: handleAction:  $action")
            showFakeNotificationIfNeeded(action)
            val hasAction = !(action == null || action.isEmpty())
            when (action) {
                Constants.ACTION_MUTE -> mute(true, 0.001f)
                Constants.ACTION_UNMUTE -> unMute()

                Constants.ACTION_PLAY, Constants.ACTION_PREPARE -> {
                    parseIntent(intent)
                    // A play or prepare intent without a content URL is treated as a stop.
                    if (intentParser.getContentStreamUrl().isNotEmpty()) {
                        handlePlayAction(action == Constants.ACTION_PREPARE)
                    } else {
                        handleStopAction()
                    }
                }

                Constants.ACTION_STOP -> {
                    parseStopIntent(intent)
                    handleStopAction()
                }
                Constants.ACTION_PAUSE -> handlePauseAction()
                Constants.ACTION_RESUME -> handleResumeAction()
                // A missing extra, or a null intent, starts the sleep timer with 0.
                Constants.ACTION_SLEEPTIMER_START -> SleepTimerManager.getInstance()
                    .start(intent?.getLongExtra("sleepTimerTime", 0L) ?: 0L)
                Constants.ACTION_SLEEPTIMER_STOP -> SleepTimerManager.getInstance().stop()
                // Stops the alarm and opens the splash screen as a new task; the full-app build
                // asks it to load the alarm station.
                Constants.ACTION_DISMISS -> {
                    alarmManager.stopAlarm()
                    val i = Intent(context, SplashActivity::class.java)
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
                        i.putExtra("station_to_load", "alarm_station")
                    }
                    context.startActivity(i)
                }
                Constants.ACTION_SNOOZE -> {
                    alarmManager.stopAlarm()
                    alarmManager.snoozeAlarm(false)
                }
                // Switches the player's URLs without a play request or an audio focus request.
                Constants.ACTION_CHANGE_URL -> {
                    parseIntent(intent)
                    playerHelper.changePlayedParams(intentParser)
                }
                Constants.ACTION_VOLUME_SET -> {
                    // Example: a missing extra reads -1 and a 0 is also ignored, so neither
                    // changes the volume; a null intent keeps 1.0, which is applied.
                    var volume = 1.0f
                    intent?.let { currentIntent ->
                        volume = currentIntent.getFloatExtra(Constants.VOLUME_KEY, -1f)
                    }
                    if (volume > 0.0f) {
                        playerHelper.setVolume(volume, true)
                    }
                }

                // The intent is parsed first so that skipTo uses its source.
                Constants.ACTION_SKIP_TO_NEXT, Constants.ACTION_SKIP_TO_PREVIOUS -> {
                    parseIntent(intent)
                    skipTo(action, playerHelper.playerState())
                }
            }
            result = hasAction
        } catch (e: Exception) {
            Logger.logE("PlaybackManager: Error handling playback action", e)
            // On API 26 and later, a failure reports the session stopped with isStationSwitching
            // set to true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mMediaSessionUtils.onStop(true)
            }
        }

        return result
    }

    /**
     * Clears the show if needed before stopping, then drops the saved action so a restart does not
     * replay it.
     */
    fun handleOnTaskRemoved() {
        PlaybackServiceHelper.clearShowIfNeeded(true)
        handleStopAction()
        settings.setLastPlayedAction(null)
    }

    /**
     * These overrides report the local player's state to the player wrapper callbacks.
     */
    override fun isOtherBuffering() = playerHelper.isBuffering()
    override fun isOtherPlaying() = playerHelper.isPlaying()
    fun isPaused() = playerHelper.isPaused
    fun isPlaying() = playerHelper.isPlaying() || playerHelper.isBuffering()


    /**
     * True when the current URL equals the preroll URL and at least one of them is non-empty.
     * Example: preroll "" and current "" gives false; preroll "a" and current "a" gives true.
     */
    fun isPlayingPreroll(): Boolean {
        return (
                (intentParser.getPrerollUrl().isNotEmpty() ||
                        intentParser.getCurrentStreamUrl().isNotEmpty()) &&
                        (intentParser.getPrerollUrl() == intentParser.getCurrentStreamUrl()))
    }

    fun isSeekable() = playerHelper.isSeekable()

    fun mute(isSticky: Boolean, muteVolume: Float) {
        // The volume is saved before a mute, unless the player is already at the muted level, so a
        // second mute in a row keeps the volume from before the first.
        if (playerHelper.getVolume() != muteVolume) {
            previousAudioVolume = playerHelper.getVolume()
        }
        Logger.logD("PlaybackManager: mute: prev=$previousAudioVolume new= $muteVolume")
        playerHelper.setVolume(muteVolume, false)
        // A sticky mute makes onAudioFocusChange ignore focus events, and unMute clears it;
        // ducking uses a non-sticky mute.
        isMuteSticky = isSticky
        Logger.logD("PlaybackManager: mute: " + if (isMuteSticky) "Sticky" else "Non-Sticky")
    }

    /**
     * Returns true only for a media browser bind, which also loads client features, the current
     * show and the playing songs. The Android Auto play flag is reset on every bind.
     */
    fun onBindService(intent: Intent): Boolean {
        var playContinuously: Boolean = false
        mMediaSessionUtils.setAndroidAutoPlay(false)
        if (MediaBrowserServiceCompat.SERVICE_INTERFACE == intent.action) {
            playContinuously = true
            if (sollavoDataStore.getClientFeatures() == null) {
                sollavoDataStore.getClientFeatures(true)
            }
            sollavoDataStore.getCurrentShow()
            sollavoDataStore.getPlayingSongs()
        }

        return playContinuously
    }

    /**
     * Reports STOPPED through the normal pipeline, records a stop, then releases the player and
     * leaves the foreground.
     */
    override fun onCastDisconnected() {
        onStateChanged(
            playerHelper.playerWrapper,
            PlayerWrapper.State.STOPPED, null
        )
        PlaybackServiceHelper.setLastAction(Constants.ACTION_STOP)
        if (playerHelper.isPlaying()) {
            playerHelper.stop()
        }
        playerHelper.releasePlayer()
        stopForegroundService()
    }

    /**
     * Reports STARTED, records a play and shows the placeholder notification, so the service is
     * back in the foreground while casting.
     */
    override fun onCastPlayingAfterReconnect() {
        onStateChanged(
            playerHelper.playerWrapper,
            PlayerWrapper.State.STARTED, null
        )
        PlaybackServiceHelper.setLastAction(Constants.ACTION_PLAY)
        Logger.logD("Cast player state changed to PREPARING OR STARTED. Show fake notification")
        showFakeNotification()
        mMediaSessionUtils.onPlay()
        playerHelper.resetPlayerIfNeeded()

        // Only an on-demand show, neither live nor endless, asks the server for the latest
        // content.
        if (playbackDataStore.getPlayedShow() != null &&
            !playbackDataStore.getPlayedShow().isLive &&
            !playbackDataStore.getPlayedShow().isEndless
        ) {
            Logger.logD("Chromecast is playing on demand show. Try to request the latest from the server")
            playbackRequestManager.requestContentIfNeeded()
        }
    }

    override fun onCastStateChanged(
        player: PlayerWrapper?,
        state: PlayerWrapper.State,
        extra: String?) {
        onStateChanged(player, state, extra)
    }

    override fun onConnectionBack() {
        playerHelper.connectionBack()
        chromecastManager.connectionBack()
    }

    /**
     * The connection-lost message is shown every time the connection drops; the player is told
     * before the message appears.
     */
    override fun onConnectionGone() {
        playerHelper.connectionGone()
        PlayerMessageHelper.showConnectionLostMessage(context)
    }

    /**
     * The second argument to stop is true only for a live show that the cast manager does not need
     * to keep playing.
     */
    override fun onFailedToConnect() {
        val shouldStopService = playbackDataStore.isPlayedShowLive() &&
                !chromecastManager.needContinueToPlay
        PlaybackServiceHelper.stop(context, shouldStopService)
        Logger.logD("Stopped playing from InternetMonitoring")
    }

    fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): MediaBrowserServiceCompat.BrowserRoot {
        return carManager.onGetRoot(clientPackageName, clientUid, rootHints)
    }

    fun onLoadChildren(parentId: String, result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        carManager.onLoadChildren(parentId, result)
    }

    /**
     * The local player stops when another player takes over.
     */
    override fun onOtherPlayerShouldStop() {
        playerHelper.stop()
    }

    /**
     * Search results
     */
    @SuppressLint("StaticFieldLeak")
    fun onSearch(
        query: String,
        extras: Bundle?,
        result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        carManager.onSearch(query, extras, result)
    }

    /**
     * Broadcasts every state except an auto-reconnectable ERROR and a REDIRECT, which return
     * early. A state can be rewritten before the broadcast, for example STOPPED to PREPARING while
     * keepBuffering is set.
     */
    override fun onStateChanged(
        playerWrapper: PlayerWrapper?,
        state: PlayerWrapper.State,
        extra: String?
    ) {
        garnoVikSDKHelper.logPlayerState(state)
        Logger.logD("PlaybackManager:  onStateChanged with state $state")
        var curentState = state

        when {
            // The lost-connection broadcast goes out once until handlePlayAction resets the flag.
            // PREPARING is reported recursively through this method. Then either the current URL
            // is replayed with the Triton helper notified, or a reconnect is scheduled, and ERROR
            // itself is never broadcast.
            curentState == PlayerWrapper.State.ERROR &&
                    reconnectionHelper.shouldAutoReconnect(intentParser.isContinuous()) -> {

                if (!lostConnectionHasBeenShowed && broadcastHelper.canSendBroadcast) {
                    broadcastHelper.sendErrorMessageBroadcast(curentState)
                    lostConnectionHasBeenShowed = true
                }

                onStateChanged(playerWrapper, PlayerWrapper.State.PREPARING, null)


                val clientFeatures = sollavoDataStore.getClientFeatures()
                if (clientFeatures != null && clientFeatures.isTritonSupported()) {
                    //feedback to the tritonRequestHelper to indicate that stream failed
                    TritonRequestHelper.getInstance().notifyStreamFailed()
                    playInternal(intentParser.getCurrentStreamUrl(), true)
                } else {
                    reconnectionHelper.attemptReconnect()
                }
                return
            }

            // Saves the position with the last argument true, sends the end request with the extra
            // and stops analytics. It returns before the playback broadcast and the session
            // update.
            curentState == PlayerWrapper.State.REDIRECT -> {
                //Handling redirection like preroll
                garnoVikSDKHelper.handlePlayedShow(playerHelper.playerWrapper)
                broadcastHelper.sendErrorMessageBroadcast(curentState)
                positionStorageHelper.setLatestPlayedShow(
                    playerHelper.getPosition(),
                    playbackDataStore.getPlayedShow(),
                    System.currentTimeMillis(),
                    true
                )
                playbackRequestManager.sendOnEndRequest(extra, false)
                AnalyticsHelper.stopClick()
                return
            }

            curentState in EnumSet.of(
                PlayerWrapper.State.ERROR,
                PlayerWrapper.State.IDLE,
                PlayerWrapper.State.PLAYBACK_COMPLETE,
                PlayerWrapper.State.STOPPED,
                PlayerWrapper.State.PAUSED) -> {

                // When a preroll ends or fails, PREPARING is reported and the content start is
                // posted to the main looper, so it runs after this callback returns. A preroll
                // that only pauses or stops stays put.
                if (isPlayingPreroll()) {
                    if (curentState in EnumSet.of(
                            PlayerWrapper.State.ERROR,
                            PlayerWrapper.State.PLAYBACK_COMPLETE
                        )) {
                        WifiLockHelper.unlockWifi()
                        onStateChanged(playerWrapper, PlayerWrapper.State.PREPARING, null)
                        Handler(Looper.getMainLooper()).post {
                            Logger.logD("PlaybackService: onStateChanged. Handler body = play(contentStreamUrl); ")
                            intentParser.updateCurrentStream()
                            playInternal(intentParser.getCurrentStreamUrl(), true)
                        }
                    }
                } else {
                    Logger.logD("PlaybackService: onStateChanged. Not playing PREROLL ")
                    WifiLockHelper.unlockWifi()
                    // The end request goes out only for ERROR, STOPPED or PAUSED, with the error
                    // flag set for ERROR; IDLE and PLAYBACK_COMPLETE skip it.
                    if (curentState in EnumSet.of(
                            PlayerWrapper.State.ERROR,
                            PlayerWrapper.State.STOPPED,
                            PlayerWrapper.State.PAUSED
                        )) {
                        if (!intentParser.isContinuous()) {
                            positionStorageHelper.cancelListener()
                        }
                        playbackRequestManager.sendOnEndRequest(
                            extra,
                            curentState == PlayerWrapper.State.ERROR
                        )
                        if (curentState != PlayerWrapper.State.PAUSED) {
                            //if pause came analytics will
                            //double-count shows
                            AnalyticsHelper.stopClick()
                        }
                    }
                }

                // Checks the incoming state, not curentState, and applies only once before the
                // flag is cleared.
                if (keepBuffering && state == PlayerWrapper.State.STOPPED) {
                    Logger.logD("PlaybackService: State STOPPED came, but keep buffering")
                    curentState = PlayerWrapper.State.PREPARING
                    keepBuffering = false
                }

            }
            else -> {//in case of other states
                // Any other state, such as PREPARING, PREPARED or STARTED, holds the Wi-Fi lock.
                WifiLockHelper.lockWifi()
            }
        }

        // A successful start resets the reconnect count and cancels pending reconnects so a late
        // retry cannot restart playback. hadAnySuccess is set only when the content URL, not a
        // preroll, is current.
        if (curentState in EnumSet.of(
                PlayerWrapper.State.PREPARED,
                PlayerWrapper.State.STARTED
            )) {
            garnoVikSDKHelper.handlePlayedShow(playerHelper.playerWrapper)
            reconnectionHelper.autoReconnectAttemptCount = 0
            if (!intentParser.isContinuous()) {
                positionStorageHelper.startListener(intentParser.getCurrentStreamUrl())
                playbackRequestManager.requestContentIfNeeded()
            }
            if (isPlayingPreroll()) {
                broadcastHelper.sendPrerollBroadcast(prerollModel)
            }

            // Stopping any reconnect attempts that can start us again once we
            // managed to successfully start from another retry
            reconnectionHelper.cancelPendingReconnections()
            reconnectionHelper.hadAnySuccess = intentParser.getCurrentStreamUrl().isNotEmpty() &&
                    (intentParser.getCurrentStreamUrl() == intentParser.getContentStreamUrl())

            PlaybackService.shouldReload = true

        }

        // The auto-stop timer sees the final state, after any rewrite above.
        stopTimerHelper.updateStopTimer(intentParser.isContinuous(), curentState)

        broadcastHelper.sendPlaybackBroadcast(curentState, extra, false)
        // A finished on-demand stream skips to the next show. A live endless stream that completed
        // is restarted instead, and the session is not told about the completion in that path.
        if (curentState == PlayerWrapper.State.PLAYBACK_COMPLETE &&
            !isPlayingPreroll()
        ) {
            var playedShow = PlaybackDataStore.getInstance().getPlayedShow()
            if (playedShow == null) {
                Logger.logD("PlaybackService: onStateChanged() PLAYBACK_COMPLETE. Played show is null. Try to get played show from player")
                playedShow = playerHelper.playerWrapper?.getPlayedShow()
            }

            // Example: an on-demand show with isLive false is skipped forward, while a show that
            // is both live and endless, or no show at all, falls to the restart branch.
            if (playedShow != null && (!playedShow.isEndless || !playedShow.isLive)) {
                skipTo(
                    Constants.ACTION_SKIP_TO_NEXT,
                    curentState
                )
            } else {
                Logger.logD("PlaybackManager: onPlayerStateChanged(). The stream is live(not preroll), but it was finished. Something wrong with LIVE. Restart player")
                if (playedShow != null &&
                    !TextUtils.equals(
                        playedShow.getStreamUrl(),
                        intentParser.getContentStreamUrl()
                    )
                ) {
                    // The played show's stream differs from the content stream, so the player is
                    // moved to that show's URLs. The stream URL is asserted non-null here; a show
                    // without a preroll passes an empty preroll URL.
                    changePlayedParams(playedShow.getStreamUrl()!!, playedShow.getPrerollUrl() ?: "", true)
                } else {
                    // Same URL: the player is set back to PREPARING and the parser's current
                    // parameters are reapplied.
                    playerHelper.setPlayerState(PlayerWrapper.State.PREPARING)
                    playerHelper.changePlayedParams(intentParser)
                }
            }
        } else {
            mMediaSessionUtils.onStateChanged(curentState)
        }
    }

    fun rewindsPlayback(speed: Float) {
        // Saves the position returned by the rewind rather than reading it again.
        positionStorageHelper.saveLatestPlayedStation(playerHelper.rewindsPlayback(speed))
    }

    fun saveLatestPlayedStation(position: Int = 0) {
        positionStorageHelper.saveLatestPlayedStation(position)
    }

    fun setPlayerPosition(position: Int) {
        playerHelper.setPosition(position)
    }

    fun setPlayingSpeed(speed: Float, pitch: Float) {
        playerHelper.setPlayerSpeed(speed, pitch)
    }

    /**
     * The scope must be stored before the collectors start, because their results can lead to
     * skipTo, which needs it.
     */
    fun start(lifecycleScope: LifecycleCoroutineScope): MediaSessionCompat.Token {
        chromecastManager.chromecastSetup()

        this.lifecycleScope = lifecycleScope
        observeNextPlayingShow(lifecycleScope)
        return requestSessionToken()
    }

    /**
     * Cancelling the scope ends the switcher collectors. Clearing isAudioFocusLost makes
     * stopInternal release focus, the player and the foreground service before the session is
     * destroyed.
     */
    fun stop(lifecycleScope: LifecycleCoroutineScope) {
        lifecycleScope.cancel()
        showSwitcher.cancel()

        volumeMonitorHelper.stopVolumeMonitoring()
        isAudioFocusLost = false
        stopInternal()
        mMediaSessionUtils.onDestroy()
    }

    /**
     * Restores the volume saved by the last mute that changed it, and ends sticky focus
     * suppression.
     */
    fun unMute() {
        Logger.logD("PlaybackManager: unmet: prev=$previousAudioVolume")
        playerHelper.setVolume(previousAudioVolume, false)
        isMuteSticky = false
    }

    companion object {
        const val TAG = "PlaybackManager"
        var shouldReload = false
    }

    /**
     * Runs after all field initializers above it, so the singletons are ready. chromecastManager
     * and garnoVikSDKHelper are built before playerHelper, which takes them. ShowSwitcher gets the
     * client features as they are at this moment.
     */
    init {
        this.context = context
        serverLogHelper = ServerLogHelper.getInstance(context)
        notificationHelper = NotificationHelper(context)
        playbackRequestManager = PlaybackRequestManager(settings, sollavoDataStore)
        broadcastHelper = BroadcastHelper(context)
        stopTimerHelper = AutoStopHelper(context)
        sollavoManager = SollavoAudioManager(context, notificationHelper)
        alarmManager = AlarmWakeUpManager.getInstance()

        showSwitcher = ShowSwitcher(
            RegistrationManager.getInstance(context),
            sollavoDataStore.getClientFeatures(), settings
        )
        connectionHelper = ConnectionMonitorHelper(context, connectionListener, this)
        chromecastManager =
            ChromecastManager(
                context,
                connectionListener,
                playbackDataStore,
                settings, this
            )
        garnoVikSDKHelper = GarnoVikSDKHelper(context)
        playerHelper = PlayerHelper(context, chromecastManager, this, garnoVikSDKHelper)
        intentParser = IntentParser(settings, playbackDataStore, sollavoDataStore)
        // When a reconnect fires, the current URL is replayed with autoplay from the stored
        // position, skipping the audio-focus and play-request path.
        reconnectionHelper =
            ReconnectHelper(connectionListener) {
                Logger.logD("Reconnection fired. Try to play again")
                positionStorageHelper.currentStreamUrl = intentParser.getCurrentStreamUrl()
                playerHelper.play(
                    intentParser.getCurrentStreamUrl(),
                    true,
                    getStoredPosition()
                )
            }
    }
}
