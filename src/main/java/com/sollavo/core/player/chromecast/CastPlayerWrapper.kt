/*
 * Drives playback on a Google Cast receiver through the Cast framework's RemoteMediaClient, behind
 * the app's PlayerWrapper interface. Session events attach or drop the current session's media
 * client, and a status callback maps the receiver's player states onto the wrapper's State values.
 * Loads go through startRemotePlaying, which builds MediaInfo from the played show and station
 * data, then records the outcome in state and in the last action kept by PlaybackServiceHelper.
 * Most controls check castInitialized and the current state before forwarding to the client. The
 * loading flag is shared by the load path, the status callback and stop, so an idle report during
 * a pending load reads as preparing.
 */
package com.sollavo.core.player.chromecast

import android.content.Context
import android.net.Uri
import android.util.Log

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadOptions
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.ResultCallbacks
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.images.WebImage
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.models.ShowModel
import com.sollavo.core.player.Constants
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.player.playback.PlayerType
import com.sollavo.core.player.playback.PlayerWrapper
import com.sollavo.core.utils.Logger
import com.sollavo.v2.common.PreferenceSettings

import java.util.EnumSet

/**
 * The SessionManager may be null; then no client is ever attached, castInitialized stays false,
 * and most operations return early, report -1 or false, or throw.
 */
