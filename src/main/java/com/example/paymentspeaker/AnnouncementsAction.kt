/*
 * Defers Access.announcements for the given context into a no-argument callable returning the
 * list.
 */
package com.example.paymentspeaker

import android.content.Context

internal class AnnouncementsAction(private val app: Context) : () -> List<Announcement> {
    override fun invoke(): List<Announcement> = Access.announcements(app)
}
