/*
 * Reads the listener session's server and token from Store and asks the server for the owner's
 * online state and last-seen time.
 */
package com.example.paymentspeaker

import android.content.Context

/** Asks the server whether the owner phone is reachable. */
internal class OwnerStatusAction(private val app: Context) : () -> OwnerStatus {
    override fun invoke(): OwnerStatus {
        val base = Store.serverUrl(app, Role.LISTENER)
        val token = Store.token(app, Role.LISTENER)
        // If either value is missing there is no listener session, so no request is sent.
        if (base == null || token == null) throw ApiException("Join a group first")
        val body = Http.ok(Http.call("GET", "$base/v1/owner/status", token = token, body = null))
        // A lastSeen that is missing, zero or negative becomes null, so 0 gives no last-seen time.
        val lastSeen = body.optLong("lastSeen", 0).takeIf { it > 0 }
        return OwnerStatus(online = body.optBoolean("online", false), lastSeenMs = lastSeen)
    }
}
