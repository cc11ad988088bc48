/*
 * Value record of one payment: id, plan, amount kept as text, and expiry time.
 */
package com.example.paymentspeaker

data class AccessPayment(
    val id: String,
    val plan: String,
    val amount: String,
    val expiresAtMs: Long
)
