/*
 * Uses the current session's base URL and owner token to request a new pairing code, and returns
 * it with its expiresAt value.
 */
package com.example.paymentspeaker

import android.content.Context

internal class CreatePairingCodeAction(private val app: Context) : () -> PairingCode {
    override fun invoke(): PairingCode {
        val (base, owner) = PaymentSpeaker.session(app)
        val resp = Http.ok(Http.call("POST", "$base/v1/pairing-codes", token = owner, body = null))
        return PairingCode(code = resp.getString("code"), expiresAtMs = resp.getLong("expiresAt"))
    }
}
