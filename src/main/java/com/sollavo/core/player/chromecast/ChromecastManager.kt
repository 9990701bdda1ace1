/*
 * Keeps a Chromecast session in step with the app's local playback. chromecastSetup registers a
 * cast-state listener. That listener routes CONNECTING, CONNECTED and NOT_CONNECTED or
 * NO_DEVICES_AVAILABLE to handlers, which share the flags needContinueToPlay, wasConnectedToCast
 * and needPlayerCreation plus the remembered selectedRoute. From these the handlers decide whether
 * to stop the other player, resume the stored show on the receiver, or reselect the last route
 * once the network returns. A repeating timer ends the session when the app is in the background
 * and nothing plays. sessionManager stays null until chromecastSetup succeeds, so the
 * session-dependent methods do nothing before that call.
 */
package com.sollavo.core.player.chromecast

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.player.Constants
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.player.playback.PlayerWrapper
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.SollavoApplication
import com.sollavo.v2.common.PreferenceSettings
import java.util.Timer
import java.util.TimerTask

class ChromecastManager(
    private val context: Context,
    private val connectionHelper: ConnectionListener,
    private val playbackDataStore: PlaybackDataStore,
    private val settings: PreferenceSettings,
    private val callback: ChromecastManagerCallback
) {

    private var castPlayer: CastPlayerWrapper? = null
    /**
     * Computed once at construction: true only when Play services report SUCCESS and the data
     * store enables Chromecast. Every handler returns early when it is false.
     */
    private val isCastApiAvailable: Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS &&
                SollavoDataStore.getInstance().isChromecastEnabled
    /**
     * Set on each CONNECTED event and consumed by getCastPlayer, so the first call after a connect
     * builds a fresh wrapper.
     */
    private var needPlayerCreation = false
    /**
     * Replaced rather than reused on restart, because a cancelled java.util.Timer cannot schedule
     * new tasks.
     */
    private var appVisibilityTimer = Timer()

    private val mediaRouter: MediaRouter = MediaRouter.getInstance(context)
    private var sessionManager: SessionManager? = null

    /**
     * Kept across connection drops so handleDisconnectedState can reselect the same route after a
     * network loss.
     */
    private var wasConnectedToCast = false
    private var selectedRoute: MediaRouter.RouteInfo? = null
    /**
     * Public flag meaning playback should resume on the receiver once a connection is ready. It is
     * cleared only where that resume is actually started or judged unnecessary.
     */
    var needContinueToPlay = false

    private fun checkInternetConnection() = connectionHelper.checkConnection()

    /**
     * Returns null on any exception, so every caller uses safe calls on the result.
     */
    private fun getCastContext() = try {
        CastContext.getSharedInstance(context)
    } catch (e: Exception) {
        null
    }

    private fun handleConnectedState() {
        if (!isCastApiAvailable) {
            Logger.logD("Cast is not available. Cannot handle CONNECTED state")
            return
        }

        needPlayerCreation = true
        wasConnectedToCast = true
        selectedRoute = mediaRouter.selectedRoute
        Logger.logD("ChromecastHelper: CastContext.CastStateListener() - CONNECTED")
        // Decides on the main thread 500 ms after CONNECTED, using isPLaying at that moment. If
        // the receiver already plays, the latest show is restored and the callback notified.
        // Otherwise a pending resume or autoplay starts the stored show, but only while the app is
        // in the foreground. In all other cases the local service is stopped.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                val castPlaying = isPLaying
                Logger.logD("Is cast really playing: $castPlaying")
                if (castPlaying) {
                    needContinueToPlay = false
                    settings.latestShow?.let { playbackDataStore.setPlayedShow(it) }
                    callback.onCastPlayingAfterReconnect()
                } else if ((needContinueToPlay || PlaybackDataStore.getInstance().shouldAutoPlay()) &&
                    !SollavoApplication.isAppBackground()
                ) {
                    // If no show is stored, nothing starts and needContinueToPlay stays true.
                    playbackDataStore.playedShow?.let {
                        needContinueToPlay = false
                        Logger.logD("ChromecastHelper: CastContext.CastStateListener() - Autoplay is ON. Start playing show:" + it.name)
                        PlaybackServiceHelper.play(context, it)
                        playbackDataStore.setPlayedShow(it)
                    }
                } else {
                    PlaybackServiceHelper.stop(context, false)
                }
            },
            500
        )

    }

    private fun handleConnectingState() {
        if (!isCastApiAvailable) {
            Logger.logD("Cast is not available. Cannot handle CONNECTING state")
            return
        }

        Logger.logD("ChromecastHelper: CastContext.CastStateListener() - CONNECTING")
        // Any playback or buffering, local or in the other player, or autoplay means the cast
        // should take over. The other player is stopped, a resume is marked and the preparing
        // state is shown.
        if (callback.isOtherPlaying() ||
            callback.isOtherBuffering() ||
            PlaybackServiceHelper.isBuffering() ||
            PlaybackServiceHelper.isPlaying() || PlaybackDataStore.getInstance()
                .shouldAutoPlay()
        ) {
            callback.onOtherPlayerShouldStop()
            needContinueToPlay = true
            updatePlaybackState(PlayerWrapper.State.PREPARING)
            Logger.logD("ChromecastHelper: CastContext.CastStateListener() - App is playing. Stop playing and set player to buffering state")
        } else {
            // Applies only when offline and the last action was play. It keeps the resume pending,
            // records STOP as the last action and unselects the route.
            if (!checkInternetConnection() &&
                TextUtils.equals(PlaybackServiceHelper.getLastAction(), Constants.ACTION_PLAY)
            ) {
                Logger.logD("ChromecastHelper: CastContext.CastStateListener() - App is not playing, but the last action - ACTION_PLAY and no Internet. Continue preparing")
                needContinueToPlay = true
                updatePlaybackState(PlayerWrapper.State.PREPARING)
                PlaybackServiceHelper.setLastAction(Constants.ACTION_STOP)
                unselectRouter()
            }
        }
    }

    private fun handleDisconnectedState(state: Int) {
        if (!isCastApiAvailable) {
            Logger.logD("Cast is not available. Cannot handle DISCONNECTING/DISCONNECTED states")
            return
        }

        // Acts only after a real connection existed; a disconnect with no prior connection just
        // drops any pending resume.
        if (wasConnectedToCast) {
            val connected = checkInternetConnection()
            Logger.logD("ChromecastHelper: CastContext.CastStateListener() - NO_DEVICES_AVAILABLE || NOT_CONNECTED")
            // Offline with play as the last action keeps the resume pending for connectionBack.
            // Online with a resume pending reselects the route immediately.
            if (!connected && PlaybackServiceHelper.getLastAction() == Constants.ACTION_PLAY) {
                needContinueToPlay = true
            } else if (needContinueToPlay && connected) {
                selectLastConnectedRoute()
            }
            // NOT_CONNECTED while online counts as a manual disconnect and forgets the route, so
            // later reselection falls back to the default route. NO_DEVICES_AVAILABLE keeps the
            // route.
            if (state == CastState.NOT_CONNECTED && connected) {
                Logger.logD("ChromecastHelper: Disconnected from Chromecast manually")
                wasConnectedToCast = false
                selectedRoute = null
            }
            callback.onCastDisconnected()
        } else {
            needContinueToPlay = false
        }
    }

    private fun selectLastConnectedRoute() {
        // Does nothing when the router lists at most one route. Example: the routes are [default,
        // A2], and the stale selectedRoute A shares its id with A2. The contains check fails, the
        // id search finds A2, and A2 is selected.
        if (mediaRouter.routes.size > 1) {
            var routeExisted = false
            if (mediaRouter.routes.contains(selectedRoute)) {
                Logger.logD("ChromecastHelper: Previously selected Chromecast route is valid. Select it")
                mediaRouter.selectRoute(selectedRoute!!)
                routeExisted = true
            } else if (selectedRoute != null) {
                Logger.logD("ChromecastHelper: Previously selected Chromecast route is NOT valid. Search for the same route by id and select it")
                var sameRoute: MediaRouter.RouteInfo? = null
                for (route in mediaRouter.routes) {
                    if (route.id == selectedRoute?.id) {
                        sameRoute = route
                        break
                    }
                }
                sameRoute?.let {
                    mediaRouter.selectRoute(it)
                    routeExisted = true
                }
            }
            if (!routeExisted) {
                Logger.logD("ChromecastHelper: Previously selected Chromecast route not found. Select default route")
                // Falls back to the first route flagged isDefault; if none is flagged, no route is
                // selected.
                for (route in mediaRouter.routes) {
                    if (route.isDefault) {
                        mediaRouter.selectRoute(route)
                        break
                    }
                }
            }
        }
    }

    private fun startAppVisibilityTimer() {
        if (!isCastApiAvailable) {
            Logger.logD("Cast is not available. Cannot handle startAppVisibilityTimer")
            return
        }

        appVisibilityTimer.cancel()
        appVisibilityTimer = Timer()
        // First runs after 5 s, then every 5 s. Once a tick sees the app in the background, the
        // timer cancels itself, and it restarts only on the next chromecastSetup. The session is
        // ended on the main thread only if nothing is playing or buffering at that point.
        appVisibilityTimer.schedule(object : TimerTask() {
            override fun run() {
                if (SollavoApplication.isAppBackground()) {
                    appVisibilityTimer.purge()
                    appVisibilityTimer.cancel()
                    Logger.logD("ChromecastHelper: AppVisibilityTimer AppEnteredBackground")
                    Handler(Looper.getMainLooper()).post {
                        val currentlyPlayingAnything =
                            callback.isOtherPlaying() || callback.isOtherBuffering() ||
                                    PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying()
                        if (!currentlyPlayingAnything && sessionManager != null) {
                            endCurrentSession()
                        }
                    }
                } else {
                    Logger.logD("APPLICATION IS IN THE FOREGROUND")
                }
            }
        }, 5000, 5000)
    }

    private fun unselectRouter() {
        if (isCastApiAvailable) {
            mediaRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED)
        }
    }

    /**
     * getCastPlayer may build a new wrapper here as a side effect; it can also return null.
     */
    private fun updatePlaybackState(state: PlayerWrapper.State) {
        val player = getCastPlayer()
        callback.onCastStateChanged(player, state, null)
    }

    fun activeConnectionExists(): Boolean {
        val castSession: Session? = sessionManager?.currentCastSession
        // False when the API is unavailable, setup has not produced a session manager, or there is
        // no current cast session.
        return isCastApiAvailable && castSession?.isConnected ?: false
    }

    fun chromecastSetup() {
        if (isCastApiAvailable) {
            try {
                startAppVisibilityTimer()
                // The listener is registered only when a session manager was obtained. Any
                // exception during setup resets sessionManager to null, which disables the
                // session-dependent methods.
                sessionManager = getCastContext()?.sessionManager
                sessionManager?.let {
                    getCastContext()?.addCastStateListener { newState ->
                        when (newState) {
                            CastState.NO_DEVICES_AVAILABLE, CastState.NOT_CONNECTED -> {
                                handleDisconnectedState(newState)
                            }
                            CastState.CONNECTING -> {
                                handleConnectingState()
                            }
                            CastState.CONNECTED -> {
                                handleConnectedState()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                sessionManager = null
            }
        }
    }

    fun connectionBack() {
        Logger.logD("Cast manager. Connection back. Need to select previously connected route")
        // Meant for when the network returns: reselects the last route only when a resume is
        // pending.
        if (isCastApiAvailable && needContinueToPlay) {
            selectLastConnectedRoute()
        }
    }

    fun endCurrentSession() {
        if (isCastApiAvailable) {
            if (sessionManager?.currentCastSession != null &&
                sessionManager!!.currentCastSession!!.isConnected
            ) {
                // Passing true asks the receiver to stop casting as well as ending the session.
                sessionManager!!.endCurrentSession(true)
                Logger.logD("ChromecastHelper: CastContext.AppVisibilityListener(). App not playing and sessionManager is not null and connected to Chromecast. End current session")
            }
        }
    }

    fun endSessionInTheBackground() {
        if (SollavoApplication.isAppBackground()) {
            endCurrentSession()
        }
        // Runs whether or not the session ended: if a cast connection had existed, the next
        // getCastPlayer call rebuilds the wrapper.
        needPlayerCreation = wasConnectedToCast
    }


    fun getCastPlayer(): CastPlayerWrapper? {
        // Example: after CONNECTED, the first call creates and caches a wrapper and clears the
        // flag. Later calls return that same instance until the next connect or
        // endSessionInTheBackground sets the flag again.
        return if (sessionManager != null && needPlayerCreation) {
            needPlayerCreation = false
            castPlayer = CastPlayerWrapper(context, sessionManager!!)
            castPlayer
        } else {
            castPlayer
        }
    }

    val isPLaying: Boolean
        get() {
            val connected = activeConnectionExists()
            // Looks the session up again through a fresh CastContext and asks its remote media
            // client. It yields false if any link in that chain is null.
            return connected && getCastContext()?.sessionManager?.currentCastSession?.remoteMediaClient?.isPlaying ?: false
        }

    /**
     * Implemented by the host to report on and control the non-cast player and to receive cast
     * state changes.
     */
    interface ChromecastManagerCallback {
        fun onCastStateChanged(player: PlayerWrapper?, state: PlayerWrapper.State, extra: String?)
        fun onCastDisconnected()
        fun onCastPlayingAfterReconnect()

        fun isOtherPlaying(): Boolean
        fun onOtherPlayerShouldStop()
        fun isOtherBuffering() : Boolean
    }

    companion object {
        private const val TAG = "ChromecastHelper"
    }
}
