package com.example.paymentspeaker.app

import com.example.paymentspeaker.PaymentSpeaker
import com.example.paymentspeaker.Role
import kotlin.jvm.internal.Lambda

internal class MainActivityRenderAssociate41(
    private val activity: MainActivity,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Only the listener role is forgotten, and owner data stays. Render follows so the screen
        // updates.
        PaymentSpeaker.apply { PaymentSpeaker.forget(activity, Role.LISTENER) }
        activity.render()
    }
}
