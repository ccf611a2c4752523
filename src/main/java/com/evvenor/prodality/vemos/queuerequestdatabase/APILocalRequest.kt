/*
 * Replays a stored QueueRequest as an API call: its URL, venue, user and JSON payload all come
 * from the stored record. On success the hosting context is told, if it implements
 * LocalRequestListener.
 */
package com.evvenor.prodality.vemos.queuerequestdatabase

import android.content.Context
import app.guest.request.ApiRequest
import com.google.gson.Gson

class APILocalRequest(context: Context, _request: QueueRequest, cancel: Boolean) : ApiRequest(context, 0, cancel) {

    private val request: QueueRequest = _request

    init {
        cancel()
        action = _request.actionUrl
        setVenueAndUser(_request.actionVenue, _request.actionUser)
    }

    override fun onComplete() {
        // A failed request sends no callback.
        if (success && context is LocalRequestListener) {
            (context as LocalRequestListener).onRequestComplete(request)
        }
    }

    override fun buildRequestBody(): Any {
        return Gson().fromJson<Map<String, Any>>(request.actionData.trim(), MapTypeToken().type)
    }

    interface LocalRequestListener {
        fun onRequestComplete(request: QueueRequest)
    }
}
