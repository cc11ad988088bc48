package com.example.paymentspeaker.app

import com.example.paymentspeaker.PaymentSpeaker
import kotlin.jvm.internal.Lambda

internal class MainActivityRenderPay81(
    private val activity: MainActivity,
) : Lambda<Unit>(1), Function1<Function0<Unit>, Unit> {
    override fun invoke(done: Function0<Unit>) {
        // err, or null on success, replaces message. done() is always called.
        PaymentSpeaker.apply { PaymentSpeaker.cancelPayment(activity) { _, err -> activity.message = err
            done() } }
    }
}
