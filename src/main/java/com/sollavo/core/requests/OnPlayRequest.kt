package com.sollavo.core.requests

import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.Model
import com.sollavo.core.models.PrerollModel
import org.json.JSONObject

/** Tells the server that the played show starts; its answer may hold a preroll to play first. */
class OnPlayRequest : ModelRequest() {

    /**
     * An answer without a preroll object gives a null model, which the caller takes as no preroll.
     */
    override fun createModel(jsonObject: JSONObject?): Model? =
        jsonObject?.optJSONObject("preroll")?.let { PrerollModel(it) }

    override fun getRequestArguments(): JSONObject {
        // Read at send time; with no played show, show_id and stream_url are left out.
        val show = PlaybackDataStore.getInstance().playedShow
        return JSONObject()
            .put("station_id", SollavoDataStore.getInstance().currentStationId)
            .put("show_id", show?.id)
            .put("stream_url", show?.streamUrl)
    }

    override fun getRequestType(): String = "onPlay"

    override fun copyFresh(): ModelRequest = OnPlayRequest()
}
