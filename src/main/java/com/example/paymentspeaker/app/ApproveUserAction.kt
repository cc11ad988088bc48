/*
 * Sends an approve action carrying the caller's until value to path through the activity's
 * adminPost.
 */
package com.example.paymentspeaker.app

import org.json.JSONObject

internal class ApproveUserAction(private val activity: MainActivity, private val path: String) : (Long) -> Unit {
    override fun invoke(until: Long) {
        activity.adminPost(path, JSONObject().put("action", "approve").put("until", until), "Approved")
    }
}
