package com.sollavo.core.player.playback

import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.Model
import com.sollavo.core.models.PostsModel
import com.sollavo.core.models.PrerollModel
import com.sollavo.core.player.switcher.SwitchType
import com.sollavo.core.requests.DataRequest
import com.sollavo.core.requests.ModelRequest
import com.sollavo.core.requests.OnPlayRequest
import com.sollavo.v2.common.PreferenceSettings
import org.json.JSONObject

/** The player's requests to the server: a show starts, a show ends, and the content that next and previous need. */
class PlaybackRequestManager(private val settings: PreferenceSettings, private val dataStore: SollavoDataStore) {

    /**
     * Sends the on-play request. While [waitingForRequest], the answer's preroll goes to [onResult] (null when
     * there is none, when the request fails, or when the player is only taking up a paused show); otherwise
     * [onResult] runs at once with null.
     */
    fun sendOnPlayRequest(waitingForRequest: Boolean, isPaused: Boolean = false, onResult: (PrerollModel?) -> Unit) {
        // Without waiting, the request is still sent so the server learns the show started, but
        // nobody listens for its answer.
        if (!waitingForRequest) {
            OnPlayRequest().send()
            onResult(null)
            return
        }
        OnPlayRequest().send(object : ModelRequest.ResponseHandler {
            // A paused show that is taken up again gets no preroll even if the server sends one;
            // an answer that is not a PrerollModel counts as none.
            override fun onSuccess(request: ModelRequest, model: Model?) = onResult(if (isPaused) null else model as? PrerollModel)

            override fun onFailure(request: ModelRequest, error: Throwable, response: String?) = onResult(null)
        })
    }

    /** The lists that next and previous move through are loaded ahead, as the switch type says. */
    fun requestContentIfNeeded() {
        // FAVORITES, and any switch type without a branch here, loads nothing ahead.
        when (settings.switchType) {
            SwitchType.SHOWS -> dataStore.getShows(false, "")
            SwitchType.PODCASTS -> dataStore.getPosts(PostsModel.Type.PODCASTS, "", false)
            else -> Unit
        }
    }

    /** Tells the server that the played show ended, with the player's message and whether by an error. */
    fun sendOnEndRequest(extra: String?, isError: Boolean) {
        // Read when the request is built. With no played show, the show_id and stream_url keys are
        // left out, because org.json drops null values; a null extra is left out the same way.
        val show = PlaybackDataStore.getInstance().playedShow
        val arguments = JSONObject()
            .put("station_id", dataStore.currentStationId)
            .put("show_id", show?.id)
            .put("stream_url", show?.streamUrl)
            .put("extra", extra)
            .put("is_error", isError)
        // Type and key are both "onEnd"; the answer becomes a plain Model and nothing waits for
        // it.
        DataRequest("onEnd", "onEnd", arguments) { Model(it) }.send()
    }
}