class CastPlayerWrapper(context: Context?, private val sessionManager: SessionManager?) :
    PlayerWrapper(context), SessionManagerListener<Session> {
    /**
     * Client of the current cast session; null until initRemoteCastPlayer finds one, and null
     * again after onSessionEnded.
     */
    private var _remoteMediaClient: RemoteMediaClient? = null
    /**
     * Volume last set through this wrapper; getVolume returns it without asking the receiver, and
     * prepareAsync resets it to 1.0.
     */
    private var _currentVolume = 0f
    private var castInitialized = false
    /**
     * True from a load request or a buffering or loading status until the load result arrives or a
     * stop clears it. While true, an IDLE status with no finished or error reason is reported as
     * PREPARING, not IDLE.
     */
    private var internalLoading = false

    /**
     * Maps each receiver status update onto the wrapper state; nothing changes when no client is
     * held or the client has no media status.
     */
    private val statusCallback: RemoteMediaClient.Callback = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            if (_remoteMediaClient != null) {
                _remoteMediaClient?.mediaStatus?.let {
                    when (it.playerState) {
                        MediaStatus.PLAYER_STATE_BUFFERING -> {
                            state = State.PREPARING
                            internalLoading = true
                            Log.d(TAG, "CastPlayerWrapper: Current State is PREPARING")
                        }
                        MediaStatus.PLAYER_STATE_PAUSED -> {
                            state = State.PAUSED
                            // A pause seen on the receiver is also recorded as the last user
                            // action, so the playback service sees it as paused.
                            PlaybackServiceHelper.setLastAction(Constants.ACTION_PAUSE)
                            Log.d(TAG, "CastPlayerWrapper: Current player state is PAUSED")
                        }
                        MediaStatus.PLAYER_STATE_PLAYING -> {
                            state = State.STARTED
                            Log.d(TAG, "CastPlayerWrapper: Current State is PLAYING")
                        }
                        MediaStatus.PLAYER_STATE_LOADING -> {
                            state = State.PREPARING
                            internalLoading = true
                            Log.d(TAG, "CastPlayerWrapper: Current State is PREPARING")
                        }
                        MediaStatus.PLAYER_STATE_IDLE ->
                        {
                            // IDLE is resolved by its reason: finished gives PLAYBACK_COMPLETE and
                            // error gives ERROR. Any other reason gives IDLE only when the
                            // playback service reports neither buffering nor playing and no load
                            // is pending; otherwise it stays PREPARING.
                            if (it.idleReason == MediaStatus.IDLE_REASON_FINISHED) {
                                Logger.logD("CastPlayerWrapper: Completed playback")
                                state = State.PLAYBACK_COMPLETE
                            } else if (it.idleReason == MediaStatus.IDLE_REASON_ERROR) {
                                Logger.logD("CastPlayerWrapper: Playback error")
                                state = State.ERROR
                            } else if (!PlaybackServiceHelper.isBuffering() && !PlaybackServiceHelper.isPlaying() && !internalLoading) {
                                state = State.IDLE
                                Log.d(TAG, "Current State is IDLE")
                            } else {
                                state = State.PREPARING
                                Log.d(TAG, "Current State is PREPARING")
                            }
                        }
                        else ->
                        {
                            // Any other player state, including one this code does not know, is
                            // treated as IDLE.
                            state = State.IDLE
                            Log.d(TAG, "CastPlayerWrapper: Current State is UNKNOWN")
                        }
                    }
                }
            }
        }
    }

    /**
     * The listener is registered first so later session starts are seen; initRemoteCastPlayer then
     * picks up a session that is already connected at construction time.
     */
    init {
        playerType = PlayerType.CAST_PLAYER
        if (sessionManager != null) {
            sessionManager.addSessionManagerListener(this)
            initRemoteCastPlayer()
        }
    }

    /**
     * For a show that is both endless and live, the title, subtitle and image come from the
     * station name, strapline and logo, and the stream type is live. Otherwise the show's name,
     * its summary (or its description when the summary is empty) and its image are used, with a
     * buffered stream type. With no show at all, the title and subtitle become empty and the image
     * is the station logo.
     */
    private fun createMediaInfo(show: ShowModel?): MediaInfo {
        val isLiveStream = (show != null) && show.isEndless && show.isLive
        var imageUrl: String? = ""
        var title: String = SollavoDataStore.getInstance().currentStationName?:""
        var subtitle: String = SollavoDataStore.getInstance().currentStationInfo?.strapline?:""
        // Only this logo lookup is guarded; if it throws, the URL stays empty and the live case
        // adds no image.
        try {
            imageUrl = AppConfigDataStore.getInstance().stationLogoUrl
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (!isLiveStream) {
            imageUrl = if (show != null) show.imageUrl else AppConfigDataStore.getInstance().stationLogoUrl
            title = show?.name ?: ""
            subtitle = if (!show?.summary.isNullOrEmpty()) show?.summary?:"" else show?.description?:""
        }
        val streamType = if (isLiveStream) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED
        // The content type comes from the text after the last dot. For example, "…/stream.m3u8"
        // gives "m3u8" and the HLS type, and "…/stream.mp3" gives "mp3" and "audio/mpeg". With no
        // dot, lastIndexOf returns -1, so the whole URL is compared and the type is "audio/mpeg".
        val extensionIdx = _streamUrl.lastIndexOf(".")+1
        val extension = _streamUrl.substring(extensionIdx)
        val contentType = if (extension == "m3u8") "application/x-mpegURL" else "audio/mpeg"
        // The title and subtitle are also stored as the album artist and album title.
        val movieMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK)
        movieMetadata.putString(MediaMetadata.KEY_TITLE, title)
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle)
        movieMetadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, title)
        movieMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, subtitle)
        if (imageUrl != null && imageUrl.isNotEmpty()) {
            movieMetadata.addImage(WebImage(Uri.parse(imageUrl)))
            movieMetadata.addImage(WebImage(Uri.parse(imageUrl)))
        }
        return MediaInfo.Builder(_streamUrl)
            .setContentType(contentType)
            .setStreamType(streamType)
            .setMetadata(movieMetadata)
            .build()
    }

    /**
     * Attaches only once per session; while a client is held, later session start or resume events
     * reuse it, and an ended session's client is dropped (onSessionEnded).
     * castInitialized records whether a client was found, and most public operations return early
     * or throw when it is false.
     */
    private fun initRemoteCastPlayer() {
        if (_remoteMediaClient == null) {
            _remoteMediaClient = sessionManager?.currentCastSession?.remoteMediaClient
            internalLoading = false
            castInitialized = _remoteMediaClient != null

            if (castInitialized) {
                _remoteMediaClient!!.registerCallback(statusCallback)
                // A client that is already playing when attached sets STARTED at once, without
                // waiting for the first status update.
                if(_remoteMediaClient!!.isPlaying) {
                    Logger.logD("Cast is already playing. Set state to STARTED")
                    state = State.STARTED
                }
            }
        }
    }

    /** The show played on the device is the app's played show. */
    override fun getPlayedShow(): ShowModel? = PlaybackDataStore.getInstance().playedShow

    /**
     * playPosition must be non-null; a null value throws NullPointerException here.
     */
    override fun changePlayedUrl(newUrl: String?, playPosition: Int?) {
        changeRemoteUrl(newUrl, playPosition!!)
    }

    /**
     * Stores the new URL and reloads it on the receiver with autoplay, using the played show for
     * metadata. Through startRemotePlaying it throws IllegalStateException when no client is
     * attached.
     */
    fun changeRemoteUrl(streamUrl: String?, startPosition: Int) {
        Log.d(TAG, "Change stream url")
        _streamUrl = streamUrl
        startRemotePlaying(playedShow, startPosition, true)
    }

    /**
     * Sends one load request and tracks it. The state becomes PREPARING once the request is
     * issued, then STARTED with last action PLAY on success, or STOPPED on failure. The loading
     * flag stays true in between. Throws when castInitialized is false, and does nothing when the
     * client is null.
     */
    private fun startRemotePlaying(playedShow: ShowModel?, playedPosition: Int,
        isAutoPlay: Boolean
    ) {
        if (!castInitialized)
            throw IllegalStateException("Cast player is not initialized")
        val playOptions = MediaLoadOptions.Builder()
            .setAutoplay(isAutoPlay)
            .setPlayPosition(playedPosition.toLong())
            .build()
        val castClient = _remoteMediaClient
        if (castClient != null) {
            // A stop detached the status callback; each load attaches it again, once.
            castClient.unregisterCallback(statusCallback)
            castClient.registerCallback(statusCallback)
            val loadResult: PendingResult<RemoteMediaClient.MediaChannelResult> =
                castClient.load(createMediaInfo(playedShow), playOptions)
            internalLoading = true
            loadResult.setResultCallback(object : ResultCallbacks<RemoteMediaClient.MediaChannelResult>() {
                override fun onSuccess(result: RemoteMediaClient.MediaChannelResult) {
                    Log.d(TAG, "Chromecast connected successfully")
                    state = State.STARTED
                    // The last action is written only when it differs from PLAY.
                    if (PlaybackServiceHelper.getLastAction() != Constants.ACTION_PLAY)
                        PlaybackServiceHelper.setLastAction(Constants.ACTION_PLAY)
                    internalLoading = false
                }

                override fun onFailure(status: Status) {
                    Log.e(TAG, "Chromecast connection failed." + status.statusMessage)
                    internalLoading = false
                    state = State.STOPPED
                }
            })
            // PREPARING is set after the result callback is attached; the success or failure
            // handler later replaces it.
            state = State.PREPARING
        }
    }

    //==================================================
    //
    //               SessionManagerListener methods
    //
    //==================================================
    override fun onSessionStarting(session: Session) {}
    /**
     * Attaches only when no client is held; a client kept from earlier is left as it is.
     */
    override fun onSessionStarted(session: Session, sessionId: String) {
        if (_remoteMediaClient == null) {
            Logger.logD("Cast session started. Get cast player")
            initRemoteCastPlayer()
        } else {
            Logger.logD("Cast session started. Cast player is valid. Do nothing")
        }
    }

    /**
     * A failed start or resume, an ending session and a suspension all go through forcedStop, so
     * the wrapper ends STOPPED with last action STOP.
     */
    override fun onSessionStartFailed(session: Session, error: Int) {
        forcedStop()
    }

    /**
     * Dropping the client lets the next start or resume attach the new session's client through
     * initRemoteCastPlayer.
     */
    override fun onSessionEnded(session: Session, error: Int) {
        _remoteMediaClient = null
        castInitialized = false
    }

    override fun onSessionEnding(session: Session) {
        forcedStop()
    }

    override fun onSessionResumed(session: Session, wasSuspended: Boolean) {
        if (_remoteMediaClient == null) {
            Logger.logD("Cast session resumed. Get cast player")
            initRemoteCastPlayer()
        } else {
            Logger.logD("Cast session resumed. Cast player is valid. Do nothing")
        }
    }

    override fun onSessionResumeFailed(session: Session, error: Int) {
        forcedStop()
    }

    override fun onSessionResuming(session: Session, sessionId: String) {}
    override fun onSessionSuspended(session: Session, reason: Int) {
        forcedStop()
    }
    //==================================================
    //
    //                PlayerWrapper methods
    //
    //==================================================
    override fun prepareAsync(autoPlay: Boolean) {
        // Throws when no client is attached. A missing URL, session manager or session is only
        // logged before returning. Any exception after this point, including one from
        // startRemotePlaying, is caught and logged.
        if (!castInitialized)
            throw IllegalStateException("Cast player is not initialized")
        try {
            if (_streamUrl == null || sessionManager == null || sessionManager.currentCastSession == null) {
                if (_streamUrl == null)
                    Log.e(TAG, "Stream url cannot be null")
                if (sessionManager == null)
                    Log.e(TAG, "Chromecast does not connected. SasstionManager is null.")
                if (sessionManager != null && sessionManager.currentCastSession == null)
                    Log.e(TAG,
                        "Chromecast does not connected. Current session is null. Please make connection")
                return
            }
            _currentVolume = 1.0f
            if(_remoteMediaClient == null) {
                Logger.logD("Cannot continue playing the stream. Remote player is null")
                return
            }
            val playingShow = PlaybackDataStore.getInstance().playedShow
            var startPosition = 0
            // Shows that are not both endless and live start at the position saved in preferences.
            // If media is loaded and the receiver is further along, its position is used instead.
            // For example, saved 30000 ms with the receiver at 45000 gives 45000, and with the
            // receiver at 10000 gives 30000. Endless live shows and a missing show start at 0.
            if (playingShow != null && !(playingShow.isEndless && playingShow.isLive)) {
                startPosition =
                    PreferenceSettings.getInstance().getShowPosition(playingShow.streamUrl)
                if (_remoteMediaClient!!.mediaInfo != null) {
                    try {
                        if (_remoteMediaClient!!.approximateStreamPosition > startPosition) {
                            startPosition = _remoteMediaClient!!.approximateStreamPosition.toInt()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e(TAG, "Could not get position from remote player")
                    }
                }
            }
            // If the receiver is already playing, nothing is reloaded; only the state is set to
            // STARTED.
            if(!isPlaying) {
                startRemotePlaying(playingShow, startPosition, autoPlay)
            }
            else {
                Logger.logD("PLayer is already playing.")
                state = State.STARTED
            }
        } catch (t: Exception) {
            Log.e(TAG, "prepareAsync() error - $t")
        }
    }

    override fun prepareAsync() {
        // The no-argument form always autoplays.
        prepareAsync(true)
    }

    override fun start() {
        if (!castInitialized)
            return
        Log.d(TAG, "start() with State = $_currentState")
        // Play is forwarded only from these states; from PREPARING, IDLE, STOPPED or ERROR the
        // call does nothing.
        val enabledStates = EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE)
        if (enabledStates.contains(_currentState)) {
            _remoteMediaClient!!.play()
            state = State.STARTED
        }
    }

    override fun stop() {
        // Without a connected session or an attached client, only the local state is reset to
        // STOPPED.
        if (!isConnected() || !castInitialized) {
            state = State.STOPPED
            internalLoading = false
            return
        }
        Log.d(TAG, "Cast player wrapper. stop()")
        val enabledStates = EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED,
            State.PAUSED, State.PLAYBACK_COMPLETE, State.PREPARING)
        // The receiver is stopped when the state is in this set or the receiver reports playing.
        // In IDLE or ERROR with nothing playing, the state is left unchanged, but the loading flag
        // is still cleared below.
        if (enabledStates.contains(_currentState) || isPlaying) {
            _remoteMediaClient!!.stop()
            // The status callback is detached after stopping, so later receiver updates no longer
            // change this wrapper's state until the next load attaches it again.
            _remoteMediaClient!!.unregisterCallback(statusCallback)
            Log.d(TAG, "CastPlayerWrapper.stop() with State = $_currentState")
            state = State.STOPPED
        }
        internalLoading = false
    }

    override fun pause() {
        if (!castInitialized)
            return
        // Pause is allowed from STARTED or PAUSED, or whenever the receiver reports playing;
        // otherwise the call does nothing.
        val enabledStates = EnumSet.of(State.STARTED, State.PAUSED)
        if (enabledStates.contains(_currentState) || isPlaying) {
            // Without an active media session there is nothing to pause on the receiver, so the
            // media is loaded again, paused, instead; the state is set to PAUSED either way.
            if (_remoteMediaClient!!.hasMediaSession()) {
                _remoteMediaClient!!.pause()
                internalLoading = false
            } else
                prepareAsync(false)
            Log.d(TAG, "pause pressed")
            state = State.PAUSED
        }
    }

    override fun rewinds(deltaPositionMs: Float): Int {
        return position.toInt()
    }

    /**
     * Stops the receiver only when a client is held and the session is connected, and detaches the
     * callback only while castInitialized is true. In every case the state becomes STOPPED and the
     * last action STOP, so it can be called from session events after the session is gone.
     */
    override fun forcedStop() {
        if(_remoteMediaClient != null && isConnected()) {
            _remoteMediaClient!!.stop()
            if(castInitialized)
                _remoteMediaClient!!.unregisterCallback(statusCallback)
        }
        Log.e(TAG, "Forced stop")
        state = State.STOPPED
        PlaybackServiceHelper.setLastAction(Constants.ACTION_STOP)
    }

    override fun changePlayedUrl(streamUrl: String) {
        val playingShow = PlaybackDataStore.getInstance().playedShow
        // As in prepareAsync, no played show and endless live shows start at 0, others at the saved
        // position.
        val startPosition = if (playingShow == null || playingShow.isEndless && playingShow.isLive) 0 else PreferenceSettings.getInstance().getShowPosition(playingShow.streamUrl)
        changeRemoteUrl(streamUrl, startPosition)
    }

    /**
     * The URL is accepted only in IDLE; in any other state it is ignored and logged, so callers
     * reset first.
     */
    override fun setDataSource(streamUrl: String) {
        if (_currentState === State.IDLE)
            _streamUrl = streamUrl
        else
            Log.d(TAG, "Can't set stream URL while player in state $_currentState")
    }

    override fun seekTo(positionMilliSec: Int) {
        if (!castInitialized)
            return
        // A seek keeps the current play or pause state, and it is silently skipped outside these
        // states.
        val enabledStates = EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE)
        if (enabledStates.contains(_currentState)) {
            val seekOptions = MediaSeekOptions.Builder()
                .setPosition(positionMilliSec.toLong())
                .setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED)
                .build()
            _remoteMediaClient?.seek(seekOptions)
        }
    }

    /**
     * release only logs, so a reset just moves a non-idle wrapper back to IDLE; an idle wrapper is
     * left untouched.
     */
    override fun reset() {
        if (_currentState !== State.IDLE) {
            Log.d(TAG, "reset()")
            release()
            state = State.IDLE
        }
    }

    override fun release() {
        Log.d(TAG, "release()")
    }

    override fun setVolume(volume: Float, influenceSystemVolume: Boolean) {
        if (!castInitialized)
            return
        _remoteMediaClient!!.setStreamVolume(volume.toDouble())
        _currentVolume = volume
    }

    /**
     * Session listener registration follows the state listener: clearing it stops session events,
     * and setting one registers for them again.
     */
    override fun setStateListener(stateListener: StateListener?) {
        super.setStateListener(stateListener)
        if (stateListener == null) {
            if (sessionManager != null)
                sessionManager.removeSessionManagerListener(this)
        } else {
            if (sessionManager != null)
                sessionManager.addSessionManagerListener(this)
        }
    }

    override fun getDataSource(): String {
        return _streamUrl
    }

    override fun getBufferedPosition(): Int {
        // Reports the end of the live seekable range in milliseconds, truncated to Int, or 0 when
        // no client is held.
        return _remoteMediaClient?.approximateLiveSeekableRangeEnd?.toInt() ?: 0
    }

    override fun getVolume(): Float {
        return _currentVolume
    }

    override fun isPlaying(): Boolean {
        // Reports playing only with an attached client, a connected current session and a state
        // other than ERROR. An ERROR state hides whatever the receiver is doing. Each call also
        // logs through isConnected.
        if(castInitialized && isConnected() && _remoteMediaClient != null && sessionManager?.currentCastSession != null && _currentState !== State.ERROR)
            return _remoteMediaClient?.isPlaying == true
        return false
    }

    override fun isBuffering(): Boolean {
        if (castInitialized && isConnected() && _remoteMediaClient != null && sessionManager?.currentCastSession != null && _currentState !== State.ERROR)
            return _remoteMediaClient?.isBuffering == true
        return false
    }

    override fun getDuration(): Int {
        if(!castInitialized)
            return -1
        // The duration, in milliseconds, is read only in these states. It is -1 when
        // uninitialized, in any other state, or when the client throws.
        val enabledStates = EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE)
        return if (enabledStates.contains(_currentState)) {
            try {
                _remoteMediaClient!!.streamDuration.toInt()
            } catch (t: Exception) {
                -1
            }
        } else -1
    }

    override fun getPosition(): Int {
        if(!castInitialized)
            return -1
        val enabledStates = EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE)
        if (enabledStates.contains(_currentState)) {
            //Check if on end of song
            val currentDuration = duration
            // At PLAYBACK_COMPLETE the duration is returned as the position, so progress shows the
            // end. Otherwise the receiver's approximate position is used, and -1 is returned
            // outside the listed states or on an exception.
            if (_currentState === State.PLAYBACK_COMPLETE && currentDuration >= 0) {
                return currentDuration
            }
            try {
                return _remoteMediaClient!!.approximateStreamPosition.toInt()
            } catch (t: Exception) {
            }
        }
        return -1
    }

    override fun setPlayingSpeed(playRate: Float, pitchRate: Float) {
        if(!castInitialized)
            return
        // Only the playback rate is sent; pitchRate is not used.
        _remoteMediaClient!!.setPlaybackRate(playRate.toDouble())
    }

    override fun isSeekEnabled(): Boolean {
        val playingShow = PlaybackDataStore.getInstance().playedShow
        // && binds tighter than ||, so seeking is disabled for no show or for a show that is both
        // endless and live.
        return !(playingShow == null || playingShow.isEndless && playingShow.isLive)
    }

    override fun setInternetLost(isItLost: Boolean) {
    }

    override fun setPosition(position: Int) {
        if(!castInitialized)
            return
        Logger.logD("CastPlayerWrapper: MPS setPosition position: $position player=$_remoteMediaClient _currentState=$_currentState")
        if (_remoteMediaClient != null && EnumSet.of(
                State.PREPARED, State.STARTED,
                State.STOPPED, State.PAUSED,
                State.PLAYBACK_COMPLETE
            ).contains(_currentState)
        ) {
            try {
                // seekTo applies its own state check and returns early when uninitialized.
                seekTo(position)
            } catch (e: Exception) {
                Log.e(TAG, "MPS seekTo exception: $e")
            }
        }
        seekTo(position)
    }

    /**
     * False when there is no session manager or no current session; otherwise it is the session's
     * own connected flag. Each call is logged.
     */
    fun isConnected(): Boolean {
        var result = false
        if (sessionManager != null && sessionManager.currentCastSession != null)
            result = sessionManager.currentCastSession!!.isConnected
        Log.d(TAG, "Is Case Connected = $result")
        return result
    }

    override fun bufferingOnLooseConnection() {
        // Only the inherited internetGone flag changes here; nothing is sent to the receiver.
        internetGone = true
    }

    override fun connectionBack() {
        internetGone = false
    }

    companion object {
        private const val TAG = "CastPlayerWrapper"
    }
}
