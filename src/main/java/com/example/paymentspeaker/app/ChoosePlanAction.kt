/*
 * Requests payment for the chosen plan while the activity shows loading under key.
 */
package com.example.paymentspeaker.app

import com.example.paymentspeaker.PaymentSpeaker

internal class ChoosePlanAction(
    private val activity: MainActivity,
    private val key: String,
    private val plan: String,
) : () -> Unit {
    override fun invoke() {
        activity.withLoading(key) { done ->
            PaymentSpeaker.requestPayment(activity, plan) { _, err ->
                activity.message = err
                // Signals completion to withLoading only after the error is stored.
                done()
            }
        }
    }
}
