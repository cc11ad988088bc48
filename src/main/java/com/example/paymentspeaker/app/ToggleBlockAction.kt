/*
 * Chooses its request from the blocked flag fixed at construction, so each instance only ever acts
 * in one direction.
 */
package com.example.paymentspeaker.app

import org.json.JSONObject

/** Unblocks a blocked phone; otherwise blocks it after a confirm. */
internal class ToggleBlockAction(private val blocked: Boolean, private val activity: MainActivity, private val path: String) : () -> Unit {
    override fun invoke() {
        if (blocked) {
            activity.adminPost(path, JSONObject().put("action", "unblock"), "Unblocked")
        } else {
            // BlockUserAction is passed as the confirm callback, so no block request is sent until
            // the user taps Block.
            activity.confirm(
                "Block this phone?",
                "It stops reading and speaking payments as soon as it is online. You can unblock it any time.",
                "Block",
                BlockUserAction(activity, path),
            )
        }
    }
}
