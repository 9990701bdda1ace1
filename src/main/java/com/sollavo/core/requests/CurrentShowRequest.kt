package com.sollavo.core.requests

import com.sollavo.core.models.Model
import com.sollavo.core.models.ShowModel
import org.json.JSONObject

/** The show that a station plays now. */
class CurrentShowRequest(private val stationId: String) : ModelRequest() {

    override fun createModel(jsonObject: JSONObject?): Model = ShowModel(jsonObject)

    override fun getRequestArguments(): JSONObject = JSONObject().put("station_id", stationId)

    override fun getRequestType(): String = "currentShow"

    /**
     * The station id is part of the key, so each station's current show is kept apart, e.g.
     * station 42 gives "currentShow42".
     */
    override fun getKey(): String = "currentShow$stationId"

    override fun copyFresh(): ModelRequest = CurrentShowRequest(stationId)
}
