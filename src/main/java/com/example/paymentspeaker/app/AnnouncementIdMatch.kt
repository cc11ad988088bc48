/*
 * A predicate that is true when a draft's id equals the announcement's id field.
 * AnnouncementEndAction uses it to remove matching drafts.
 */
package com.example.paymentspeaker.app

import org.json.JSONObject

internal class AnnouncementIdMatch(private val announcement: JSONObject) : (MainActivity.AnnDraft) -> Boolean {

    override fun invoke(draft: MainActivity.AnnDraft): Boolean {
        return draft.id == announcement.optString("id")
    }
}
