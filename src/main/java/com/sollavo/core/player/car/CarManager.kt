package com.sollavo.core.player.car

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.text.TextUtils
import androidx.media.MediaBrowserServiceCompat
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.PostsModel
import com.sollavo.core.player.Constants
import com.sollavo.core.player.mediasession.MediaSessionUtils
import com.sollavo.core.player.playback.PlayerWrapper
import com.sollavo.core.utils.Logger
import com.sollavo.v2.auto.PackageValidator
import com.sollavo.v2.utils.ImageUtils
import com.bralevio.v2.rc.R

/**
 * Android auto manager
 */
class CarManager(private val context: Context,
                 private val mediaSessionUtils: MediaSessionUtils,
                 private val callback: CarManagerListener
) {
    private var mPackageValidator = PackageValidator(context)

    companion object {
        const val TAG = "CarManager"
    }

    private fun fillMediaBrowserResult(result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>, parentMediaId: String) {
        val list = ArrayList<MediaBrowserCompat.MediaItem>()
        val extra = Bundle()
        // The match ignores case, while the check for the empty root in onLoadChildren is exact.
        val isRoot = Constants.MEDIA_ID_ROOT.equals(parentMediaId, ignoreCase = true)
        if (isRoot) {
            for (station in SollavoDataStore.getInstance().stationsInfo) {
                if (station == null)
                    continue
                val genre = station.name
                // A station with no logo id falls back to the bundled station drawable.
                val iconRes =
                        if (!TextUtils.isEmpty(station.logoResourceId))
                            station.logoResourceId
                        else
                            ImageUtils.generateLocalPath(R.drawable.logo_station)
                // Every station item shares the same extras Bundle with the same group title.
                extra.putString(
                        Constants.EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT,
                        "Stations")
                list.add(generateBrowseableMediaItemByGenre(genre, iconRes, station.id, false, extra))
            }
        } else if (parentMediaId.contains("On_Demand")) {
            // The station id is whatever is left of the media id once "On_Demand" is removed, so
            // "abc" + "On_Demand" gives back "abc".
            val station = parentMediaId.replace("On_Demand", "").trim { it <= ' ' }
            val posts = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null", "null", station, false)
            // When posts are not cached yet, the list sent below is empty; the browser is told to
            // reload this id once posts appear.
            if (posts == null) {
                // Poll for the posts in the background and ask the browser to reload once they arrive
                Thread(Runnable {
                    var i = 0
                    while (true) {
                        try {
                            Thread.sleep(1000)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        Logger.logD("CarManager: ON DEMAND: GET POSTS FOR STATION: " + station)
                        val loadedPosts = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null", "null", station, false)
                        if (loadedPosts != null) {
                            Logger.logD("CarManager: POSTS FOR STATION: " + station + " EXISTS. END LOOP")
                            // The listener is called on the main thread even though the polling
                            // runs on a background thread.
                            Handler(Looper.getMainLooper()).post {
                                Logger.logD("CarManager: NOTIFY CHILDREN CHANGED FOR ID: " + parentMediaId)
                                callback.notifyChildren(parentMediaId)
                            }
                            // Leaves the Runnable so the "cannot get posts" log below is written
                            // only when every attempt failed.
                            return@Runnable
                        }
                        // The post-increment lets the loop poll about seven times, one second
                        // apart, before it gives up.
                        if (i++ > 5) {
                            break
                        }
                    }
                    Logger.logD("CarManager: CANNOT GET POSTS FOR STATION: " + station + " END LOOP")
                }).start()
            } else {
                Logger.logD("CarManager: Posts are not empty. Fill the list")
                var i = 0
                for (postModel in posts.posts) {
                    // All items share one Bundle, and these keys are written again with the same
                    // values on every pass.
                    extra.putString("mediaItemStationParent", station)
                    extra.putString(Constants.EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT,
                            "On Demand")
                    val genre = postModel.title
                    val iconRes = postModel.imageUrl
                    list.add(generateBrowseableMediaItemByGenre(genre, iconRes, postModel.index.toString(), true, extra))
                    // At most 501 items are added, because the check runs after the add.
                    if (++i > 500) {
                        Logger.logD("CarManager: Too large list. Limit it with: $i")
                        break
                    }
                }
            }
        } else {
            Logger.logD("Add Live Item")
            // Any parent id that is neither the root nor an on-demand id is taken to be a station
            // id.
            val station = SollavoDataStore.getInstance().stationsInfo[SollavoDataStore.getInstance().getStationIndex(parentMediaId)]
            var iconRes = if (!TextUtils.isEmpty(station.logoResourceId))
                station.logoResourceId
            else
                ImageUtils.generateLocalPath(R.drawable.logo_station)
            var genre = station.id
            extra.putString("mediaItemShow", "LIVE")
            extra.putString("mediaItemStationParent", parentMediaId)
            list.add(generateBrowseableMediaItemByGenre("LIVE", iconRes, genre, true, extra))
            Logger.logD("CAR: ROOT REQUEST POSTS FOR STATION: " + parentMediaId)
            // Passing true here asks for the station's podcasts ahead of time, so that opening "On
            // Demand" later is more likely to find them cached.
            SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null", "null", parentMediaId, true)
            Logger.logD("Add On demand Item")
            iconRes = if (!TextUtils.isEmpty(station.logoResourceId))
                station.logoResourceId
            else
                ImageUtils.generateLocalPath(R.drawable.logo_station)
            genre = station.id
            // The media id is the station id with "On_Demand" appended, which sends the next load
            // of this item down the on-demand branch.
            list.add(generateBrowseableMediaItemByGenre("On Demand", iconRes, genre + "On_Demand", false, Bundle()))
        }
        // The result is always sent before this returns, even when the list is empty because posts
        // are still loading.
        result.sendResult(list)
    }

    /**
     * Generate browseable media item
     * @param genre - title of media item
     * @param logo - image url
     * @param stationId - id of station
     * @param isPlayable - is media item can be played (live or podcast)
     * @param extra - data
     * @return new media item for browsing
     */
    internal fun generateBrowseableMediaItemByGenre(genre: String, logo: String?, stationId: String, isPlayable: Boolean, extra: Bundle): MediaBrowserCompat.MediaItem {
        val imageUri = ImageUtils.generateLocalUri(logo)
        val description = MediaDescriptionCompat
                .Builder()
                .setMediaId(stationId)
                .setExtras(extra)
                .setTitle(genre)
                .setIconUri(imageUri)
                .build()
        // Items are either playable or browsable, never both, so playable items cannot be opened
        // as folders.
        return MediaBrowserCompat.MediaItem(description, if (isPlayable) MediaBrowserCompat.MediaItem.FLAG_PLAYABLE else MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
    }

    /**
     * The session is only given metadata and a paused state here, so nothing is actually played.
     */
    private fun playLastLoadedStation() {
        mediaSessionUtils.callManageMetadata()
        mediaSessionUtils.onStateChanged(PlayerWrapper.State.PAUSED)
        // Setting the flag stops onLoadChildren from running this again on later loads.
        mediaSessionUtils.menegedMetadata = true
    }

    interface CarManagerListener {
        fun notifyChildren(parentId: String)
    }

    /////////////////////////////////////////////////////////////////////////
    // MediaBrowserServiceCompat - Android Auto overrides
    /////////////////////////////////////////////////////////////////////////
    /**
     * @param clientPackageName The package name of the application which is
     * requesting access to browse media.
     * @param clientUid The uid of the application which is requesting access to
     * browse media.
     * @param rootHints An optional bundle of service-specific arguments to send
     * to the media browse service when connecting and retrieving the
     * root for browsing, or null if none. The contents of this
     * bundle may affect the information returned when browsing.
     * @return the root to browse, empty for untrusted callers
     */
    fun onGetRoot(clientPackageName: String,
                  clientUid: Int,
                  rootHints: Bundle?): MediaBrowserServiceCompat.BrowserRoot {
        Logger.logD("$TAG :OnGetRoot: clientPackageName=$clientPackageName; clientUid=$clientUid ; rootHints=$rootHints")

        if (!mPackageValidator.isCallerAllowed(context, clientPackageName, clientUid)) {
            // If the request comes from an untrusted package, return an empty browser root.
            // If you return null, then the media browser will not be able to connect and
            // no further calls will be made to other media browsing methods.
            Logger.logE("$TAG: OnGetRoot: IGNORING request from untrusted package " + clientPackageName)
            // The empty root id lets the browser connect while onLoadChildren returns no children
            // for it.
            return MediaBrowserServiceCompat.BrowserRoot(Constants.MEDIA_ID_EMPTY_ROOT, null)
        }
        val extra = Bundle()
        // This extra tells the browser that the service handles search queries, so onSearch may be
        // called.
        extra.putBoolean(Constants.EXTRA_MEDIA_SEARCH_SUPPORTED, true)
        return MediaBrowserServiceCompat.BrowserRoot(Constants.MEDIA_ID_ROOT, extra)
    }

    /**
     * Sends the children of the given parent to the browser
     * @param parentId
     * @param result
     */
    fun onLoadChildren(parentId: String, result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        Logger.logD("CarManager: OnLoadChildren: parentMediaId=$parentId")
        if (Constants.MEDIA_ID_EMPTY_ROOT == parentId) {
            result.sendResult(ArrayList<MediaBrowserCompat.MediaItem>())
        } else {
            fillMediaBrowserResult(result, parentId)
            // The session metadata is set up once, on the first non-empty load, after the children
            // have been sent.
            if (!mediaSessionUtils.menegedMetadata) {
                playLastLoadedStation()
            }
        }
    }

    /**
     * Method to perform search of podcast
     * @param query - search phrase
     * @param extra - additional data
     * @param result - result of search
     */
    @SuppressLint("StaticFieldLeak")
    fun onSearch(query: String, extra: Bundle?, result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        // Detaching lets the result be sent later from onPostExecute instead of before onSearch
        // returns.
        result.detach()

        // Only searchResult from mediaSessionUtils is used here; the query text and extra are not
        // read.
        val searchResult = mediaSessionUtils.searchResult

        if (searchResult.isNotEmpty()) {
            object : AsyncTask<Void, Void, Boolean>() {
                internal var mediaItems: MutableList<MediaBrowserCompat.MediaItem> = mutableListOf()
                override fun doInBackground(vararg voids: Void): Boolean? {
                    val currentStationId = SollavoDataStore.getInstance().currentStationId
                    val posts = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null", "null", currentStationId, false) ?: return false

                    for (searchItem in searchResult) {
                        // queueId is used as a position in the current station's post list, so it
                        // must be a valid index into that list.
                        val post = posts.posts[searchItem.queueId.toInt()]
                        val extra = Bundle()
                        extra.putString("mediaItemShow", post.show.streamUrl)
                        extra.putString("mediaItemStationParent", currentStationId)
                        extra.putString(Constants.EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT,
                                "Search Results")

                        // The string template turns a null title or icon into the text "null"
                        // rather than passing null along.
                        val genre = "${searchItem.description.title}"
                        val iconRes = "${searchItem.description.iconUri}"
                        mediaItems.add(generateBrowseableMediaItemByGenre(genre, iconRes, searchItem.description.mediaId, true, extra))
                    }
                    return mediaItems.size > 0
                }

                override fun onPostExecute(hasItems: Boolean?) {
                    if (hasItems!!)
                        result.sendResult(mediaItems)
                    else
                        result.sendResult(null)

                    super.onPostExecute(hasItems)
                }
            }.execute()
        } else {
            // With no stored search results, the session goes to the error state and the detached
            // result is sent as null, which the browser takes as a search that failed.
            mediaSessionUtils.onStateChanged(PlayerWrapper.State.ERROR)
            result.sendResult(null)
        }
    }

}
