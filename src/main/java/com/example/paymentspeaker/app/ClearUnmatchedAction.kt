/*
 * Posts an empty JSON object to the admin unmatched-clear endpoint, with Cleared as the message
 * argument.
 */
package com.example.paymentspeaker.app

import org.json.JSONObject

internal class ClearUnmatchedAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.adminPost(
            "/v1/admin/access/unmatched/clear",
            JSONObject(),
            "Cleared"
        )
    }
}
