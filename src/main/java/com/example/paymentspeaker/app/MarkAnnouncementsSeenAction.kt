package com.example.paymentspeaker.app

import com.example.paymentspeaker.Announcement
import com.example.paymentspeaker.PaymentSpeaker

/**
 * Marks every announcement in the list as seen by its id, sets announcementOpen to false and
 * redraws the activity.
 */
internal class MarkAnnouncementsSeenAction(
    private val activity: MainActivity,
    private val list: List<Announcement>
) : () -> Unit {

    override fun invoke() {
        PaymentSpeaker.markAnnouncementsSeen(activity, list.map { it.id })
        activity.announcementOpen = false
        activity.render()
    }
}
