/*
 * Joins a group as a listener by posting a trimmed pairing code, a trimmed device name and this
 * phone's ID, then saves the returned device token as the listener session. The service is stopped
 * before the session is saved and started after it. The method returns the group name, which is
 * empty if the reply lacks one.
 */
package com.example.paymentspeaker

import android.content.Context

import org.json.JSONObject

internal class PairAsListenerAction(
    private val serverUrl: String,
    private val code: String,
    private val deviceName: String,
    private val app: Context,
) : () -> String {
    override fun invoke(): String {
        // The session stores this normalized base rather than the raw input.
        val base = Http.normalizeUrl(serverUrl)
        val body = JSONObject().put("code", code.trim())
            .put("deviceName", deviceName.trim())
            .put("phoneId", Access.phoneId(app))
        val resp = Http.ok(Http.call("POST", "$base/v1/devices/pair", token = null, body = body))
        val groupName = resp.optString("groupName", "")
        PaymentSpeaker.stopService(app)
        Store.saveSession(app, Role.LISTENER, base, resp.getString("deviceToken"),
            deviceId = resp.optString("deviceId"), groupName = groupName)
        PaymentSpeaker.startService(app)
        return groupName
    }
}
