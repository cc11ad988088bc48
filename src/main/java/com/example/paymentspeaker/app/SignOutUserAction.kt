/*
 * Sends an unlink action for path through adminPost, reporting it as signed out.
 */
package com.example.paymentspeaker.app

import org.json.JSONObject

internal class SignOutUserAction(private val activity: MainActivity, private val path: String) : () -> Unit {
    override fun invoke() = activity.adminPost(path, JSONObject().put("action", "unlink"), "Signed out")
}
