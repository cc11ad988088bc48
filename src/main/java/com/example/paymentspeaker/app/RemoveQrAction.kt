/*
 * Asks the server to delete the payment QR image for one method. It posts the method with a remove
 * flag through the activity's adminPost, passing the confirmation text Removed.
 */
package com.example.paymentspeaker.app

import org.json.JSONObject

internal class RemoveQrAction(
    private val activity: MainActivity,
    private val method: String,
) : () -> Unit {
    override fun invoke() {
        // The local bitmap is dropped before the server replies, whatever the outcome.
        activity.qrBitmaps.remove(method)
        val body = JSONObject().put("method", method).put("remove", true)
        activity.adminPost(
            "/v1/admin/access/qr",
            body,
            "Removed"
        )
    }
}
