package com.example.paymentspeaker.app

import com.example.paymentspeaker.PaymentSpeaker

internal class ApplyInviteAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.withLoading("invite") { done ->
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
