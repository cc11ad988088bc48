package com.example.paymentspeaker.app

import com.example.paymentspeaker.PaymentSpeaker

internal class CancelPendingPaymentAction(
    private val activity: MainActivity,
) : (() -> Unit) -> Unit {
    override fun invoke(done: () -> Unit) {
        // err, or null on success, replaces message. done() is always called.
        PaymentSpeaker.cancelPayment(activity) { _, err ->
            activity.message = err
            done()
        }
    }
}
