package com.example.paymentspeaker

/** An SMS sender seen with an amount, with the last amount and when it was seen. */
data class SeenSender(val address: String, val lastAmount: String, val timestampMs: Long)
