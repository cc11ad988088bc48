/*
 * Sends one admin request, with any method, path and optional JSON body, to the default server,
 * authenticated only by the X-Admin-Key header.
 */
package com.example.paymentspeaker

import android.content.Context

import org.json.JSONObject

internal class AdminRequestAction(
    private val app: Context,
    private val method: String,
    private val path: String,
    private val body: JSONObject?,
    private val adminKey: String,
) : () -> JSONObject {
    override fun invoke(): JSONObject {
        val base = PaymentSpeaker.defaultServerUrl(app)
            ?: throw ApiException("The server is not set")
        // The path is appended with no separator added, so it must carry its own leading slash, as
        // in /v1/admin/report.
        return Http.ok(Http.call(method, "${Http.normalizeUrl(base)}$path",
            token = null, body = body, headers = mapOf("X-Admin-Key" to adminKey)))
    }
}
