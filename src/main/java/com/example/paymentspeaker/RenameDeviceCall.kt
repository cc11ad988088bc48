package com.example.paymentspeaker

import android.content.Context

import org.json.JSONObject

/**
 * Rename a device; returns the name the server stored, falling back to the
 * trimmed requested name.
 */
internal class RenameDeviceCall(
    private val app: Context,
    private val deviceId: String,
    private val name: String,
) : () -> String {

    override fun invoke(): String {
        val (url, tok) = PaymentSpeaker.session(app)
        // Sends the trimmed name and falls back to it, so "  Till 2 " yields "Till 2" either way.
        return Http.ok(
            Http.call(
                "POST", "$url/v1/devices/$deviceId/name", tok,
                JSONObject().put("name", name.trim()),
            )
        ).optString("name", name.trim())
    }
}
