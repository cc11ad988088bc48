package com.example.paymentspeaker.app

/** Flips the speak-received setting, keeping speak-sent as it is. */
internal class SpeakReceivedToggleAction(private val received: Boolean, private val sent: Boolean, private val activity: MainActivity) : () -> Unit {
    /**
     * Flips from the values captured at construction, not the current setting.
     */
    override fun invoke() = MainActivity.applySpeakToggles(activity, !received, sent)
}
