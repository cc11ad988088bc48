package com.example.paymentspeaker

/** One payment as handed to [PaymentListener]: where it came from ("sms", "app" or "server") and its text. */
data class PaymentEvent(
    val source: String,
    val sender: String,
    val amount: String,
    val text: String,
    val timestampMs: Long,
)
