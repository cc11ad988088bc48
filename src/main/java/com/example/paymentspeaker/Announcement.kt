package com.example.paymentspeaker

/** An announcement item. */
data class Announcement(
    val id: String,
    val message: String,
    val link: String?,
    val atMs: Long = 0L,
    val image: String? = null,
    val untilMs: Long? = null,
    val title: String = "Announcement",
    val kind: String = "news",
    val version: String? = null,
)
