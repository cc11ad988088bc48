/*
 * Registers a new shop group on the server and saves the returned owner token as the owner
 * session. The service is stopped before the session is saved and started after it. The method
 * returns the shop name as the server reports it.
 */
package com.example.paymentspeaker

import android.content.Context

import org.json.JSONObject

internal class CreateOwnerAccountAction(
    private val serverUrl: String,
    private val signupKey: String?,
    private val shopName: String,
    private val app: Context,
) : () -> String {
    override fun invoke(): String {
        val base = Http.normalizeUrl(serverUrl)
        // A null or blank signup key sends no header; otherwise the key is sent trimmed.
        val headers = if (signupKey.isNullOrBlank()) emptyMap()
            else mapOf("X-Signup-Key" to signupKey.trim())
        // Blank input falls back, so "  " becomes "My shop".
        val name = shopName.trim().ifEmpty { "My shop" }
        val body = JSONObject().put("name", name)
            .put("phoneId", Access.phoneId(app))
        val resp = Http.ok(Http.call("POST", "$base/v1/groups", token = null, body = body, headers = headers))
        // Falls back to the name that was sent when the reply has none.
        val groupName = resp.optString("name", name)
        PaymentSpeaker.stopService(app)
        Store.saveSession(app, Role.OWNER, base, resp.getString("ownerToken"), deviceId = null, groupName = groupName)
        PaymentSpeaker.startService(app)
        return groupName
    }
}
