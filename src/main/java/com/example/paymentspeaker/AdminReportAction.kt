/*
 * Fetches the admin report from the default server, sending the admin key in an X-Admin-Key header
 * and no bearer token.
 */
package com.example.paymentspeaker

import android.content.Context

import org.json.JSONObject

internal class AdminReportAction(private val app: Context, private val adminKey: String) : () -> JSONObject {
    override fun invoke(): JSONObject {
        // Throws before any request when no default server URL is stored.
        val base = PaymentSpeaker.defaultServerUrl(app)
            ?: throw ApiException("The server is not set")
        return Http.ok(Http.call("GET", "${Http.normalizeUrl(base)}/v1/admin/report", token = null, body = null, headers = mapOf("X-Admin-Key" to adminKey)))
    }
}
