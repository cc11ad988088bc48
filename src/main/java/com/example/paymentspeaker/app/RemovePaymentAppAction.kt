package com.example.paymentspeaker.app

import com.example.paymentspeaker.PaymentApp
import com.example.paymentspeaker.PaymentSpeaker

/**
 * Removes a payment app by package name, then shows a toast naming it and redraws. The toast
 * appears whether or not the removal did anything.
 */
internal class RemovePaymentAppAction(
    private val activity: MainActivity,
    private val app: PaymentApp
) : () -> Unit {

    override fun invoke() {
        PaymentSpeaker.removePaymentApp(activity, app.packageName)
        activity.toast(app.name + " removed")
        activity.render()
    }
}
