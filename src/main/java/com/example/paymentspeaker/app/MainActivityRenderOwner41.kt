package com.example.paymentspeaker.app

import com.example.paymentspeaker.PaymentSpeaker
import com.example.paymentspeaker.Role
import kotlin.jvm.internal.Lambda

internal class MainActivityRenderOwner41(
    private val activity: MainActivity,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        PaymentSpeaker.apply { PaymentSpeaker.forget(activity, Role.OWNER) }
        // Cached owner state is cleared as well, so render shows no stale code or devices.
        activity.lastCode = null
        activity.devices = emptyList()
        activity.render()
    }
}
