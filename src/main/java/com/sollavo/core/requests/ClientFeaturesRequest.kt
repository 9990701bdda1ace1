package com.sollavo.core.requests

import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.ClientFeaturesModel
import com.sollavo.core.models.Model
import org.json.JSONObject

/**
 * Asks for the client features with no arguments; the answer is kept under the request type.
 */
class ClientFeaturesRequest : ModelRequest() {

    override fun createModel(jsonObject: JSONObject?): Model = ClientFeaturesModel(jsonObject)

    override fun getRequestArguments(): JSONObject = JSONObject()

    override fun getRequestType(): String = SollavoDataStore.CLIENT_FEATURES_KEY

    override fun copyFresh(): ModelRequest = ClientFeaturesRequest()
}
