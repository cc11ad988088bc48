/*
 * Triggers a server test alert with the saved session and returns the delivered and total counts,
 * each zero when absent.
 */
package com.example.paymentspeaker

import android.content.Context

internal class SendTestAlertCall(private val app: Context) : () -> TestAlertResult {
    override fun invoke(): TestAlertResult {
        val (url, tok) = PaymentSpeaker.session(app)
        val res = Http.ok(Http.call("POST", "$url/v1/test-alert", tok, null))
        return TestAlertResult(res.optInt("delivered", 0), res.optInt("total", 0))
    }
}
