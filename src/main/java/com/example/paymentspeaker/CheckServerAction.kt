/*
 * Confirms that a URL hosts a Payment Speaker server by checking the service field of its /healthz
 * reply.
 */
package com.example.paymentspeaker

internal class CheckServerAction(private val serverUrl: String) : () -> Boolean {
    override fun invoke(): Boolean {
        val base = Http.normalizeUrl(serverUrl)
        val body = Http.ok(Http.call("GET", "$base/healthz", token = null, body = null))
        // A missing service field reads as empty and also fails this check.
        if (body.optString("service") != "payment-speaker") {
            throw ApiException("That address is not a Payment Speaker server")
        }
        return true
    }
}
