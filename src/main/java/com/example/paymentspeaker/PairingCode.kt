package com.example.paymentspeaker

/** A pairing code and the time it expires. */
data class PairingCode(val code: String, val expiresAtMs: Long)
