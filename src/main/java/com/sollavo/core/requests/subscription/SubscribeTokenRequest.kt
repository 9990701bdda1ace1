package com.sollavo.core.requests.subscription

import com.sollavo.core.models.Model
import com.sollavo.core.requests.ModelRequest
import org.json.JSONObject

/** Tells the server the user's purchase token, with the signed-in user's email when there is one. */
class SubscribeTokenRequest(private val purchaseToken: String, private val userEmail: String?) : ModelRequest() {

    /**
     * No model is built from the answer; only success or failure counts.
     */
    override fun createModel(jsonObject: JSONObject?): Model? = null

    /**
     * Without a signed-in user the email key is left out, since org.json drops null values.
     */
    override fun getRequestArguments(): JSONObject = JSONObject().put("token", purchaseToken).put("email", userEmail)

    override fun getRequestType(): String = "subscribeToken"

    override fun copyFresh(): ModelRequest = SubscribeTokenRequest(purchaseToken, userEmail)
}
