package com.example.paymentspeaker.app

import com.example.paymentspeaker.PaymentSpeaker
import kotlin.jvm.internal.Lambda

internal class MainActivityPriceBox41(
    private val activity: MainActivity,
    private val key: String,
    private val plan: String,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Loading stays active under key until done() runs. This happens on both success and
        // error.
        activity.withLoading(key) { done ->
            PaymentSpeaker.apply {
                // A null err overwrites any earlier message.
                PaymentSpeaker.requestPayment(activity, plan) { _, err -> activity.message = err
                    done() }
            }
        }
    }
}
