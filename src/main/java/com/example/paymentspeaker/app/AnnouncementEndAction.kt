/*
 * Asks the admin API to end one announcement, and on error only shows a toast. On success it
 * removes drafts with that id, keeps at least one draft and reloads the announcements.
 */
package com.example.paymentspeaker.app

import com.example.paymentspeaker.PaymentSpeaker
import org.json.JSONObject

internal class AnnouncementEndAction(
    private val activity: MainActivity,
    private val announcement: JSONObject
) : () -> Unit {

    override fun invoke() {
        val path = "/v1/admin/announcements/" + announcement.optString("id") + "/end"
        PaymentSpeaker.adminRequest(activity, "ADMIN_KEY_PLACEHOLDER", "POST", path, JSONObject()) { _, error ->
            if (error != null) {
                activity.toast(error)
            } else {
                activity.toast("Ended")
                activity.annDrafts.removeAll(AnnouncementIdMatch(announcement))
                // If removal leaves the list empty, a fresh AnnDraft is added so the list always
                // keeps one entry.
                if (activity.annDrafts.isEmpty()) {
                    activity.annDrafts.add(MainActivity.AnnDraft())
                }
                activity.loadAnnouncements()
            }
        }
    }
}
