/*
 * Sends a block action for path through adminPost; ToggleBlockAction runs it only after the user
 * confirms.
 */
package com.example.paymentspeaker.app

import org.json.JSONObject

internal class BlockUserAction(private val activity: MainActivity, private val path: String) : () -> Unit {
    override fun invoke() = activity.adminPost(path, JSONObject().put("action", "block"), "Blocked")
}
