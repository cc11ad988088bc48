/*
 * Starts the free trial: on success it switches to the HOME page and toasts, on error it toasts
 * the error, and in both cases it calls done afterwards.
 */
package com.example.paymentspeaker.app

import com.example.paymentspeaker.PaymentSpeaker

internal class StartTrialAction(private val activity: MainActivity) : (() -> Unit) -> Unit {
    override fun invoke(done: () -> Unit) {
        PaymentSpeaker.startTrial(activity) { _, error ->
            if (error != null) activity.toast(error)
            else {
                activity.page = MainActivity.Page.HOME
                activity.toast("Free trial started. Enjoy!")
            }
            done()
        }
    }
}
