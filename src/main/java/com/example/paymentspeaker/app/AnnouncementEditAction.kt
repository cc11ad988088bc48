/*
 * Copies an existing announcement's JSON fields into an editable draft in the activity's draft
 * list, then redraws and tells the user to edit and save.
 */
package com.example.paymentspeaker.app

import org.json.JSONObject

internal class AnnouncementEditAction(
    private val announcement: JSONObject,
    private val activity: MainActivity
) : () -> Unit {

    override fun invoke() {
        val title = announcement.optString("title", "Announcement")
        val message = announcement.optString("message")
        // The isNull checks keep a JSON null link, until or image as empty or null. Otherwise
        // optString would give the text "null" and optLong would give zero.
        val link = if (announcement.isNull("link")) "" else announcement.optString("link")
        val until = if (announcement.isNull("until")) null else announcement.optLong("until")
        val image = if (announcement.isNull("image")) null else announcement.optString("image")
        val id = announcement.optString("id")
        val draft = MainActivity.AnnDraft(title, message, link, until, null, image, id)
        // Replace a single blank draft instead of adding next to it
        if (activity.annDrafts.size == 1 && activity.annDrafts[0].blank) {
            activity.annDrafts[0] = draft
        } else {
            activity.annDrafts.add(draft)
        }
        activity.render()
        activity.toast("Editing: change it above, then Save")
    }
}
