package com.example.paymentspeaker

/** An app on the allowlist whose notifications are read as payments. */
data class PaymentApp(val name: String, val packageName: String)
