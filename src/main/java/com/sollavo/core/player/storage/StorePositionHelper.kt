/*
 * Saves and restores the playback position of the current show in PreferenceSettings, and picks
 * one of two modes on each call from the client feature flag. In on-demand-only mode it keeps a
 * single last-played record (PodcastOnlyModel). Otherwise it stores positions keyed by stream URL
 * or by the local download URI. startListener sets currentStreamUrl and schedules
 * saveLatestPlayedStation every 5000 ms on the main thread, until cancelListener stops it.
 * storedPosition reads the value back for whichever mode applies.
 */
package com.sollavo.core.player.storage

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.ShowsDownloadManager
import com.sollavo.core.models.PodcastOnlyModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.player.playback.PlaybackService
import com.sollavo.core.player.playback.PlayerHelper
import com.sollavo.core.utils.Logger
import com.sollavo.v2.common.PreferenceSettings

import java.util.Timer
import java.util.TimerTask

import org.json.JSONException

class StorePositionHelper(
	private val context: Context,
	private val playerHelper: PlayerHelper,
	private val settings: PreferenceSettings,
	private val playbackDataStore: PlaybackDataStore
) {
	companion object {
		const val TAG = "StorePositionHelper"
	}

	private var show: ShowModel? = null

	private var timer = Timer()
	private var isListening = false

	/**
	 * This is the key that positions are saved under. In on-demand-only mode, storedPosition
	 * treats an empty value as matching any stored show.
	 */
	var currentStreamUrl = ""

	/**
	 * Any scheme other than http or https counts as local, including the null scheme of a bare
	 * path, e.g. "/sdcard/a.mp3" gives true.
	 */
	private fun isLocalFileStream(stream: String): Boolean {
		val scheme = Uri.parse(stream).scheme
		return scheme != "http" && scheme != "https"
	}

	/**
	 * This is read on every access, so the mode can change between calls. If the data store
	 * throws, it falls back to the URL-keyed mode.
	 */
	private val isOnDemandOnly: Boolean
		get() = try {
			SollavoDataStore.getInstance().clientFeatures.isOnDemandOnly
		} catch (e: Exception) {
			false
		}

	private fun savePosition(stream: String?, position: Int, duration: Int) {
		settings.saveShowPosition(stream, position, duration)
	}

	/**
	 * Calling it again while not listening does nothing. The cancelled timer is not recreated
	 * here; startListener makes a fresh one.
	 */
	fun cancelListener() {
		if (isListening) {
			timer.purge()
			timer.cancel()
			isListening = false
		}
	}

	/**
	 * In on-demand-only mode it returns the stored position only when the record's stream URL
	 * matches currentStreamUrl or that URL is empty, and 0 otherwise. With no played show it also
	 * returns 0.
	 */
	val storedPosition: Int
		get() {
			if (isOnDemandOnly) {
				val podcastOnlyWrapper = settings.lastPlayedShow
				if (podcastOnlyWrapper?.playedShow != null) {
					val show = podcastOnlyWrapper.playedShow
					return if (TextUtils.equals(show.streamUrl, currentStreamUrl) || TextUtils.isEmpty(
							currentStreamUrl
						)
					) {
						podcastOnlyWrapper.playedPosition
					} else 0
				}
			} else {
				val playedShow = playbackDataStore.playedShow
				if (playedShow != null) {
					// Live endless shows skip the lookup and fall through to the final return of
					// 0.
					val isEndless = playedShow.isLive && playedShow.isEndless
					val manager = ShowsDownloadManager.getInstance(context)
					// Only a downloaded show switches the lookup key to the local URI; any
					// other status reads the position under the stream URL.
					val isDownloaded = manager.getStatus(playedShow) == ShowsDownloadManager.STATUS_DOWNLOADED

					if (!isEndless)
						return if (!isDownloaded) {
							settings.getShowPosition(playedShow.streamUrl)
						} else {
							settings.getShowPosition(manager.getLocalURI(playedShow))
						}
				}
			}
			return 0
		}

	/**
	 * This overwrites the last-played record with the given show at position 0, not finished,
	 * stamped with the current time. Outside on-demand-only mode it does nothing.
	 */
	fun refreshOnDemandOnlyShow(playedShow: ShowModel?) {
		if (isOnDemandOnly) {
			try {
				val wrapper = PodcastOnlyModel(0, playedShow, System.currentTimeMillis(), false)
				settings.saveShow(wrapper)
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}

	fun saveLatestPlayedStation() {
		saveLatestPlayedStation(playerHelper.getPosition())
	}

	/**
	 * Only JSONException is caught here, so other exceptions from the settings reach the caller.
	 */
	fun setLatestPlayedShow(position: Int, show: ShowModel?, date: Long, finished: Boolean) {
		if (show == null) {
			return
		}
		try {
			val lastPlayedShow = settings.lastPlayedShow
			val podcastOnlyWrapper = if (lastPlayedShow?.playedShow != null) {
				val playedShow = lastPlayedShow.playedShow
				//same show as the last played one: keep the position
				if (TextUtils.equals(playedShow.streamUrl, show.streamUrl)) {
					PodcastOnlyModel(position, show, date, finished)
				} else {
					//another show: start from the beginning
					PodcastOnlyModel(0, show, date, finished)
				}
			} else {
				PodcastOnlyModel(0, show, date, finished)
			}
			settings.saveShow(podcastOnlyWrapper)
		} catch (e: JSONException) {
			e.printStackTrace()
		}
	}

	/**
	 * The call is ignored while already listening, even for a different stream, so call
	 * cancelListener first to switch. With no played show or an empty stream, it cancels any
	 * running listener instead.
	 */
	fun startListener(stream: String?) {
		if (isListening) {
			Logger.logD("Position listener is already listening. Skip ne setup")
			return
		}
		val tt = object : TimerTask() {
			override fun run() {
				// The TimerTask runs on the timer's own thread, so the save is posted to the main
				// looper and runs on the main thread.
				Handler(Looper.getMainLooper()).post {
					Logger.logD("Trying to store last played position...")
					saveLatestPlayedStation()
				}
			}
		}
		if (playerHelper.playedShow() != null && !stream.isNullOrEmpty()) {
			currentStreamUrl = stream
			isListening = true
			// A cancelled Timer cannot be scheduled again, so a new one is created for each start;
			// the one it replaces, such as the one made at construction, is cancelled.
			timer.cancel()
			timer = Timer()
			timer.schedule(tt, 5000, 5000)
		} else {
			cancelListener()
		}
	}


	/**
	 * The show field is refreshed before the forced-stop check. A negative position or a duration
	 * of 0 or less stores nothing.
	 */
	fun saveLatestPlayedStation(position: Int) {
		show = playerHelper.playedShow()
		if (playerHelper.isForcedStop) {
			Logger.logD("StorePositionHelper: No need to store position. Player was stopped forcibly")
			return
		}
		val duration = playerHelper.getDuration()
		when {
			position < 0 || duration <= 0 -> {
				Logger.logD("StorePositionHelper: Cannot store position. Nothing was played")
			}
			else -> {
				// Less than 1000 before the end counts as finished. For example, duration 60000
				// and position 59200 leave 800, so the show is finished.
				val isFinished = duration - position < 1000
				if (isOnDemandOnly) {
					// The record is written only while PlaybackService.shouldReload is set. In
					// either case, the URL-keyed branch below is skipped.
					if (PlaybackService.shouldReload) {
						setLatestPlayedShow(position, playbackDataStore.playedShow, System.currentTimeMillis(), isFinished)
					}
					return
				}

				// Without a stream URL from startListener there is no key, so nothing is saved.
				if (currentStreamUrl.isNotEmpty()) {
					if (!isFinished) {
						Logger.logD("StorePositionHelper: Show is not finished. Store the last played position. ")
						if (show != null) {
							val localPath = ShowsDownloadManager.getInstance(context).getLocalURI(show!!)
							// With no download, a local-scheme currentStreamUrl is saved under the
							// show's stream URL, and a remote one is saved under itself.
							if (localPath.isNullOrEmpty()) {
								if (isLocalFileStream(currentStreamUrl)) {
									savePosition(show?.streamUrl, position, duration)
								} else {
									savePosition(currentStreamUrl, position, duration)
								}
							} else {
								// When the local file is playing, the position is also saved under
								// the show's stream URL, so it can be read back by either key; if
								// both are the same, it is written once.
								if (localPath == currentStreamUrl) {
									savePosition(currentStreamUrl, position, duration)
									if (currentStreamUrl != show?.streamUrl) {
										savePosition(show?.streamUrl, position, duration)
									}
								} else {
									savePosition(currentStreamUrl, position, duration)
									savePosition(localPath, position, duration)
								}
							}
						} else {
							savePosition(currentStreamUrl, position, duration)
						}
					} else {
						// A finished show drops its position and is flagged finished, keyed by
						// currentStreamUrl only.
						settings.removeShowPosition(currentStreamUrl)
						Logger.logD("StorePositionHelper: Remove show position because show is finished. Set show finished flag")
						settings.setShowFinished(currentStreamUrl, true)
					}
				}
			}
		}

	}
}
