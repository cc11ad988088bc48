package com.example.paymentspeaker

/** One entry of this phone's payment history. */
data class PaymentRecord(
    val amount: String,
    val sender: String,
    val source: String,
    val timestampMs: Long,
    val late: Boolean,
    val shop: String,
    val asAssociate: Boolean,
    val sent: Boolean, // an outgoing payment
)
