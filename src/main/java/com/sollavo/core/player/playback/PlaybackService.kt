/*
 * Runs media playback as an Android media browser service that is also its own lifecycle owner,
 * car listener and action listener, and it passes itself three times to a lazily built
 * PlaybackManager that does the real work. Each lifecycle callback is reported to a
 * ServiceLifecycleDispatcher before the matching super call. The lifecycle's coroutine scope is
 * handed to the manager on create and destroy. Start commands go to the manager's action handler,
 * and browse, search and state queries are passed straight through. The companion exposes the live
 * instance.
 */
package com.sollavo.core.player.playback

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaBrowserCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ServiceLifecycleDispatcher
import androidx.lifecycle.coroutineScope
import androidx.media.MediaBrowserServiceCompat
import com.sollavo.core.player.car.CarManager
import com.sollavo.core.player.listeners.ActionHandlerListener
import com.sollavo.core.utils.Logger
import kotlin.jvm.JvmOverloads

class PlaybackService : MediaBrowserServiceCompat(),
    CarManager.CarManagerListener, ActionHandlerListener, LifecycleOwner {

    val playingPreroll: Boolean
        get() = playbackManager.isPlayingPreroll()

    private val mDispatcher = ServiceLifecycleDispatcher(this)
    /**
     * The manager is built on first use. During onCreate that first use is the start call, and the
     * service itself fills all three constructor arguments.
     */
    private val playbackManager by lazy { PlaybackManager(this, this, this) }

    override fun getLifecycle(): Lifecycle {
        return mDispatcher.lifecycle
    }

    private fun startForegroundInternal(notificationID: Int, notification: Notification) {
        Logger.logD("$TAG: Trying to start service foreground with notification")
        // The three-argument startForeground and FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK exist only
        // from Android Q (API 29), so older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(notificationID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(notificationID, notification)
        }
    }

    fun canSeek(): Boolean {
        return playbackManager.isSeekable()
    }
    fun getBufferedPosition(): Int {
        return playbackManager.getBufferedPosition()
    }
    fun getDuration(): Int {
        return playbackManager.getPlaybackDuration()
    }
    fun getPlaybackState(): PlaybackState {
        return playbackManager.getPlaybackState()
    }
    fun getPlayerType(): PlayerType {
        return playbackManager.getPlayerType()
    }

    fun getPosition(): Int {
        return playbackManager.getPlayedPosition()
    }
    fun getShouldStopFlag(): Boolean {
        return playbackManager.getShouldStop()
    }
    fun isPaused(): Boolean {
        return playbackManager.isPaused()
    }

    fun isPlaying(): Boolean {
        return playbackManager.isPlaying()
    }

    override fun notifyChildren(parentId: String) {
        notifyChildrenChanged(parentId)
    }

    override fun onBind(intent: Intent): IBinder? {
        // The dispatcher is told about binding before the superclass runs, the same order used in
        // onCreate, onStart and onDestroy.
        mDispatcher.onServicePreSuperOnBind()
        Logger.logD("$TAG: Playback service onBind has been called")
        // If the manager rejects the intent, binding is refused with null. Otherwise the media
        // browser binder from the superclass is returned.
        return if (playbackManager.onBindService(intent))
            super.onBind(intent)
        else
            null
    }

    override fun onCreate() {
        mDispatcher.onServicePreSuperOnCreate()
        super.onCreate()
        Logger.logD("$TAG: onCreate")
        // Set before start, so anything the manager reaches during start can already find the
        // service through instance.
        instance = this
        // The returned session token links the browser service to the manager's session. The
        // lifecycle scope is cancelled once the lifecycle reaches destroyed.
        sessionToken = playbackManager.start(lifecycle.coroutineScope)
    }

    override fun onDestroy() {
        mDispatcher.onServicePreSuperOnDestroy()
        Logger.logD("$TAG: Playback service onDestroy. Call stop()")
        // Stop receives the same lifecycle scope that start was given in onCreate.
        playbackManager.stop(lifecycle.coroutineScope)
        // Callers that find the service through instance find no destroyed one.
        instance = null
        super.onDestroy()
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot {
        val root = playbackManager.onGetRoot(clientPackageName, clientUid, rootHints)
        Logger.logD("Car root: $root")
        return root
    }

    public override fun getPackageName(): String {
        return super.getPackageName()
    }
    public override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        Logger.logD(TAG + ": OnLoadChildren: parentMediaId=" + parentId)
        playbackManager.onLoadChildren(parentId, result)
    }

    @SuppressLint("StaticFieldLeak")
    override fun onSearch(query: String, extras: Bundle, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        playbackManager.onSearch(query, extras, result)
    }

    @Deprecated("Deprecated in Java")
    override fun onStart(intent: Intent?, startId: Int) {
        mDispatcher.onServicePreSuperOnStart()
        super.onStart(intent, startId)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.logD("$TAG: onStartCommand has been called for service ID: $startId")
        mDispatcher.onServicePreSuperOnStart()
        // A false result means the manager did not take up the intent. The service then tries to
        // stop itself, which onStopForeground skips while playback is running.
        if (!playbackManager.handleAction(intent, startId)) {
            onStopForeground(startId)
        }
        // START_STICKY lets the system recreate the service after it is killed, possibly with a
        // null intent, so handleAction must accept null.
        return START_STICKY
    }

    override fun onStartForeground(notificationID: Int, notification: Notification) {
        startForegroundInternal(notificationID, notification)
    }

    override fun onStopForeground(startId: Int) {
        // Active playback keeps the service alive. stopSelf(startId) stops only if startId matches
        // the latest start request, while an id of zero or less stops unconditionally.
        if (!isPlaying()) {
            Logger.logD("$TAG: Stop self")
            if (startId > 0) {
                stopSelf(startId)
            } else {
                stopSelf()
            }
        }
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        Logger.logD("$TAG: onTaskRemoved")
        playbackManager.handleOnTaskRemoved()
    }

    override fun onUnbind(intent: Intent): Boolean {
        Logger.logD("$TAG: onUnbind")
        return super.onUnbind(intent)
    }

    fun rewindsPlayback(speed: Float) {
        playbackManager.rewindsPlayback(speed)
    }

    fun setForcedStop(isStop: Boolean) {
        playbackManager.forceStop(isStop)
    }

    fun setPlayerSpeed(speed: Float, pitch: Float) {
        playbackManager.setPlayingSpeed(speed, pitch)
    }

    fun setPosition(position: Int) {
        playbackManager.setPlayerPosition(position)
    }

    @JvmOverloads
    fun saveLatestPlayedStation(position: Int? = getPosition()) {
        // The default takes the played position at call time. An explicit null throws
        // NullPointerException at the !! operator.
        playbackManager.saveLatestPlayedStation(position!!)
    }

    companion object {
        private val TAG = PlaybackService::class.java.simpleName

        @JvmStatic
        var instance: PlaybackService? = null
            private set

        @JvmStatic
        var shouldReload: Boolean = true
    }
}
