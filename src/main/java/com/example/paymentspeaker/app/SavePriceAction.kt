/*
 * Posts one price to the access settings endpoint through adminPost. The key is fixed when the
 * action is built, and only the value changes from call to call.
 */
package com.example.paymentspeaker.app

import org.json.JSONObject

internal class SavePriceAction(
    private val activity: MainActivity,
    private val key: String,
) : (Double) -> Unit {
    override fun invoke(value: Double) {
        // org.json throws for NaN or infinite values. A key "x" with 1.5 yields {"x":1.5}.
        val body = JSONObject().put(key, value)
        activity.adminPost(
            "/v1/admin/access/settings",
            body,
            "Saved"
        )
    }
}
