/*
 * Posts a single existingUntil setting to the access settings endpoint through the activity's
 * adminPost and passes along the confirmation text Saved.
 */
package com.example.paymentspeaker.app

import org.json.JSONObject

internal class SaveExistingUntilAction(
    private val activity: MainActivity,
) : (Long) -> Unit {
    override fun invoke(until: Long) {
        // The value is sent as given, with no unit conversion, under existingUntil.
        val body = JSONObject().put("existingUntil", until)
        activity.adminPost(
            "/v1/admin/access/settings",
            body,
            "Saved"
        )
    }
}
