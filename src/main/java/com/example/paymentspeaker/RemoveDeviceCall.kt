/*
 * Deletes one device on the server with the saved session's URL and token, and returns true
 * whenever Http.ok returns.
 */
package com.example.paymentspeaker

import android.content.Context

/**
 * Unpair (remove) a device.
 */
internal class RemoveDeviceCall(
    private val app: Context,
    private val deviceId: String,
) : () -> Boolean {

    override fun invoke(): Boolean {
        val (url, tok) = PaymentSpeaker.session(app)
        Http.ok(Http.call("DELETE", "$url/v1/devices/$deviceId", tok, null))
        return true
    }
}
