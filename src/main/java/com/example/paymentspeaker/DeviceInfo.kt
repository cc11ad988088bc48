/*
 * Holds one device's id, name, online flag and optional last-seen time in milliseconds.
 */
package com.example.paymentspeaker

/**
 * lastSeenMs may be null, and shareSent is false unless set.
 */
data class DeviceInfo(
    val id: String,
    val name: String,
    val online: Boolean,
    val lastSeenMs: Long?,
    val shareSent: Boolean = false,
)
