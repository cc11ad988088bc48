/*
 * Forgets the listener role and redraws; unlike ForgetShopAction, it resets no activity fields
 * first.
 */
package com.example.paymentspeaker.app

import com.example.paymentspeaker.PaymentSpeaker
import com.example.paymentspeaker.Role

internal class LeaveShopAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        PaymentSpeaker.forget(activity, Role.LISTENER)
        activity.render()
    }
}
