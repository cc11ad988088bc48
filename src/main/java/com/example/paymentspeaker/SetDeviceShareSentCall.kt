package com.example.paymentspeaker

import android.content.Context

import org.json.JSONObject

/**
 * Toggle a device's share-sent flag; returns the server's value, falling
 * back to the requested one.
 */
internal class SetDeviceShareSentCall(
    private val app: Context,
    private val deviceId: String,
    private val on: Boolean,
) : () -> Boolean {

    override fun invoke(): Boolean {
        val (url, tok) = PaymentSpeaker.session(app)
        // If the reply lacks shareSent, the requested value is returned unchanged.
        return Http.ok(
            Http.call(
                "POST", "$url/v1/devices/$deviceId/share-sent", tok,
                JSONObject().put("on", on),
            )
        ).optBoolean("shareSent", on)
    }
}
