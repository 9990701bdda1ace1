/*
 * Builds a "cancelSubscription" request whose only argument is the stored subscription token; the
 * response produces no model, and copyFresh returns a new blank request.
 */
package com.sollavo.core.requests.subscription

import com.sollavo.core.models.Model
import com.sollavo.core.requests.ModelRequest
import com.sollavo.core.utils.Logger
import com.sollavo.v2.common.PreferenceSettings
import org.json.JSONObject

class CancelSubscriptionRequest : ModelRequest() {
    override fun createModel(jsonObject: JSONObject?): Model? = null

    override fun getRequestArguments(): JSONObject {
        val jsonObject = JSONObject()
        // If reading or adding the token throws, the error is logged and an empty argument object
        // is still returned.
        try {
            jsonObject.put("token", PreferenceSettings.getInstance().subsToken)
        } catch (e: Exception) {
            Logger.logE("CancelSubs: Could not get arguments", e)
        }
        return jsonObject
    }

    override fun getRequestType(): String = "cancelSubscription"

    override fun copyFresh(): ModelRequest = CancelSubscriptionRequest()
}
