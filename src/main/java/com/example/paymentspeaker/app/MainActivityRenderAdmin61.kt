package com.example.paymentspeaker.app

import com.example.paymentspeaker.PaymentSpeaker
import kotlin.jvm.internal.Lambda

internal class MainActivityRenderAdmin61(
    private val activity: MainActivity,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // History is cleared before render, so the screen shows it empty.
        PaymentSpeaker.apply { PaymentSpeaker.clearHistory(activity) }
        activity.render()
    }
}
