package com.sollavo.core.requests

import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.FeedModel
import com.sollavo.core.models.Model
import org.json.JSONObject

/**
 * Asks for the feed with empty arguments; the answer is kept under FEED_KEY, the request type.
 */
class FeedRequest : ModelRequest() {

    override fun createModel(jsonObject: JSONObject?): Model = FeedModel(jsonObject)

    override fun getRequestArguments(): JSONObject = JSONObject()

    override fun getRequestType(): String = SollavoDataStore.FEED_KEY

    override fun copyFresh(): ModelRequest = FeedRequest()
}
