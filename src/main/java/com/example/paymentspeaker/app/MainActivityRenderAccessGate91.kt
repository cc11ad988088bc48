package com.example.paymentspeaker.app

import com.example.paymentspeaker.PaymentSpeaker
import kotlin.jvm.internal.Lambda

internal class MainActivityRenderAccessGate91(
    private val activity: MainActivity,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        activity.withLoading("invite") { done ->
            PaymentSpeaker.apply {
                // The fixed prefix is prepended here, so draftInvite holds only the part after it.
                PaymentSpeaker.applyInviteCode(activity, "WOLA-" + activity.draftInvite) { _, err ->
                    activity.message = err
                    if (err == null) {
                        activity.inviteOpen = false
                        activity.trialMessage(60, true)
                    }
                    // Runs on both paths, which ends the "invite" loading state.
                    done()
                }
            }
        }
    }
}
