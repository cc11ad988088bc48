/*
 * Forgets the owner role, then clears the activity's cached last code and device list so the
 * redraw shows neither.
 */
package com.example.paymentspeaker.app

import com.example.paymentspeaker.PaymentSpeaker
import com.example.paymentspeaker.Role

internal class ForgetShopAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        PaymentSpeaker.forget(activity, Role.OWNER)
        activity.lastCode = null
        activity.devices = emptyList()
        activity.render()
    }
}
