/*
 * Saves the trial length in days by posting it to the access settings endpoint through the
 * activity's adminPost, along with the text Saved.
 */
package com.example.paymentspeaker.app

import org.json.JSONObject

internal class SaveTrialDaysAction(
    private val activity: MainActivity,
) : (Int) -> Unit {
    override fun invoke(days: Int) {
        // Only trialDays is sent. For example, 14 yields {"trialDays":14}.
        val body = JSONObject().put("trialDays", days)
        activity.adminPost(
            "/v1/admin/access/settings",
            body,
            "Saved"
        )
    }
}
