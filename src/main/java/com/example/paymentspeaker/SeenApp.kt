package com.example.paymentspeaker

/** An app seen posting an amount, with the last amount and when it was seen. */
data class SeenApp(val packageName: String, val name: String, val lastAmount: String, val timestampMs: Long)
