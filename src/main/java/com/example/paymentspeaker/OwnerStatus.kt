package com.example.paymentspeaker

/** Whether the shop owner's receive device is currently online, and when it was last seen. */
data class OwnerStatus(val online: Boolean, val lastSeenMs: Long?)
