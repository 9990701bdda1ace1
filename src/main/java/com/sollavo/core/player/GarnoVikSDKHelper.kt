/*
 * Connects the player to the external GarnoVik SDK. The companion builds and initializes the SDK
 * singleton when client features report it available, and each instance method runs that check
 * before passing data. handlePlayedShow sends track name, description, artwork, URL, duration and
 * player identity for a show that is not a live station and whose stream URL matches the player's.
 * logPlayerState records the latest state, and putActivePlayer hands over the ExoPlayer. State
 * lives in the SDK singleton, which the instance caches in garnoVik.
 */
package com.sollavo.core.player

import android.content.Context
import com.garnovik.GarnoVik
import com.garnovik.GarnoVikConfig
import com.garnovik.enums.AudioTrackField
import com.google.android.exoplayer2.ExoPlayer
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.SongModel
import com.sollavo.core.player.playback.PlayerWrapper
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.Utils

/**
 * This is wrapper Audio Monster SDK
 * It uses as Facade for external components to manage Audio Monster SDK, when it needed
 * Information about model provided by Player Wrapper class
 */
class GarnoVikSDKHelper(private val context: Context) {
    companion object {
        const val TAG: String = "AMSDKHelper"

        /**
         * This is helper for GarnoVikSDK wrapper.
         * It creates and initialize Audio Monster SDK (if needed)
         * @param context - external context
         * @return - true - if AM SDK should be used, false otherwise
         */
        fun checkAMSDKAndInitIfNeeded(context: Context): Boolean {
            val clientFeatures = SollavoDataStore.getInstance().clientFeatures
            // Missing client features count as unavailable, so the SDK is neither set up nor used.
            val isAMAvailable = clientFeatures?.isAudioSDKAvailable ?: false

            // Init runs only while no singleton exists. If one already exists it is kept, and true
            // is still returned whenever features allow the SDK.
            if (isAMAvailable && GarnoVik.getInstance() == null) {
                val config = GarnoVikConfig.Builder(clientFeatures!!.audioSdkKey)
                    .setClientId(clientFeatures.clientId)
                    .setApplicationId(clientFeatures.applicationId)
                    .setPackageName(context.packageName)
                    .setApplicationVersion("5.6.5")
                    .build()


                GarnoVik.init(context.applicationContext, config)
                GarnoVik.getInstance().addData(GarnoVik.AppVersion, Utils.getVersionName())
                Logger.logD("$TAG: Init Audio Monster SDK")
            }

            return isAMAvailable
        }
    }

    private var garnoVik: GarnoVik? = GarnoVik.getInstance()
    /**
     * Fills the cache lazily. If the singleton was null at construction, each call retries init
     * until it exists. Returns false as long as features report the SDK unavailable.
     */
    private fun checkAMSDKAndInitIfNeeded(): Boolean {
        if (null == garnoVik) {
            if (checkAMSDKAndInitIfNeeded(context)) {
                garnoVik = GarnoVik.getInstance()
            }
        }

        return null != garnoVik
    }

    fun handlePlayedShow(playerWrapper: PlayerWrapper?) {
        if (!checkAMSDKAndInitIfNeeded()) {
            return
        }

        if (null == playerWrapper) {
            return
        }

        val playedShow = playerWrapper.playedShow ?: return
        val currentGarnoVik = garnoVik ?: return
        val streamUrlFromAMPlayer: String? = playerWrapper._streamUrl

        val playingSongModel: SongModel? = SollavoDataStore.getInstance().playingSongs?.currentSong
        val isLiveShow: Boolean = playedShow.isLive
        // A live station is a live show that is also endless; no track data is sent for it.
        val isLiveStation: Boolean = isLiveShow && playedShow.isEndless
        val streamUrl: String? = playedShow.streamUrl

        // Data is sent only when the player's stream URL equals the show's, so a mismatched or
        // empty session is not reported.
        if (!isLiveStation) {
            if (streamUrlFromAMPlayer.isNullOrEmpty() ||
                streamUrl.isNullOrEmpty() ||
                streamUrlFromAMPlayer != streamUrl
            ) {
                Logger.logD("$TAG:  handlePlayedShow(): AMonster: Stream is not valid. Session is bad")
                return
            }

            Logger.logD("handlePlayedShow(): AMonster: Handle playing show ")
            currentGarnoVik.addData(AudioTrackField.PARENT_ID.key, playedShow.parentTag)
            currentGarnoVik.addData(AudioTrackField.URL.key, streamUrl)
            currentGarnoVik.addData(
                GarnoVik.TrackName,
                DataParser.getTitle(playedShow, playingSongModel, false)
            )
            currentGarnoVik.addData(
                GarnoVik.TrackDesc,
                DataParser.getSubtitle(playedShow, playingSongModel, false)
            )
            currentGarnoVik.addData(
                GarnoVik.TrackArtwork,
                DataParser.getImageURL(playedShow, playingSongModel)
            )
            currentGarnoVik.addData(GarnoVik.AppVersion, Utils.getVersionName())
            // Integer division by 1000 drops the remainder, so 95500 is sent as "95".
            currentGarnoVik.addData("streamDuration", "" + playerWrapper.duration / 1000)
            currentGarnoVik.addData("playerInstance", playerWrapper.toString())
        } else {
            Logger.logD("$TAG: handlePlayedShow(): AMonster: Playing Show is live. Skip updating the data ")
        }
    }


    /**
     * Log in Audio Monster SDK the state of player wrapper
     * @param newState - state for Playback music
     */
    fun logPlayerState(newState: PlayerWrapper.State) {
        if (!checkAMSDKAndInitIfNeeded()) {
            return
        }

        garnoVik?.addData("LastPlayerState", newState.name)
    }

    /***
     * Passes the reference on the created player to Audio Monster SDK.
     */
    fun putActivePlayer(player: ExoPlayer) {
        if (!checkAMSDKAndInitIfNeeded()) {
            return
        }
        // The check above returned true only if the cached singleton is non-null, so getInstance()
        // here refers to an initialized SDK.
        GarnoVik.getInstance().initPlayer(player)
    }
}
