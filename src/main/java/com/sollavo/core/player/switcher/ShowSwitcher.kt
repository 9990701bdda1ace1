package com.sollavo.core.player.switcher

import android.text.TextUtils

import com.sollavo.core.clients.FavoritesManager
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.RegistrationManager
import com.sollavo.core.models.ClientFeaturesModel
import com.sollavo.core.models.PostModel
import com.sollavo.core.models.PostsModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.ShowsModel
import com.sollavo.core.player.Constants
import com.sollavo.core.player.playback.PlayerWrapper
import com.sollavo.core.utils.DateHelper
import com.sollavo.core.utils.Logger
import com.sollavo.v2.common.PreferenceSettings

import java.util.ArrayList

import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * This class switches on the next or previous media content.
 * It tries to obtain the next or previous show from a list of shows, a list of podcast posts
 * or the favorite shows, depending on the switch type in the settings.
 */

class ShowSwitcher(
    private val manager: RegistrationManager,
    private val clientFeatures: ClientFeaturesModel?,
    private val settings: PreferenceSettings,
    private val favoritesManager: FavoritesManager = FavoritesManager.getInstance(),
    playbackDataStore: PlaybackDataStore = PlaybackDataStore.getInstance(),
    private val sollavoDataStore: SollavoDataStore = SollavoDataStore.getInstance(),
) {
    companion object {
        private const val TAG = "ShowSwitcher"
    }

    private var job: Job? = null

    /**
     * These flows have no replay, so a value emitted while nobody is collecting is dropped.
     */
    private val _showFlow = MutableSharedFlow<ShowModel>()
    val showFlow: SharedFlow<ShowModel> = _showFlow

    private val _stateFlow = MutableSharedFlow<PlayerWrapper.State>()
    val stateFlow: SharedFlow<PlayerWrapper.State> = _stateFlow

    private val _positionFlow = MutableSharedFlow<Int>()
    val positionFlow: SharedFlow<Int> = _positionFlow

    /**
     * Check whether user is registered and subscribed or not
     */

    private fun canListenPremium(): Boolean {
        return isSubscribed() && isRegistered()
    }

    /**
     * Try to get a show from Favourites content
     */

    private fun getNextPlayFavorites(action: String): ShowModel? {
        return getShow(action, favoritesManager.likedShows.toMutableList())
    }

    /**
     * Try to get a show from [ShowModel] or [PostModel]
     */

    private suspend fun getNextPlayModel(action: String, source: String): ShowModel? {
        return getNextPrevShow(action, source)
    }

    /**
     * Try to get a show from [PostsModel]
     */

    private suspend fun getNextPlayPost(action: String, source: String): ShowModel? {
        var posts: PostsModel? = sollavoDataStore.getPosts(PostsModel.Type.PODCASTS, source, false)

        if (posts?.posts.isNullOrEmpty()) {
            // suspendCoroutine cannot be cancelled, so this waits until the listener resumes it,
            // even after cancel().
            posts = suspendCoroutine {
                val listener = PodcastPostsListener(it)
                val listenerId = "PODCAST_POSTS_NOTIFICATION" + source + null
                sollavoDataStore.registerListeners(listener, listenerId)
            }
        }

        return posts?.let { getPost(action, it.posts.toMutableList()) }
    }

    /**
     * Try to get a show from [ShowsModel]
     */

    private suspend fun getNextPlayShow(action: String, source: String): ShowModel? {
        var shows: ShowsModel? = sollavoDataStore.getShows(false, source)

        if (shows?.allShows.isNullOrEmpty()) {
            // suspendCoroutine cannot be cancelled, so this waits until the listener resumes it,
            // even after cancel().
            shows = suspendCoroutine {
                val listener = ShowsListener(it)
                val listenerId = "SHOWS_NOTIFICATION" + source
                sollavoDataStore.registerListeners(listener, listenerId)
            }
        }

        return shows?.let {
            // Copying into a new list keeps the sort and reverse away from the list held by the
            // data store.
            val list = ArrayList<ShowModel>()
            list.addAll(it.allShows)
            sortList(list)

            // The list is sorted oldest first, and this flag flips it to newest first before the
            // neighbour is picked.
            if (clientFeatures?.isReversed == true) {
                list.reverse()
            }
            getShow(action, list)
        }
    }

    private suspend fun getNextPrevShow(action: String, source: String): ShowModel? {
        return when (settings.switchType) {
            SwitchType.SHOWS -> {
                Logger.logE("${TAG}Try to get show from type SHOW")
                getNextPlayShow(action, source)
            }
            SwitchType.PODCASTS -> {
                Logger.logE("${TAG}Try to get show from type PODCASTS")
                getNextPlayPost(action, source)
            }
            SwitchType.FAVORITES -> {
                Logger.logE("${TAG}Try to get show from type FAVORITES")
                getNextPlayFavorites(action)
            }
            else -> {
                Logger.logE("${TAG}Try to get show from type SHOW")
                getNextPlayShow(action, source)
            }
        }
    }

    /**
     * Get a show from the on demand library of the application
     * @return ShowModel or null if could not
     */

    private fun getPost(action: String, postsModel: List<PostModel>): ShowModel? {
        var model: ShowModel? = null

        if (postsModel.isNotEmpty()) {
            var indexPlayed = -1
            val playedShow = PlaybackDataStore.getInstance().playedShow

            for (i in 0 until postsModel.size) {
                val show = postsModel[i].show

                if (show != null && playedShow != null && show.streamUrl != null
                    && playedShow.streamUrl != null
                ) {
                    if (show.streamUrl == playedShow.streamUrl) {
                        indexPlayed = i
                        break
                    }

                    // A post whose URL begins with the played URL also counts as the played one.
                    if (show.streamUrl.startsWith(playedShow.streamUrl)) {
                        indexPlayed = i
                        break
                    }
                }
            }

            var selectedModel: PostModel? = null

            // Premium posts are skipped while the user can't listen to them
            if (action == Constants.ACTION_SKIP_TO_NEXT) {
                // If the played item was not found the index is still -1, so "next" starts at the
                // first post and "previous" finds nothing.
                indexPlayed++

                while (indexPlayed < postsModel.size) {
                    selectedModel = postsModel[indexPlayed]
                    model = selectedModel.show

                    // Premium posts are passed over, one by one, until a playable post or the end
                    // of the list is reached.
                    if (model.isPremium && !canListenPremium()) {
                        Logger.logE("SHOWSWITCHER: Next selected show is premium. Check next")
                        model = null
                        indexPlayed++
                    } else {
                        Logger.logE("SHOWSWITCHER: Selected next show from on demand ${model.name}")
                        // Only the post that is actually selected is written to the recent list.
                        PreferenceSettings.getInstance().writePostToRecentList(selectedModel)
                        break
                    }
                }
            } else {
                indexPlayed--

                while (indexPlayed >= 0) {
                    selectedModel = postsModel[indexPlayed]
                    model = selectedModel.show

                    if (model.isPremium && !canListenPremium()) {
                        Logger.logE("SHOWSWITCHER: Previous selected show is premium. Check previous")
                        model = null
                        indexPlayed--
                    } else {
                        Logger.logE("SHOWSWITCHER: Selected previous show from on demand ${model.name}")
                        PreferenceSettings.getInstance().writePostToRecentList(selectedModel)
                        break
                    }
                }
            }
        }

        return model
    }

    /**
     * Get a show from the list of shows of the application
     * @return ShowModel or null if could not
     */

    private fun getShow(action: String, showsModel: List<ShowModel>): ShowModel? {
        var model: ShowModel? = null

        if (showsModel.isNotEmpty()) {
            var indexPlayed = -1
            // Unlike getPost, only an exact stream URL match marks the played show here.
            val playedShow = PlaybackDataStore.getInstance().playedShow

            for (i in 0 until showsModel.size) {
                val showModel = showsModel[i]

                if (playedShow != null && showModel.streamUrl != null && playedShow.streamUrl != null) {
                    if (showModel.streamUrl == playedShow.streamUrl) {
                        model = showModel
                        indexPlayed = i
                        break
                    }
                }
            }

            if (action == Constants.ACTION_SKIP_TO_NEXT) {
                // An unknown played show leaves the index at -1, so "next" gives the first show.
                indexPlayed++

                if (indexPlayed < showsModel.size) {
                    model = showsModel[indexPlayed]
                    Logger.logE("INFOLOG: Selected next show from listen again ${model.name}")
                } else {
                    // Past the end of the list there is no next show, so null is returned.
                    model = null
                }
            } else {
                indexPlayed--

                if (indexPlayed >= 0) {
                    model = showsModel[indexPlayed]
                }
            }
        }

        return model
    }

    /**
     * Check if user is registered or not
     */

    private fun isRegistered(): Boolean {
        // Outside personalized mode registration is not required and this is always true.
        return clientFeatures?.isPersonalizedMode != true || manager.isRegistered
    }

    /**
     * Check if user is subscribed or not
     */

    private fun isSubscribed(): Boolean {
        val subsToken = settings.subsToken
        // An empty token, or one starting with the "not subscribed" text, means no subscription.
        return !(TextUtils.isEmpty(subsToken) || subsToken.startsWith("You are not subscribed yet"))
    }

    /**
     * Check if the player should start playing from the start or not
     * If the position more than 10 seconds play from the begin.
     */

    private fun shouldPlayFromStart(action: String, currentPosition: Int): Boolean {
        // Restart instead of switching only for "previous" past 10 seconds: at 12_000 ms the track
        // restarts from 0, at 8_000 ms the previous item is requested.
        return action == Constants.ACTION_SKIP_TO_PREVIOUS && currentPosition > 10_000
    }

    /**
     * Sort a list of shows from older to newer
     */

    private fun sortList(list: MutableList<ShowModel>) {
        if (list.isNotEmpty()) {
            Logger.logD("${TAG}sortList(). Start sorting the list")

            list.sortWith { showOne, showTwo ->
                val one = showOne.startTime
                val two = showTwo.startTime

                // Shows without a start time sort before all others.
                if (one == null && two == null) {
                    0
                } else if (one == null) {
                    -1
                } else if (two == null) {
                    1
                } else {
                    try {
                        val calOne = DateHelper.iso8601.getCalendar(one)
                        val calTwo = DateHelper.iso8601.getCalendar(two)
                        calOne.compareTo(calTwo)
                    } catch (e: Exception) {
                        Logger.logE("$TAG: comparator failed")
                        one.compareTo(two)
                    }
                }
            }
        } else {
            Logger.logD("${TAG}sortList(). List is empty. Cannot continue")
        }
    }

    private fun typeToString(type: SwitchType): String {
        return when (type) {
            SwitchType.SHOWS -> "SHOWS"
            SwitchType.PODCASTS -> "PODCASTS"
            SwitchType.FAVORITES -> "FAVORITES"
        }
    }

    fun cancel() {
        job?.cancel()
        job = null
    }

    fun requestShow(
        scope: CoroutineScope,
        action: String,
        source: String,
        state: PlayerWrapper.State,
        currentPosition: Int,
    ) {
        // Only the latest launched job is kept, so cancel() reaches just that one.
        job = scope.launch {
            if (shouldPlayFromStart(action, currentPosition)) {
                _positionFlow.emit(0)
            } else {
                val show = getNextPlayModel(action, source)
                if (show == null) {
                    Logger.logE("${TAG}Could not get show from type ${typeToString(settings.switchType)}")
                    // When nothing can be selected, the caller's own state is emitted back rather
                    // than a show.
                    _stateFlow.emit(state)
                } else {
                    _showFlow.emit(show)
                }
            }
        }
    }
}
