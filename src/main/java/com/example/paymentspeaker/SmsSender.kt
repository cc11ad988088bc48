package com.example.paymentspeaker

/** An SMS sender with a display name and its address. */
data class SmsSender(
    val name: String,
    val address: String, // phone number, or alphanumeric ID
)
